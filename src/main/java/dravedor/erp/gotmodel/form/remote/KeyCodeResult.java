/*
 * Holds a key code sent back from the client, with ctrl and shift state and an editor value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端返回键码.
 */
public class KeyCodeResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public int keyCode;
    
    /** ctrl 是否按下*/
    public boolean ctrlKey;

    /** shift 是否按下*/
    public boolean shiftKey;

    /**默认键码为-1，ctrl、shift未按下*/
    public KeyCodeResult() {
        this.keyCode = -1;
        this.ctrlKey = false;
        this.shiftKey = false;
    }

    /**
     * The constructor does not set this field, so it stays null until assigned.
     */
    public String editorValue;
}
