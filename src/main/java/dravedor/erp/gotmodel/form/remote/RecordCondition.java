/*
 * Ordered list of RecordConditionItem terms that together form a condition; addItem appends and
 * returns this so calls can be chained.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 判断命令执行的条件.
 *
 * @see {@link RecordConditionItem}
 */
public class RecordCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    public List<RecordConditionItem> items = new ArrayList<>();
    
    public RecordCondition addItem(RecordConditionItem item)
    {
    	items.add(item);
    	return this;
    }
}
