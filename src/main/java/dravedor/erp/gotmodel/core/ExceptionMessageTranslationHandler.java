/*
 * Turns persistence and runtime exceptions into ERPException instances with readable, mostly
 * Chinese-language messages, through the ExceptionHandler entry point handleException. translate
 * dispatches on the exception type. For Hibernate constraint violations it walks the cause chain
 * for a driver exception whose message matches a known unique-key or not-null pattern, and parses
 * the key, table and values out of that text. When the table metadata held by GOTManager has a
 * matching index, it replaces key names with field labels. Unrecognised exceptions are retried on
 * their cause, so a wrapped known exception is still translated, and most metadata lookups sit in
 * catch-all blocks so a failed lookup only leaves the shorter message.
 */
package dravedor.erp.gotmodel.core;

import dm.jdbc.driver.DMException;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionHandler;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.NonUniqueResultException;

/**
 * Holds no fields; each call reads only the exception, the table name property from
 * ThreadLocalManager and GOTManager metadata.
 */
public class ExceptionMessageTranslationHandler implements ExceptionHandler {

    @Override
    public Exception handleException(Exception exception) {
        // Falls back to the original exception when translate yields null, so the caller always
        // gets an exception back.
        Exception e = translate(exception);
        if (e != null) {
            return e;
        } else {
            return exception;
        }
    }

    /**
     * Returns the first translation that applies, checking in order: an ERPException that already
     * has a message, Hibernate's ConstraintViolationException, a raw
     * SQLIntegrityConstraintViolationException, then stale-state, non-unique, lock and
     * null-pointer cases. Anything else is retried on its cause; with no cause it returns the
     * exception itself, or wraps a non-Exception Throwable as FATAL.
     */
    private Exception translate(Throwable exception) {
        // An ERPException without a message is not returned here; it drops to the cause handling
        // further down.
        if (exception instanceof ERPException && exception.getMessage() != null) {
            return (ERPException) exception;
        } else if (exception instanceof org.hibernate.exception.ConstraintViolationException) {
            // ex keeps the Hibernate exception so the new ERPException can wrap it and its SQL can
            // be read, while causeException walks down the chain.
            org.hibernate.exception.ConstraintViolationException ex = (org.hibernate.exception.ConstraintViolationException) exception;

            // Starts with the exception itself, so a driver exception is matched at the top or
            // nested at any depth; the first recognised message returns.
            Throwable causeException = exception;
            do {
                // java.sql.SQLIntegrityConstraintViolationException: Duplicate entry '10000001-7' for key 'uk_base_refeection_user'
                if (causeException instanceof SQLIntegrityConstraintViolationException) {
                    String exceptionMessage = causeException.getMessage();
                    // Only the exact duplicate-key shape is parsed; other messages go to the
                    // not-null check or on to the next cause.
                    if (exceptionMessage.matches("^Duplicate entry '.+' for key '.+'$")) {
                        // Offset 17 is the length of the prefix up to and including the first
                        // quote, and minus 2 drops the closing quote and the space before "for
                        // key". For "Duplicate entry '10000001-7' for key
                        // 'uk_base_refeection_user'" this gives violationItem "10000001-7".
                        String violationItem = exceptionMessage.substring(17, exceptionMessage.indexOf("for key") - 2);
                        // Plus 9 skips "for key", the space and the opening quote; the end index
                        // drops the trailing quote, giving "uk_base_refeection_user" for the
                        // sample.
                        String keyName = exceptionMessage.substring(exceptionMessage.indexOf("for key") + 9, exceptionMessage.length() - 1);
                        // A qualified key such as "tbl.uk_x" keeps only "uk_x", since the index is
                        // looked up by its bare name.
                        if (keyName.contains(".")) {
                            keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        }
                        // The short message set here is what the caller gets if the metadata
                        // enrichment below fails or finds nothing.
                        ERPException e = new ERPException(ex);
                        e.setErrorCode("hibernate.ConstraintViolationException");
                        e.setMessage(String.format("违反唯一性约束：%s, %s", keyName, violationItem));

                        // Everything in this block only improves the message; any Throwable, from
                        // parsing to a missing array item, is swallowed and the short message
                        // stays.
                        try {
                            String sql = ex.getSQL();
                            if (StringUtils.isNotBlank(sql)) {
                                String tableName = null;
                                // The table name comes from the statement Hibernate ran, because
                                // the driver message names only the key. Only plain "insert into T
                                // (" and "update T set" forms are recognised, with names made of
                                // letters, underscores and $. "insert into " is 12 characters and
                                // "update " is 7, so each substring starts right after the
                                // keyword.
                                if (sql.matches("^insert into [a-zA-Z_$]+ \\(.*")) {
                                    tableName = sql.substring(12, sql.indexOf("(")).trim();
                                } else if (sql.matches("^update [a-zA-Z_$]+ set .*")) {
                                    tableName = sql.substring(7, sql.indexOf(" set ")).trim();
                                }
                                if (StringUtils.isNotBlank(tableName)) {
                                    String tableEntityName;
                                    // A $ splits a solution prefix from the simple name, and
                                    // underscores in the prefix become dots: "ab_cd$user" becomes
                                    // "ab.cd.user". Without $ the table name is used as is.
                                    if (tableName.contains("$")) {
                                        String solutionName = tableName.substring(0, tableName.indexOf("$"));
                                        String simpleName = tableName.substring(tableName.indexOf("$") + 1);
                                        tableEntityName = solutionName.replace("_", ".") + "." + simpleName;
                                    } else {
                                        tableEntityName = tableName;
                                    }
                                    // A null table, or an index not found under keyName, leaves
                                    // the short message.
                                    GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
                                    if (tableEntity != null) {
                                        GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(keyName);
                                        if (tableIndex != null) {
                                            // Builds a dash-joined list of field labels in index
                                            // order, such as "Label1-Label2"; the dash is added
                                            // only once the list is non-blank.
                                            String tableIndexItemLabels = "";
                                            List indexItems = tableIndex.getIndexItems();
                                            for (int i = 0; i < indexItems.size(); i++) {
                                                GOT_Table.TableIndex.TableIndexItem tableIndexItem = (GOT_Table.TableIndex.TableIndexItem) indexItems.get(i);
                                                GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
                                                if (StringUtils.isNotBlank(tableIndexItemLabels)) {
                                                    tableIndexItemLabels = tableIndexItemLabels + "-";
                                                }
                                                tableIndexItemLabels = tableIndexItemLabels + tableField.getLabel();
                                                // Component fields append the label of the data type
                                                // behind the indexed array item, giving
                                                // "Field.Type".
                                                if (tableField instanceof GOT_Table.TableFieldComponent) {
                                                    GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                                                    if (component != null) {
                                                        GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
                                                        if (dataType != null) {
                                                            tableIndexItemLabels = tableIndexItemLabels + "." + dataType.getLabel();
                                                        }
                                                    }
                                                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
                                                    GOT_Enum extendsEnum = (GOT_Enum) tableField.getExtendsEntity();
                                                    // A non-numeric segment throws inside this try, as
                                                    // does a value with no enum item when its label is
                                                    // read, and violationItem is then left as it was.
                                                    try {
                                                        // With a single-field index the whole value is one
                                                        // number, so "7" becomes the label of item 7.
                                                        if (indexItems.size() == 1) {
                                                            GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem));
                                                            violationItem = enumItem.getLabel();
                                                        } else if (violationItem.split("-").length == indexItems.size()) {
                                                            GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem.split("-")[i]));
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] segments = violationItem.split("-");
                                                            for (int j = 0; j < segments.length; j++) {
                                                                if (i == j) {
                                                                    buffer.append("-").append(enumItem.getLabel());
                                                                } else {
                                                                    buffer.append("-").append(segments[j]);
                                                                }
                                                            }
                                                            // Every segment was appended after a dash, so
                                                            // substring(1) drops the leading one.
                                                            violationItem = buffer.substring(1);
                                                        }
                                                    } catch (Exception e1) {
                                                    }
                                                }
                                            }
                                            // Replaces the short message with a multi-line one
                                            // giving the table label, the field labels and the
                                            // data, with enum values already relabelled.
                                            e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s", tableEntity.getLabel(), tableIndexItemLabels, violationItem));
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e1) {
                        }

                        // Returned whether or not enrichment worked, so a duplicate-key match
                        // always ends the chain walk.
                        return e;
                    } else if (exceptionMessage.matches("^Column '.+' cannot be null$")) {
                        // Column 'password' cannot be null

                        String columnName = exceptionMessage.substring(8, exceptionMessage.indexOf("'", 9));
                        // The column name was cut from offset 8, just past "Column '", up to the
                        // next quote; "Column 'password' cannot be null" gives "password".
                        ERPException e = new ERPException(ex);
                        e.setErrorCode("hibernate.ConstraintViolationException");
                        e.setMessage(String.format("字段值不允许为空：%s", columnName));

                        return e;
                    }
                } else if (causeException instanceof com.microsoft.sqlserver.jdbc.SQLServerException) {
                    // SQL Server branch: matches the driver's localized duplicate-key message,
                    // which names the index and a "dbo." table in straight or curly quotes.
                    com.microsoft.sqlserver.jdbc.SQLServerException sqlServerException = (com.microsoft.sqlserver.jdbc.SQLServerException) causeException;
                    String exceptionMessage = sqlServerException.getMessage();
                    if (exceptionMessage.matches("^不能在具有唯一索引\\s*['“]\\w+['“]\\s*的对象\\s*['“]dbo.\\w+['“]\\s*中插入重复键的行.*$")) {
                        // .getMessage() = "不能在具有唯一索引 'UK_BASE_JOB_User' 的对象 'dbo.base_Job_User' 中插入重复键的行"

                        String indexName = exceptionMessage.substring(9, exceptionMessage.indexOf("的对象")).trim();
                        // indexName was taken from offset 9, past the nine-character leading
                        // phrase, up to the phrase before the object name, then trimmed; the
                        // quotes are stripped only when both ends carry the same kind. The sample
                        // gives "UK_BASE_JOB_User".
                        if ((indexName.startsWith("'") && indexName.endsWith("'")) || (indexName.startsWith("“") && indexName.endsWith("“"))) {
                            indexName = indexName.substring(1, indexName.length() - 1);
                        }

                        // Takes the text after "dbo." up to one character before the closing
                        // phrase, then drops a trailing quote; the sample gives "base_Job_User".
                        String tableEntityName = exceptionMessage.substring(exceptionMessage.indexOf("dbo.") + 4, exceptionMessage.indexOf("中插入重复键的行") - 1);
                        if (tableEntityName.endsWith("'") || tableEntityName.endsWith("“")) {
                            tableEntityName = tableEntityName.substring(0, tableEntityName.length() - 1);
                        }

                        // When the message has a "(", values is the text after the first "(" up to
                        // the last two characters; otherwise it stays null and the data line is
                        // left out.
                        String values = null;
                        if (exceptionMessage.indexOf("(")!=-1) {
                            values = exceptionMessage.substring(exceptionMessage.indexOf("(") + 1, exceptionMessage.length() - 2);
                        }

                        ERPException e = new ERPException(ex);
                        e.setErrorCode("hibernate.ConstraintViolationException");
                        // This short message names table and index, and is kept if enrichment
                        // fails.
                        e.setMessage(String.format("违反唯一性约束：%s, %s", tableEntityName, indexName));

                        try {
                            // Same SQL-based derivation as the duplicate-entry branch; it
                            // overwrites tableEntityName taken from the message, and the index is
                            // looked up by indexName. Enum values are not relabelled here.
                            String sql = ex.getSQL();
                            if (StringUtils.isNotBlank(sql)) {
                                String tableName = null;
                                if (sql.matches("^insert into [a-zA-Z_$]+ \\(.*")) {
                                    tableName = sql.substring(12, sql.indexOf("(")).trim();
                                } else if (sql.matches("^update [a-zA-Z_$]+ set .*")) {
                                    tableName = sql.substring(7, sql.indexOf(" set ")).trim();
                                }
                                if (StringUtils.isNotBlank(tableName)) {
                                    if (tableName.contains("$")) {
                                        String solutionName = tableName.substring(0, tableName.indexOf("$"));
                                        String simpleName = tableName.substring(tableName.indexOf("$") + 1);
                                        tableEntityName = solutionName.replace("_", ".") + "." + simpleName;
                                    } else {
                                        tableEntityName = tableName;
                                    }
                                    GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
                                    if (tableEntity != null) {
                                        GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(indexName);
                                        if (tableIndex != null) {
                                            String tableIndexItemLabels = "";
                                            List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
                                            for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
                                                GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
                                                if (StringUtils.isNotBlank(tableIndexItemLabels)) {
                                                    tableIndexItemLabels = tableIndexItemLabels + "-";
                                                }
                                                tableIndexItemLabels = tableIndexItemLabels + tableField.getLabel();
                                                if (tableField instanceof GOT_Table.TableFieldComponent) {
                                                    GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                                                    if (component != null) {
                                                        GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
                                                        if (dataType != null) {
                                                            tableIndexItemLabels = tableIndexItemLabels + "." + dataType.getLabel();
                                                        }
                                                    }
                                                }
                                            }
                                            // The data line is included only when values were
                                            // found in the message.
                                            if (values != null) {
                                                e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s", tableEntity.getLabel(), tableIndexItemLabels, values));
                                            } else {
                                                e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s", tableEntity.getLabel(), tableIndexItemLabels));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e1) {
                        }

                        // Returned whether or not enrichment worked, ending the chain walk.
                        return e;
                    }
                } else if (causeException instanceof DMException) {
                    // The dm driver branch accepts both the Chinese and the English wording; the
                    // constraint name is the content of the last bracket pair.
                    DMException dmException = (DMException) causeException;
                    String exceptionMessage = dmException.getMessage();
                    if (exceptionMessage.matches("^违反表\\[.+\\]唯一性约束条件\\[.+\\]$") || exceptionMessage.matches("Violate unique constraint on \\[.+\\]\\[.+\\]")) {
                        // .getMessage() = "违反表[AD_base_user1635143017174]唯一性约束条件[ad_ad#ad_unionId$ad_unionId]"
                        String dbconstraintName = exceptionMessage.substring(exceptionMessage.lastIndexOf("[") + 1, exceptionMessage.lastIndexOf("]"));

                        // Constraint names without "#" are not parsed and the walk moves on; the
                        // part before "#" is a table id, the rest an index name.
                        if (dbconstraintName.indexOf("#") != -1) {
                            String tableEntityId = dbconstraintName.substring(0, dbconstraintName.indexOf("#"));
                            String indexName = dbconstraintName.substring(dbconstraintName.indexOf("#") + 1);
                            // A $ marks a namespace prefix whose underscores become dots; prefix
                            // and remainder are then joined with no separator between them.
                            if (indexName.contains("$")) {
                                String namespaceName = indexName.substring(0, indexName.indexOf("$")).replace("_",".");
                                indexName = namespaceName + indexName.substring(indexName.indexOf("$") + 1);
                            }
                            // The table is found by id through getTable, not by entity name as in
                            // the other branches.
                            GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(tableEntityId);
                            if (tableEntity != null) {
                                GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(indexName);
                                // An ERPException is built and returned only when both table and
                                // index are found; otherwise the loop continues. These lookups
                                // have no surrounding try, so an exception thrown here leaves
                                // translate.
                                if (tableIndex != null) {
                                    ERPException e = new ERPException(ex);
                                    e.setErrorCode("hibernate.ConstraintViolationException");

                                    String tableIndexItemLabels = "";
                                    List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
                                    for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
                                        GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
                                        if (StringUtils.isNotBlank(tableIndexItemLabels)) {
                                            tableIndexItemLabels = tableIndexItemLabels + "-";
                                        }
                                        tableIndexItemLabels = tableIndexItemLabels + tableField.getLabel();
                                        if (tableField instanceof GOT_Table.TableFieldComponent) {
                                            GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                                            if (component != null) {
                                                GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
                                                if (dataType != null) {
                                                    tableIndexItemLabels = tableIndexItemLabels + "." + dataType.getLabel();
                                                }
                                            }
                                        }
                                    }
                                    // No data line, since this message shape carries no values.
                                    e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s", tableEntity.getLabel(), tableIndexItemLabels));

                                    return e;
                                }
                            }
                        }
                    }
                }

                // Moves one level down; the loop ends when the chain runs out without a recognised
                // message.
                causeException = causeException.getCause();
            } while (causeException != null);

            // no known driver message in the cause chain: use the raw SQL exception message
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.ConstraintViolationException");
            // getSQLException() is the JDBC exception Hibernate wrapped; its raw text becomes the
            // message.
            e.setMessage(ex.getSQLException().getMessage());

            return e;
        } else if (exception instanceof SQLIntegrityConstraintViolationException) {
            // No SQL is at hand here, so the table entity name is read from the ThreadLocalManager
            // property "DAOBatch.TableEntity"; when it is blank the message stays short.
            String tableEntityName = (String) ThreadLocalManager.getProperty("DAOBatch.TableEntity");
            Exception translateException = translateConstraintViolation((SQLIntegrityConstraintViolationException) exception, tableEntityName);
            // translateConstraintViolation returns null when neither pattern matches, and the code
            // then falls through to the cause handling below.
            if (translateException instanceof ERPException) {
                return translateException;
            }
        } else if (exception instanceof org.hibernate.StaleObjectStateException) {
            // Each of these types gets a fixed message from its own method and is returned without
            // looking at its cause.
            return translateStaleObjectState((org.hibernate.StaleObjectStateException) exception);
        } else if (exception instanceof NonUniqueResultException) {
            return translateNonUniqueResult((NonUniqueResultException) exception);
        } else if (exception instanceof org.hibernate.NonUniqueObjectException) {
            return translateNonUniqueObject((org.hibernate.NonUniqueObjectException) exception);
        } else if (exception instanceof org.hibernate.exception.LockAcquisitionException) {
            return translateLockAcquisition((org.hibernate.exception.LockAcquisitionException) exception);
        } else if (exception instanceof NullPointerException) {
            return translateNullPointer((NullPointerException) exception);
        }

        // Reached by types not handled above, by an ERPException without a message, or by a raw
        // integrity violation that was not recognised.
        Throwable cause = exception.getCause();
        // An exception that is its own cause is returned as is, which keeps the recursion from
        // looping on it.
        if (exception.equals(cause)) {
            return (Exception) exception;
        } else {
            // Any cause is translated recursively and that result returned, so the checks below
            // apply only to exceptions without a cause.
            if (cause != null) {
                return translate(cause);
            }
        }

        // An InvocationTargetException is unwrapped to its target.
        if (exception instanceof InvocationTargetException) {
            return translateInvocationTarget((InvocationTargetException) exception);
        }

        // Any other Exception is returned unchanged.
        if (exception instanceof Exception) {
            return (Exception) exception;
        }

        // Throwables that are not Exceptions, such as Errors, are wrapped as FATAL ERPExceptions
        // keeping their message and the original as cause.
        return new ERPException(ERPExceptionType.FATAL, exception.getMessage(), exception);
    }

    /**
     * Fixed message saying the value fetched from the database is not unique; no error code is
     * set.
     */
    private Exception translateNonUniqueResult(NonUniqueResultException ex) {
        ERPException e = new ERPException(ex);
        e.setMessage("获取数据库值不唯一");
        return e;
    }

    /**
     * Same message and handling as translateNonUniqueResult, for Hibernate's
     * NonUniqueObjectException.
     */
    private Exception translateNonUniqueObject(org.hibernate.NonUniqueObjectException ex) {
        ERPException e = new ERPException(ex);
        e.setMessage("获取数据库值不唯一");
        return e;
    }

    /**
     * Sets an error code and a message naming the entity, saying the record was updated or deleted
     * by another user or program and asking the user to refresh or contact an administrator.
     */
    private Exception translateStaleObjectState(org.hibernate.StaleObjectStateException ex) {
        ERPException e = new ERPException(ex);
        e.setErrorCode("hibernate.StaleObjectStateException");
        e.setMessage(String.format("实体%s记录更新失败, 由于记录已被其他用户或程序更新或删除，请尝试刷新记录或联系管理员!", ex.getEntityName()));

        return e;
    }

    /**
     * Lock acquisition failures become an ERROR-type message reporting a query timeout, keeping
     * the original as cause.
     */
    private Exception translateLockAcquisition(org.hibernate.exception.LockAcquisitionException ex) {
        return new ERPException(ERPExceptionType.ERROR, "查询数据超时", ex);
    }

    /**
     * ERROR-type wrap with a generic null-pointer message; the original is kept as cause.
     */
    private Exception translateNullPointer(NullPointerException ex) {
        return new ERPException(ERPExceptionType.ERROR, "空指针异常", ex);
    }

    /**
     * Runs the target through translate; a null target returns the wrapper itself.
     */
    private Exception translateInvocationTarget(InvocationTargetException ex) {
        Throwable target = ex.getTargetException();
        if (target != null) {
            return translate(target);
        } else {
            return ex;
        }
    }

    /**
     * Handles a raw SQLIntegrityConstraintViolationException with the same two patterns as the
     * cause-chain walk, but takes the table entity name from the caller instead of parsing SQL.
     * Returns null when the message matches neither pattern.
     */
    private Exception translateConstraintViolation(SQLIntegrityConstraintViolationException ex, String tableEntityName) {
        String exceptionMessage = ex.getMessage();
        // Offsets match the duplicate-entry branch in translate: the value starts at offset 17,
        // and the key starts 9 past "for key" and ends before the trailing quote.
        if (exceptionMessage.matches("^Duplicate entry '.+' for key '.+'$")) {
            // Duplicate entry '10000001-7' for key 'uk_base_refeection_user'
            String violationItem = exceptionMessage.substring(17, exceptionMessage.indexOf("for key") - 2);
            String keyName = exceptionMessage.substring(exceptionMessage.indexOf("for key") + 9, exceptionMessage.length() - 1);
            // Only the part after the last dot is kept, since the index is looked up by its bare
            // name.
            if (keyName.contains(".")) {
                keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
            }
            // The short message set here stays if enrichment fails or finds no table or index.
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.ConstraintViolationException");
            e.setMessage(String.format("违反唯一性约束：%s, %s", keyName, violationItem));

            try {
                // Enrichment runs only with a non-blank table entity name. The labelling below
                // follows the cause-chain branch, including enum relabelling, and any failure is
                // swallowed by the outer catch.
                if (StringUtils.isNotBlank(tableEntityName)) {
                    GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
                    if (tableEntity != null) {
                        GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(keyName);
                        if (tableIndex != null) {
                            String tableIndexItemLabels = "";
                            List indexItems = tableIndex.getIndexItems();
                            for (int i = 0; i < indexItems.size(); i++) {
                                GOT_Table.TableIndex.TableIndexItem tableIndexItem = (GOT_Table.TableIndex.TableIndexItem) indexItems.get(i);
                                GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
                                if (StringUtils.isNotBlank(tableIndexItemLabels)) {
                                    tableIndexItemLabels = tableIndexItemLabels + "-";
                                }
                                tableIndexItemLabels = tableIndexItemLabels + tableField.getLabel();
                                if (tableField instanceof GOT_Table.TableFieldComponent) {
                                    GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                                    if (component != null) {
                                        GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
                                        if (dataType != null) {
                                            tableIndexItemLabels = tableIndexItemLabels + "." + dataType.getLabel();
                                        }
                                    }
                                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
                                    GOT_Enum extendsEnum = (GOT_Enum) tableField.getExtendsEntity();
                                    try {
                                        // With a single-field index the whole value is parsed as
                                        // one enum number.
                                        if (indexItems.size() == 1) {
                                            GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem));
                                            violationItem = enumItem.getLabel();
                                        } else if (violationItem.split("-").length == indexItems.size()) {
                                            GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem.split("-")[i]));
                                            StringBuffer buffer = new StringBuffer();
                                            String[] segments = violationItem.split("-");
                                            for (int j = 0; j < segments.length; j++) {
                                                if (i == j) {
                                                    buffer.append("-").append(enumItem.getLabel());
                                                } else {
                                                    buffer.append("-").append(segments[j]);
                                                }
                                            }
                                            violationItem = buffer.substring(1);
                                        }
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                            // Replaces the short message with the table label, field labels and
                            // data.
                            e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s", tableEntity.getLabel(), tableIndexItemLabels, violationItem));
                        }
                    }
                }
            } catch (Throwable e1) {
            }

            // Returned whether or not enrichment worked.
            return e;
        } else if (exceptionMessage.matches("^Column '.+' cannot be null$")) {
            // Column 'password' cannot be null

            String columnName = exceptionMessage.substring(8, exceptionMessage.indexOf("'", 9));
            // The column name was cut from offset 8, after "Column '", up to the next quote.
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.ConstraintViolationException");
            e.setMessage(String.format("字段值不允许为空：%s", columnName));

            return e;
        }

        // null tells translate the message was not recognised, so it goes on to the cause
        // handling.
        return null;
    }
}
