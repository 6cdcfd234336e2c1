package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.Serializable;
import java.util.Map;

/**
 * 客户端调用Form方法时传入的命令参数
 */
public class CommandArg implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Form的打开参数
     */
    public FormParam formParam;

    /**
     * 命令附带的参数对象
     */
    public Object argObject;

    /**
     * 编辑器名称与编辑器当前值
     */
    public Map<String, String> mapEditors;

    /**
     * 当前激活的数据源组(groupAlias)
     */
    public String currentGroup;

    /**
     * 各数据源组的信息，key为groupAlias
     */
    public Map<String, CommandArgGroupInfo> groupInfos;

    /**
     * 获取数据源组的信息
     * @param groupAlias 数据源组名称（根数据源名称）
     * @return 数据源组信息，不存在时为null
     */
    public CommandArgGroupInfo getGroupInfo(String groupAlias) {
        if (groupInfos == null || groupAlias == null) {
            return null;
        }
        return groupInfos.get(groupAlias);
    }

    /**
     * 获取当前数据源组的当前记录
     */
    public DravedorRecord getCurrentRecord() {
        CommandArgGroupInfo groupInfo = getGroupInfo(currentGroup);
        if (groupInfo == null) {
            return null;
        }
        return groupInfo.getCurrentRecord();
    }
}
