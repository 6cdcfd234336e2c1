/*
 * Ordered list of ValueConditionItem terms forming a value test; addItem appends and returns this
 * for chaining.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 值的判读条件.
 */
public class ValueCondition  implements Serializable{
	private static final long serialVersionUID = 1L;
	public List<ValueConditionItem> items = new ArrayList<ValueConditionItem>();
	public ValueCondition addItem(ValueConditionItem item)
	{
		items.add(item);
		return this;
	}
}
