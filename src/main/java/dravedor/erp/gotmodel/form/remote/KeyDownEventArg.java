/*
 * Collects the key codes whose keydown events should be handled, each stored as a KeyCodeArg with
 * ctrl, shift and preventKeyIn flags. All three public addKeyCode overloads delegate to one
 * private method and pass false for each flag they do not take.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义事件参数.
 */
public class KeyDownEventArg implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 需要处理的事件代码. */
    public List<KeyCodeArg> keyCodeArgs;

    public void addKeyCode(int keyCode) {
    	addKeyCodeItem(keyCode, false, false, false);
    }
    
    public void addKeyCode(int keyCode, boolean ctrlKey, boolean shiftKey) {
    	addKeyCodeItem(keyCode, ctrlKey, shiftKey, false);
    }
    
    public void addKeyCode(int keyCode, boolean preventKeyIn) {
    	addKeyCodeItem(keyCode, false, false, preventKeyIn);
    }
    
    private void addKeyCodeItem(int keyCode, boolean ctrlKey, boolean shiftKey, boolean preventKeyIn) {
        // The list is created on the first add, so keyCodeArgs is null until a key is added; codes
        // already present are not checked, so adding one twice gives two entries.
        if(keyCodeArgs == null) {
            keyCodeArgs = new ArrayList<KeyCodeArg>();
        }

        KeyCodeArg kc = new KeyCodeArg();
        kc.keyCode = keyCode;
        kc.ctrlKey = ctrlKey;
        kc.shiftKey = shiftKey;
        kc.preventKeyIn = preventKeyIn;
        
        keyCodeArgs.add(kc);    	
    }
}
