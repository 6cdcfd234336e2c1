package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryHqlObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据源组的操作结果，返回给客户端
 */
public class FormDataSourceGroupResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 数据源组名称（根数据源名称）
	 */
	public String groupAlias;

	/**
	 * 结果中各数据源的别名，与dataResult中每行数据的顺序对应
	 */
	public ArrayList<String> aliasList;

	/**
	 * 数据：记录Map的列表；含关联数据源时每行为Map数组；单条记录时为一个Map
	 */
	public Object dataResult;

	/**
	 * 本次返回的记录数
	 */
	public int recordCounts;

	/**
	 * 符合条件的总记录数
	 */
	public int maxCounts;

	/**
	 * 本次返回数据的起始序号
	 */
	public int startIndex;

	/**
	 * 随结果返回给客户端的指令
	 */
	public CommandResult commandResult = new CommandResult();

	/**
	 * 动态列（行列转置的列），key为数据源别名
	 */
	public Map<String, Object> dynamicColumns = new HashMap<String, Object>();

	/**
	 * 客户端是否自动保存记录
	 */
	public boolean autoSaveRecord = true;

	/**
	 * 分页执行查询，将数据、记录数、总记录数写入本结果
	 *
	 * @param queryObject 查询对象
	 * @param dataPaging  是否分页
	 * @param startIndex  起始序号，-999999为最后一页
	 * @param pageSize    页大小
	 * @param fromFirst   是否从第一条开始
	 * @param isDistinct  是否去重查询
	 */
	public void fillResultByExecuteQuery(QueryHqlObject queryObject, boolean dataPaging, int startIndex, int pageSize,
			boolean fromFirst, boolean isDistinct) {
		FormDataSourceGroup.executeQueryPage(this, true, queryObject, dataPaging, startIndex, pageSize, fromFirst, isDistinct);
	}
}
