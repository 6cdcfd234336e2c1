package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 自定义事件之一.
 * @see {@link KeyDownEventArg}
 */
public class KeyCodeArg implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 键码. */
    public int keyCode;
    
    /** ctrl 是否按下*/
    public boolean ctrlKey;

    /** shift 是否按下*/
    public boolean shiftKey;

    /** 阻止输入，但不影响事件触发*/
    public boolean preventKeyIn;
}
