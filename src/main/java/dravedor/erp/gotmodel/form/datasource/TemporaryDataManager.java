package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 临时数据源数据管理，数据按Form数据源及用户会话保存
 */
public interface TemporaryDataManager {

    /**
     * Rows are plain column-to-value maps kept for this data source.
     */
    void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList);

    /**
     * One overload filters rows with a predicate, the other with a QueryTable condition.
     */
    void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate);

    void cleanData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

    List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

    List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate);

    FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);
}
