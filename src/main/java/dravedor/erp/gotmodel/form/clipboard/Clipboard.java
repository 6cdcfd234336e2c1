package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;

/**
 * 在客户端显示并可复制的剪贴板内容
 */
public class Clipboard implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 剪贴板窗口标题. */
    public String title = "";

    /** 剪贴板内容. */
    public String content = "";

    public Clipboard setTitle(String title) {
        this.title = title;
        return this;
    }

    public Clipboard setContent(String content) {
        this.content = content;
        return this;
    }
}
