package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayeredObject;

/**
 * <pre>
 * GOT模型类（表记录、窗体、窗体数据源、报表、类）的标记接口，由层级对象工厂创建
 * </pre>
 *
 */
public interface GOTModel extends LayeredObject {

}
