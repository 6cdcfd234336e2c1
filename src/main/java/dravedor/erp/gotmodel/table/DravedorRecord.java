/*
 * Base record type for tables described by GOT table metadata. It holds the system columns: row
 * id, row version, and the session, user, date and time of creation and last change. It
 * initialises new rows from the metadata, validates them, and writes them through the DAO of the
 * current data area. It also converts rows to and from maps keyed by lower-first field names. The
 * setters route values through the doFormat_ methods. These turn null into empty or sentinel
 * values and, once field formatting is opened, reformat values by their field metadata. A new row
 * is meant to pass through init or initAsTempTable before insert, so that its id, version and
 * defaults are set. Update and delete work only after releaseRecord has marked the row in the same
 * session.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.datatype.DravedorDate;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.datatype.DravedorTime;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Each subclass is bound to a GOT table through its runtime class. tableId is resolved once in the
 * constructor, while several methods look the table up again by the layered entity name of the
 * class.
 */
public class DravedorRecord implements GOTModel, Serializable {

	private static final long serialVersionUID = 1842941330033807110L;

	private static Logger log = Logger.getLogger(DravedorRecord.class);
	
	/**
	 * GOT表Id
	 */
	private String tableId;
	
	/** 字段格式化开关 */
	private boolean fieldFormatOpen = false;
	
	/**
	 * These strings are the GOT field names of the system columns. The string setters pass them to
	 * doFormat_String, which looks them up with getTableFieldByName and casts the result to a
	 * string field once formatting is open.
	 */
	public static final String _RecId = "RecId";
	public static final String _RecVersion = "RecVersion";
	public static final String _CreatedSessionId = "CreatedSessionId";
	public static final String _CreatedDate = "CreatedDate";
	public static final String _CreatedTime = "CreatedTime";
	public static final String _CreatedBy = "CreatedBy";
	public static final String _ModifiedSessionId = "ModifiedSessionId";
	public static final String _ModifiedDate = "ModifiedDate";
	public static final String _ModifiedTime = "ModifiedTime";
	public static final String _ModifiedBy = "ModifiedBy";
	
	// 单据记录字段
	/** 单据行ID */
	private long recId;

	/** 单据行版本(-1:无效记录) */
	private long recVersion;
	
	/** 创建该行时的登录会话ID */
	private String createdSessionId;
	
	/** 创建该行时的日期 */
	private Date createdDate;
	
	/** 创建该行时的时间 */
	private Time createdTime;
	
	/** 创建该行时的用户标识 */
	private String createdBy;
	
	/** 修改该行时的登录会话ID */
	private String modifiedSessionId;
	
	/** 修改该行时的日期 */
	private Date modifiedDate;
	
	/** 修改该行时的时间 */
	private Time modifiedTime;
	
	/** 修改该行时的用户标识 */
	private String modifiedBy;
	
	/**
	 * recId and recVersion bypass formatting. initRecIdVersion sets a new non-temporary row to id
	 * 0 and version -1, and a temporary row to an id drawn from RecIdManagerForTmp and version 0.
	 */
	public final long getRecId() {
		return recId;
	}

	public final void setRecId(long recId) {
		this.recId = recId;
	}

	/**
	 * A version of -1 makes doDelete return without doing anything and makes
	 * doDelete_CheckRecordRef skip the reference check.
	 */
	public final long getRecVersion() {
		return recVersion;
	}

	public final void setRecVersion(long recVersion) {
		this.recVersion = recVersion;
	}

	public String getCreatedSessionId() {
		return createdSessionId;
	}

	/**
	 * Goes through doFormat_String, so null is stored as "". While formatting is open, the value
	 * is also reformatted by the field metadata, and this can throw an ERPException.
	 */
	public void setCreatedSessionId(String createdSessionId) {
		this.createdSessionId = doFormat_String(_CreatedSessionId, createdSessionId);
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		// doFormat_Date does not depend on fieldFormatOpen. Null becomes the
		// SysDateHelper.dateNull() sentinel, and any other date is rebuilt through DravedorDate.
		this.createdDate = this.doFormat_Date(createdDate);
	}

	public Time getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Time createdTime) {
		// Null becomes SysTimeHelper.timeNull() whether or not formatting is open.
		this.createdTime = this.doFormat_Time(createdTime);
	}


	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = doFormat_String(_CreatedBy, createdBy);
	}
	
	public String getModifiedSessionId() {
		return modifiedSessionId;
	}

	public void setModifiedSessionId(String modifiedSessionId) {
		this.modifiedSessionId = doFormat_String(_ModifiedSessionId, modifiedSessionId);
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = this.doFormat_Date(modifiedDate);
	}

	public Time getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Time modifiedTime) {
		this.modifiedTime = this.doFormat_Time(modifiedTime);
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = doFormat_String(_ModifiedBy, modifiedBy);
	}

	/**
	 * 将记录置为可更新状况
	 */
	void releaseRecord(){
		// Marks this instance in the current session. canWrite asks the same session, so doUpdate
		// and doDelete pass only if this call ran in that session beforehand.
		GOTDravedorSession dravedorSession = (GOTDravedorSession)ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		dravedorSession.markRecordForUpdate(this);
	}

	/**
	 * 判断记录是否为可更新状况
	 */
	boolean canWrite(){
		// Read-only check used by doUpdate and doDelete. It returns whatever the current session
		// reports for this instance.
		GOTDravedorSession dravedorSession = (GOTDravedorSession)ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		return dravedorSession.isRecordMarkedForUpdate(this);
	}
	
	/**
	 * Constructor
	 */
	public DravedorRecord(){
		// Formatting starts closed, so setters called before doOpenFieldFormat only normalise
		// nulls and never consult field metadata.
		this.fieldFormatOpen = false;
		
		GOT_Table tableEntity = GOTHelper.getTableEntity(this.getClass());
		// If no table entity exists for the class, tableId stays null.
		if (tableEntity != null){
			this.tableId = tableEntity.getId();
		}
	}
	
	/**
	 * 获得表实体
	 */	
	public final GOT_Table findTableEntity(){
		// The table is looked up by id from GOTManager on every call instead of being held in the
		// record.
		return ObjectContainer.getInstance(GOTManager.class).getTable(this.tableId);
	}

	/** 临时表开关 */
	private boolean tempTable = false;
	
	/**
	 * 作为临时表初始化
	 */
	public final void doInitAsTempTable(){
		// The flag must be set before doInit because initRecIdVersion reads it.
		this.tempTable = true;
		this.doInit();
	}

	/**
	 * 作为临时表初始化
	 */
	public final void initAsTempTable(){
		// Unlike doInitAsTempTable, this goes through the overridable init, so subclass
		// initialisation also runs.
		this.tempTable = true;
		this.init();		
	}

	/**
	 * 初始化单据行ID与单据行版本
	 */
	private void initRecIdVersion(){		
		GOT_Table table = this.findTableEntity();
		
		// 单据行ID
		if (!tempTable && !table.isTemporary()){
			this.recId = 0;			
		}else{
			RecIdManagerForTmp recIdManager = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class);					
			this.recId = recIdManager.getNextRecId();		
		}		
		
		// 单据行版本
		if (!tempTable && !table.isTemporary()){
			// Example: a normal table gives recId 0 and recVersion -1. The same class set up
			// through initAsTempTable gives the next temporary id and version 0.
			this.recVersion = -1L;			
		}else{
			this.recVersion = 0L;
		}	
	}
	
	/**
	 * 表字段默认值初始化
	 */
	@SuppressWarnings({"rawtypes"})
	private void initDefaultValues(){
		GOT_Table table = this.findTableEntity();
		List tableFields = table.getTableFields();
		
		for(Object tableFieldObject : tableFields){			
			GOT_Table.TableField tableField = (GOT_Table.TableField)tableFieldObject;
			
			// The value read here is whatever the field already holds. Non-null values are kept,
			// except enum values that match no enum item.
			Object fieldValue = DravedorRecordHelper.getFieldValue(this, tableField.getName());		

			// 【特例】枚举字段存在默认值，但是值与现实情况不符
			if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum){
				GOT_Enum extendsEntity = (GOT_Enum)tableField.getExtendsEntity();
				
				// 1.验证枚举类是否存在
				if(extendsEntity == null){
					throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表【%s】字段继承的枚举【%s】不存在", table.getLabel(), tableField.getLabel(), tableField.getExtendsEntityId()));
				}else{
					// 2.验证该枚举的默认值是否存在
					if(extendsEntity.getEnumItemByValue((Integer)fieldValue) == null){
						List enumItems = extendsEntity.getEnumItems();
						if(enumItems.isEmpty()){
							// 3.枚举中不存在任何枚举项目
							throw new ERPException(ERPExceptionType.ERROR, String.format("GOT枚举【%s】不存在枚举项，导致【%s】表【%s】字段初始化错误", extendsEntity.getLabel(), table.getLabel(), tableField.getLabel()));
						}
						
						// 4.设置【默认值】为枚举项中的第一个
						GOT_Enum.GOT_EnumItem enumItem = (GOT_Enum.GOT_EnumItem)extendsEntity.getEnumItems().get(0);
						DravedorRecordHelper.setFieldValue(this, tableField.getName(), enumItem.getValue());
						continue;
					}
				}
			}
			
			// 验证字段默认值设置
			if (fieldValue == null){
				Object value = null;

				// Only complex fields with non-blank default text get a parsed default. Any other
				// null field, and any type not listed below, has null passed to setFieldValue.
				if(tableField instanceof GOT_Table.TableFieldComplex && StringUtils.isNotBlank(((GOT_Table.TableFieldComplex) tableField).getDefaultValue())){
					GOT_Table.TableFieldComplex complexField = (GOT_Table.TableFieldComplex) tableField;
					if(tableField.getDravedorDataType() == DravedorDataType.TypeString){
						// 字符串类型格式化
						value = complexField.getDefaultValue();
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeLong){
						// 长整型类型格式化
						try {
							// The text must be a plain long. Parse failures are rethrown with the
							// table id and name, the field id and name, the bad default and the
							// target type.
							value = Long.parseLong(complexField.getDefaultValue());
						}catch(NumberFormatException e){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
						}
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDecimal){
						// 十进制类型格式化
						try {
							// Keeps the scale written in the text, so "12.50" gives scale 2.
							value = new BigDecimal(complexField.getDefaultValue());
						}catch(NumberFormatException e){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
						}
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBoolean){
						// 逻辑类型格式化
						value = Boolean.parseBoolean(complexField.getDefaultValue());
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDate){
						// 日期类型格式化
						try {
							// Any exception from the date parser is wrapped in the same error
							// message as the numeric types.
							value = SysDateHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
						}
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeTime){
						// 时间类型格式化
						try {
							value = SysTimeHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
						}
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDateTime){
						// 日期时间类型格式化
						try {
							value = SysDateTimeHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
						}
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum){
						// 枚举类型格式化
						try {
							// An enum default may be written either as the item's number or as the
							// item's label. A non-numeric text is matched against the labels, and
							// the first label that matches supplies the value.
							value = Integer.parseInt(complexField.getDefaultValue());
						}catch(NumberFormatException e){
							GOT_Enum extendsEntity = (GOT_Enum)tableField.getExtendsEntity();
							Optional optional = extendsEntity.getEnumItems().stream().filter(enumItem -> ((GOT_Enum.GOT_EnumItem)enumItem).getLabel().equals(complexField.getDefaultValue())).findFirst();
							if(!optional.isPresent()){
								throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()), e);
							}
							value = ((GOT_Enum.GOT_EnumItem)optional.get()).getValue();
						}

						// 验证值是否正确
						GOT_Enum extendsEntity = (GOT_Enum)tableField.getExtendsEntity();
						boolean matchEnumItem = false;
						List enumItems = extendsEntity.getEnumItems();
						for(Object enumItem : enumItems){
							if(((GOT_Enum.GOT_EnumItem)enumItem).getValue() == ((Integer)value).intValue()){
								matchEnumItem = true;
								break;
							}
						}
						
						if(!matchEnumItem){
							throw new ERPException(ERPExceptionType.ERROR, String.format("数据初始化错误：【%s %s】表【%s %s】字段GOT默认值【%s】设置错误，无法格式化为%s类型", table.getId(), table.getName(), complexField.getId(), complexField.getName(), complexField.getDefaultValue(), complexField.getDravedorDataType().getValue()));
						}						
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBlob){						
						// 二进制类型格式化
						value = complexField.getDefaultValue().getBytes(StandardCharsets.UTF_8);						
					}else if(tableField.getDravedorDataType() == DravedorDataType.TypeClob){						
						// 字符类型格式化
						value = complexField.getDefaultValue();					
					}
				}
				DravedorRecordHelper.setFieldValue(this, tableField.getName(), value);
			}
		}
	}
		
	/**
	 * 单据记录初始化 - 设置新记录时的预备动作
	 */
	public final void doInit(){
		// The id and version are set before defaults, so the loop over fields sees a row that is
		// already numbered.
		this.initRecIdVersion();
		this.initDefaultValues();
	}
	
	/**
	 * 单据记录初始化 - 设置新记录时的预备动作 - 子类可覆盖此方法
	 */
	public void init(){
		this.doInit();	
	}
	
	/**
	 * 单据记录新增检查-参数表只能有一条记录
	 */
	private void checkSingleRecord() {
		// Resolves the table by the layered entity name of the runtime class rather than by
		// tableId.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());		
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		
		if (table.getTableType() == GOT_Property_TableType.SingleParm) {
			// 查找参数表中已存在的记录
			String hql = "from " + MappingUtils.getMappingEntityName(tableName);
			if (DAOHelper.getRecordList(DravedorRecord.class, hql).size() > 0){
				throw new ERPException(ERPExceptionType.WARN, "参数表已存在一条记录，不允许再增加");
			}
		}
	}

	/**
	 * 单据记录新增检查-验证表字段值不允许为空
	 */
	@SuppressWarnings({ "rawtypes" })
	private void checkNotNullFields() {
		// Accumulates "|label" for each failing field. substring(1) later drops the leading
		// separator, so failing fields A and B give "A|B".
		String label = "";
		
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());		
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List tableFields = table.getTableFields();
        
        for (Object tableFieldObject : tableFields) {
        	GOT_Table.TableField tableField = (GOT_Table.TableField)tableFieldObject;
        	
        	String fieldType = tableField.getDravedorDataType().getValue();
        	String fieldName = tableField.getName();
        	
            Object fieldValue = this.getFieldValue(fieldName);
        	// A pre-filter for values that look empty: null, "", the date, time and datetime
        	// sentinels compared by identity, a long of 0, and a decimal equal to zero by
        	// compareTo, so 0.00 counts too.
        	if (fieldValue == null || "".equals(fieldValue) || fieldValue == SysDateHelper.dateNull() 
        	|| fieldValue == SysTimeHelper.timeNull() || fieldValue == SysDateTimeHelper.dateTimeNull()
        	|| (fieldValue instanceof Long && 0 == (Long)fieldValue)
        	|| (fieldValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)fieldValue) == 0)) {
        		// Only fields flagged not-null are reported, and only the six listed type names
        		// are checked. Values of any other data type never fail here.
        		if ("String".equals(fieldType)) {
        			GOT_Table.TableFieldString tableFieldString = (GOT_Table.TableFieldString)tableField;
        			if (tableFieldString.isNotNull()){
                		if (fieldValue == null || "".equals(fieldValue)){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}	
        			}
        		}else if ("Long".equals(fieldType)) {
        			GOT_Table.TableFieldLong tableFieldLong = (GOT_Table.TableFieldLong)tableField;
        			if (tableFieldLong.getNotNull()){
                		// Zero counts as missing, so a not-null long field cannot be saved as 0.
                		// The decimal branch below treats zero the same way.
                		if (fieldValue == null || 0 == (Long)fieldValue){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}	
        			}
        		}else if ("Decimal".equals(fieldType)) {
        			GOT_Table.TableFieldDecimal tableFieldDecimal = (GOT_Table.TableFieldDecimal)tableField;
        			if (tableFieldDecimal.getNotNull()){
                		if (fieldValue == null || BigDecimal.ZERO.compareTo((BigDecimal)fieldValue) == 0){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}	
        			}
        		}else if ("Date".equals(fieldType)) {
        			GOT_Table.TableFieldDate tableFieldDate = (GOT_Table.TableFieldDate)tableField;
        			if (tableFieldDate.getNotNull()){
                		if (fieldValue == null || SysDateHelper.dateNull().equals(fieldValue)){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}	
        			}
        		}else if ("Time".equals(fieldType)) {
        			GOT_Table.TableFieldTime tableFieldTime = (GOT_Table.TableFieldTime)tableField;
        			if (tableFieldTime.getNotNull()){
                		if (fieldValue == null || SysTimeHelper.timeNull().equals(fieldValue)){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}	
        			}
        		}else if ("DateTime".equals(fieldType)) {
        			GOT_Table.TableFieldDateTime tableFieldDateTime = (GOT_Table.TableFieldDateTime)tableField;
        			if (tableFieldDateTime.getNotNull()){
                		if (fieldValue == null || SysDateTimeHelper.dateTimeNull().equals(fieldValue)){
                			label = label + "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
                		}
        			}
        		}
        	}
		}
        // Every missing field is reported in one exception rather than failing at the first.
        if (!"".equals(label)){
        	throw new ERPException(GOTHelper.getTableLabel(tableName) + "表" + "字段值不允许为空:" + label.substring(1));
        }
        
	}
	
	/**
	 * 1.新增前检查 2.执行框架预处理方法 3.插入记录
	 */
	public void insert(){
		// Override point. doInsert is final so its checks always run.
		this.doInsert();
	}

	/**
	 * 1.新增前检查 2.执行框架预处理方法 3.插入记录
	 */
	public final void doInsert(){
		// 记录本次插入操作
		SysDebugHelper.getInstance().recordInsert(this);

		// 先检查单例表的记录数，再验证非空
		this.checkSingleRecord();
		this.checkNotNullFields();
		
		// Runs after validation, so values this step fills in are not subject to the not-null
		// check.
		RecordUtil.prepareDoInsert(this);
		
		// 通过当前数据区的DAO插入记录
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();	
		ObjectContainer.getInstance(DAO.class, dataArea).insertRecord(this);
	}
	
	/**
	 * 1.检查记录引用 2.删除记录
	 */
	public void delete(){
		// Calling doDelete directly skips the reference check that runs here.
		this.doDelete_CheckRecordRef();
		this.doDelete();	
	}

	/**
	 * 删除记录（无效记录直接返回，只读记录不允许删除）
	 */
	public final void doDelete(){
		// 记录本次删除操作
		SysDebugHelper.getInstance().recordDelete(this);
				
		// 冗余检查：考虑record对象为无效记录（recVersion为-1） or record对象不可写（canWrite=false）的两种情况
		if(this.getRecVersion() == -1) {
			return;
		}
		if(!this.canWrite()){
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行删除操作！");
		}
		
		// 通过当前数据区的DAO删除记录
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();	
		ObjectContainer.getInstance(DAO.class, dataArea).deleteRecord(this);	
	}
	
	/**
	 * 1.更新前检查 2.执行框架预处理方法 3.更新记录
	 */
	public void update(){
		this.doUpdate();
	}

	/**
	 * 1.更新前检查 2.执行框架预处理方法 3.更新记录
	 */
	public final void doUpdate(){
		// 记录本次更新操作
		SysDebugHelper.getInstance().recordUpdate(this);
				
		// Unlike doDelete, there is no early return for version -1, and only the not-null check
		// runs, not the single-row check.
		if(!this.canWrite()){
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行更新操作！");
		}
		
		this.checkNotNullFields();

		RecordUtil.prepareDoUpdate(this);
		
		// 通过当前数据区的DAO更新记录
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();	
		ObjectContainer.getInstance(DAO.class, dataArea).updateRecord(this);
	}
	
	/**
	 * clone方法
	 */
	@Override
	public DravedorRecord clone(){
		// Keeps recId and recVersion, so the copy still refers to the same stored row.
		return this.clone(false);
	}

	/**
	 * 克隆一条本表记录，并按recId复位的参数恢复与RecId和RecVersion有关的字段
	 */
	public DravedorRecord clone(boolean initRecIdVersionDTBS){

		DravedorRecord record = null;
		
		try {
			// Creates a new layered instance of the runtime class and copies values through a
			// castToMap/cast round trip. Only fields that cast reads are carried over. The base
			// cast reads the system columns and, for app-layer tables, plg-layer fields; a
			// subclass override decides the rest. Any failure is wrapped in ERPException.
			record = (DravedorRecord)ObjectContainer.newLayeredInstance(this.getClass());
			record.cast(this.castToMap());
		} catch (Exception e) {
			throw new ERPException(e);
		}
		
		// Resets the copy to id 0 and version -1, the state initRecIdVersion gives a new
		// non-temporary row.
		if(initRecIdVersionDTBS) {
			record.setRecId(0);
			record.setRecVersion(-1);
			
			GOT_Table tableEntity = this.findTableEntity();		
			// DateTimeBy and DateTimeBySession clear the user, date and time columns.
			// DateTimeBySession and Session clear the session ids. DateTimeBySession therefore
			// clears both groups.
			if (tableEntity.getRecordCM() == GOT_Property_RecordCM.DateTimeBy || 
					tableEntity.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession) {
				record.setCreatedBy("");
				record.setCreatedDate(SysDateHelper.dateNull());
				record.setCreatedTime(SysTimeHelper.timeNull());
				record.setModifiedBy("");
				record.setModifiedDate(SysDateHelper.dateNull());
				record.setModifiedTime(SysTimeHelper.timeNull());
			}
			if (tableEntity.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession || 
					tableEntity.getRecordCM() == GOT_Property_RecordCM.Session) {
				record.setCreatedSessionId("");
				record.setModifiedSessionId("");
			}
		}
		
		return record;
	}
	
	/**
	 * 将map转成对应的record
	 * @param map
	 */
	public void cast(Map<String, Object> map) {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());		
		GOT_Table tableEntity = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		
		// The RecordCM setting decides which system columns are read. It uses the same grouping as
		// clone.
		GOT_Property_RecordCM recordCM = tableEntity.getRecordCM();
		
		// 登录会话
		if(recordCM == GOT_Property_RecordCM.DateTimeBySession || recordCM == GOT_Property_RecordCM.Session) {
			String createdSessionId = DravedorRecordHelper.castString(map, "createdSessionId");
			this.setCreatedSessionId(createdSessionId);
			
			String modifiedSessionId = DravedorRecordHelper.castString(map, "modifiedSessionId");
			this.setModifiedSessionId(modifiedSessionId);
		}
		
		// 日期时间
		if(recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			// 创建记录
			String createdBy = DravedorRecordHelper.castString(map, "createdBy");
			this.setCreatedBy(createdBy);
			Date createdDate = DravedorRecordHelper.castDate(map, "createdDate");
			this.setCreatedDate(createdDate);
			Time createdTime = DravedorRecordHelper.castTime(map, "createdTime");
			this.setCreatedTime(createdTime);
			
			// 最新修改记录
			String modifiedBy = DravedorRecordHelper.castString(map, "modifiedBy");
			this.setModifiedBy(modifiedBy);
			Date modifiedDate = DravedorRecordHelper.castDate(map, "modifiedDate");
			this.setModifiedDate(modifiedDate);
			Time modifiedTime = DravedorRecordHelper.castTime(map, "modifiedTime");
			this.setModifiedTime(modifiedTime);
		}
		
		// 记录信息
		long recId = DravedorRecordHelper.castLong(map, "recId");
		this.setRecId(recId);
		long recVersion = DravedorRecordHelper.castLong(map, "recVersion");
		this.setRecVersion(recVersion);

		// 不同扩展层的content单独处理
		if("app".equals(tableEntity.getCreatedLayer())){
			tableEntity.getTableFields().stream().filter(tableField -> "plg".equals(tableField.getCreatedLayer())).forEach(tableField -> {
				Object javaFieldValue = null;
				String fieldValueKey = StringHelper.lowerFirst(tableField.getName());
				if(tableField.getDravedorDataType() == DravedorDataType.TypeString){
					javaFieldValue = DravedorRecordHelper.castString(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeLong){
					javaFieldValue = DravedorRecordHelper.castLong(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDecimal){
					javaFieldValue = DravedorRecordHelper.castDecimal(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBoolean){
					javaFieldValue = DravedorRecordHelper.castBoolean(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDate){
					javaFieldValue = DravedorRecordHelper.castDate(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeTime){
					javaFieldValue = DravedorRecordHelper.castTime(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDateTime){
					javaFieldValue = DravedorRecordHelper.castDateTime(map, fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum){
					javaFieldValue = DravedorRecordHelper.castEnum(map, fieldValueKey);
				}else{
					throw new ERPException(String.format("暂不支持的数据类型：%s", tableField.getDravedorDataType()));
				}

				this.setFieldValue(tableField.getName(), javaFieldValue);
			});
		}
	}
	
	/**
	 * 将record转成对应的map
	 */
	public Map<String, Object> castToMap() {
		Map<String, Object> map = new HashMap<>();
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(this.getClass());
		// Returns null, not an empty map, when the class has no entity name.
		if(tableName == null) return null;
		GOT_Table table = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List tableFields = table.getTableFields();
		
		if(tableFields != null){
			for(Object tableFieldObj : tableFields){
				GOT_Table.TableField tableField = (GOT_Table.TableField)tableFieldObj;					
				String key = tableField.getName();
				Object value = null;
				try {
					String javaFieldName = tableField.getName();		
					
					// A dotted field name maps to a getter with an underscore namespace and "$".
					// For example, "a.b.Qty" becomes "a_b$Qty", so the getter called is
					// getA_b$Qty.
					if(javaFieldName.contains(".")){
						String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
						String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".") + 1);
						javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
					}
					
					// Class.getMethod throws instead of returning null, so a missing getter ends
					// in the ERPException below.
					Method method = this.getClass().getMethod("get" + StringHelper.upperFirst(javaFieldName));
					if(method != null){
						value = method.invoke(this);
						// 值是复合类型则转为map
						if(value instanceof DravedorComponent){
							Map tmp = new HashMap();
							Method[] ms = value.getClass().getMethods();
							for(Method m:ms){
								if(m.getName().startsWith("get")){
									String tmpkey = m.getName().substring(3);
									tmpkey = StringHelper.lowerFirst(tmpkey);
									tmp.put(tmpkey, m.invoke(value));
								}
							}
							value = tmp;
						}
					}
				} catch (Exception e) {
					throw new ERPException("将对象转成Map时出错", e);
				}
				// The key only lowers the first character of the full field name, so dots remain.
				// For example, "A.b.Qty" is stored under "a.b.Qty".
				map.put(key.substring(0, 1).toLowerCase() + key.substring(1), value);
			}
		}
		return map;
	}
	
	/**
	 * 判定Class<T>的T是否需要锁定
	 */
	@Deprecated
	protected static <T extends DravedorRecord> void selectForUpdate(Class<T> cls, boolean forUpdate) {		
		// true marks the class for update. false marks it read-only only while the session has a
		// transaction, and otherwise does nothing.
		GOTDravedorSession dravedorSession = (GOTDravedorSession)ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (forUpdate){
			dravedorSession.markClassForUpdate(cls);	
		}else{
			if(dravedorSession.existsTransaction()) {
				dravedorSession.markClassReadOnly(cls);	
			}
		}
	}
	
	/**
	 * 删除前检查记录引用，禁止删除已有单据关联的记录（无效记录不检查）
	 */
	protected final void doDelete_CheckRecordRef() {
		// Rows at version -1 are skipped, matching the early return in doDelete.
		if(this.getRecVersion() != -1) {
			DravedorRecordHelper.checkRecordRef(this);
		}
	}
	
	/**
	 * 打开字段格式化开关
	 */
	public final void doOpenFieldFormat(){
		// Public to open, while doCloseFieldFormat is package-private. Outside code can turn
		// formatting on but not off.
		this.fieldFormatOpen = true;
	}
	
	/**
	 * 关闭字段格式化开关
	 */
	final void doCloseFieldFormat(){
		this.fieldFormatOpen = false;	
	}	
	
	/**
	 * 字符串类型格式化
	 */
	public final String doFormat_String(String fieldName, String fieldValue){
		
		// Null becomes "" even with formatting closed. Otherwise, closed formatting returns the
		// value unchanged.
		if(fieldValue == null) return "";
		if(!this.fieldFormatOpen) return fieldValue;

		GOT_Table table = this.findTableEntity();
		// The cast requires fieldName to name a string field of this table.
		GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString)table.getTableFieldByName(fieldName);

		try{		
			// 若存在扩展实体，则使用扩展实体简化格式化操作
			GOT_Entity extendsEntity = tableField.getExtendsEntity();
			// Without an inherited entity, the field's own metadata formats the value. Otherwise,
			// the named string data type does the work through a setValue/getValue round trip.
			if(extendsEntity == null){				
				return DravedorString.formatValue(tableField, fieldValue);
			}else{
				DravedorString dataType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getStringDataType(extendsEntity.getName());
				dataType.setValue(fieldValue);
				return dataType.getValue();
			}
		}catch(ERPException e){
			// 错误信息添加前缀，优化提示信息
			throw new ERPException(String.format("%s表%s字段值错误：%s", table.getLabel(), tableField.getLabel(), e.getMessage()), e);
		}
	}
		
	/**
	 * 十进制类型格式化
	 */
	public final BigDecimal doFormat_Decimal(String fieldName, BigDecimal fieldValue){

		// With formatting closed, null becomes BigDecimal.ZERO and other values pass unchanged.
		if(!this.fieldFormatOpen){
			if(fieldValue == null) return BigDecimal.ZERO;
			return fieldValue;
		}
		
		GOT_Table table = this.findTableEntity();
		GOT_Table.TableFieldDecimal tableField = (GOT_Table.TableFieldDecimal)table.getTableFieldByName(fieldName);		
		
		GOT_DataTypeDecimal extendsEntity = (GOT_DataTypeDecimal)tableField.getExtendsEntity();
		if(extendsEntity == null){
			// The scale is passed as text, so a field with 2 decimals gives "2".
			return new DravedorDecimal(fieldValue, tableField.getNumOfDecimals() + "").getValue();
		}else{
			DravedorDecimal dataType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getDecimalDataType(extendsEntity.getName());
			dataType.setValue(fieldValue);
			return dataType.getValue();
		}
	}
		
	/**
	 * 日期类型格式化
	 */
	public final Date doFormat_Date(Date fieldValue){

		if(fieldValue == null) return SysDateHelper.dateNull();
		return new DravedorDate(fieldValue).getValue();
	}
		
	/**
	 * 时间类型格式化
	 */	
	public final Time doFormat_Time(Time fieldValue){

		if(fieldValue == null) return SysTimeHelper.timeNull();
		return new DravedorTime(fieldValue).getValue();
	}
	
	/**
	 * 日期时间类型格式化
	 */
	public final Timestamp doFormat_DateTime(Timestamp fieldValue){

		// Returns the timestamp as given, null included.
		return fieldValue;
	}

	/**
	 * 二进制类型格式化
	 */	
	public final byte[] doFormat_Blob(byte[] fieldValue){

		if(fieldValue == null){
			// Null becomes an empty array. Any other array is returned as the same reference.
			return new byte[0];
		}else{
			return fieldValue;
		}
	}
		
	/**
	 * 字符类型格式化
	 */	
	public final String doFormat_Clob(String fieldValue){

		if(fieldValue == null) return "";
		return fieldValue;
	}	
	
	/**
	 * 获得表字段
	 */
	public final Object getFieldValue(String fieldName){
		// Both accessors delegate to DravedorRecordHelper by field name. initDefaultValues and
		// cast write fields through the same path.
		return DravedorRecordHelper.getFieldValue(this, fieldName);
	}

	/**
	 * 设置表字段
	 */
	public final void setFieldValue(String fieldName, Object fieldValue){
		DravedorRecordHelper.setFieldValue(this, fieldName, fieldValue);
	}
	
}
