package dravedor.erp.gotmodel.form.dialog;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 客户端对话框<br>
 * 用户确认或取消后，客户端回调Form的dialogOK_{dialogId}/dialogCancel_{dialogId}方法，
 * 对话框中输入的值通过CommandArg.argObject传回（见{@link DialogValues}）
 */
public class Dialog implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 对话框编号. */
    public String dialogId;

    /** 对话框标题. */
    public String title = "";

    /** 对话框提示内容. */
    public String info = "";

    /** 对话框输入项及其初始值，key为输入项名称. */
    public Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Dialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public Dialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public Dialog setInfo(String info) {
        this.info = info;
        return this;
    }

    public Dialog setValue(String name, Object value) {
        values.put(name, value);
        return this;
    }
}
