/*
 * Abstract base for report data sources: the constructor runs initColumns, where a subclass
 * declares its output columns through addDataSourceColumn, and loadData later returns the report
 * rows as maps built from request parameters.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * 实现报表数据源
 * </p>
 */
public abstract class ReportDataSource {
	/**
	 * 报表数据源返回字段
	 */
	public class DataSourceColumn {
		/**
		 * 字段名称
		 */
		private final String columnName;
		
		/**
		 * 字段类型
		 */
		private final DravedorDataType columnType;
		
		/**
		 * @param columnName
		 * @param columnType
		 */
		public DataSourceColumn(String columnName, DravedorDataType columnType) {
			this.columnName = columnName;
			this.columnType = columnType;
		}

		/**
		 * @return the columnName
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * @return the columnType
		 */
		public DravedorDataType getColumnType() {
			return columnType;
		}
	}
	
	/**
	 * 返回字段列表
	 */
	private List<DataSourceColumn> columns = new ArrayList<DataSourceColumn>();

	/**
	 * 构造函数
	 */
	public ReportDataSource(){
		// This runs during superclass construction, so subclass field initializers have not yet
		// run and initColumns must not depend on subclass fields; the columns list already exists
		// at this point.
		initColumns();
	}
		
	/**
	 * @return the columns
	 */
	public final List<DataSourceColumn> getColumns() {
		return columns;
	}
	
	/**
	 * 添加报表数据源字段
	 * 
	 * @param name 名称
	 * @param type 类型
	 */
	protected final void addDataSourceColumn(String name, DravedorDataType type){
		// A null name or type fails here with NullPointerException, before any type check.
		Objects.requireNonNull(name,"报表数据源字段名称不允许为空");
		Objects.requireNonNull(type,"报表数据源字段类型不允许为空");
		// Blob, Clob and Component types are rejected with an ERPException, and no column is
		// added.
		if(type == DravedorDataType.TypeBlob || type == DravedorDataType.TypeClob || type == DravedorDataType.TypeComponent) {
			throw new ERPException(ERPExceptionType.ERROR,String.format("报表数据源字段数据类型不支持【%s】类型", type.name()));
		}
		// Columns keep their call order; duplicate names are not checked.
		this.columns.add(new DataSourceColumn(name,type));
	}
	
	/**
	 * 初始化报表数据源字段
	 */
	protected abstract void initColumns();
	
	/**
	 * 加载报表数据
	 * 
	 * @param params 请求参数
	 */
	public abstract List<Map<String,Object>> loadData(Map<String,Object> params);
		
}
