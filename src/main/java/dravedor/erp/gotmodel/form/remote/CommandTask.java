package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 服务器端返回给客户端的单条指令
 */
public class CommandTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 指令名称
     */
    public String cmd;

    /**
     * 指令作用的控件名称
     */
    public String control;

    /**
     * 指令作用的数据源组(groupAlias)
     */
    public String group;

    /**
     * 指令作用的编辑器名称
     */
    public String editor;

    /**
     * 指令参数
     */
    public Object arg;

    public CommandTask(String cmd) {
        this.cmd = cmd;
    }

    public CommandTask setArg(Object arg) {
        this.arg = arg;
        return this;
    }

    public CommandTask setControl(String control) {
        this.control = control;
        return this;
    }

    public CommandTask setGroup(String group) {
        this.group = group;
        return this;
    }

    public CommandTask setEditor(String editor) {
        this.editor = editor;
        return this;
    }

    public String getCmd() {
        return cmd;
    }

    public String getControl() {
        return control;
    }

    public String getGroup() {
        return group;
    }

    public Object getArg() {
        return arg;
    }
}
