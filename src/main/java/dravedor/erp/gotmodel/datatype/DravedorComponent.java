package dravedor.erp.gotmodel.datatype;

import java.io.Serializable;

/**
 * 复合数据类型（GOT中Component类型的数据类型）生成类的基类：每个数组项对应一对get/set方法
 */
public abstract class DravedorComponent implements Serializable {

	private static final long serialVersionUID = 1L;
}
