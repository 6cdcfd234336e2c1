/*
 * One term of a record condition: a field name and value, the and/or link to the previous term,
 * and optional brackets around it. The three constructors differ only in how many of these they
 * set; anything not passed keeps its field default, And with no brackets.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;

import java.io.Serializable;

/**
 * 判断条件中的条件项.
 * @see {@link RecordCondition#items}
 */
public class RecordConditionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**字段名*/
    public String fieldName;

    /**字段值*/
    public String fieldValue;

    /**判断符运算的前一个条件关系*/
    public QueryWhereAndOr andOr = QueryWhereAndOr.And;

    /**判断符前的左括号*/
    public QueryWhereLeftBracket leftBracket = QueryWhereLeftBracket.None;

    /**判断符后的右括号*/
    public QueryWhereRightBracket rightBracket = QueryWhereRightBracket.None;

    public RecordConditionItem(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * Field initializers run before the constructor body, so the andOr passed here replaces the
     * And default while both brackets stay None.
     */
    public RecordConditionItem(QueryWhereAndOr andOr,String fieldName, String fieldValue) {
        this.andOr = andOr;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public RecordConditionItem(QueryWhereLeftBracket leftBracket, QueryWhereAndOr andOr, String fieldName, String fieldValue, QueryWhereRightBracket rightBracket) {
        this.leftBracket = leftBracket;
        this.andOr = andOr;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.rightBracket = rightBracket;
    }
}
