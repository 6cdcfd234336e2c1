package dravedor.erp.gotmodel.cls;

import dravedor.erp.gotmodel.core.GOTModel;

/**
 * <pre>
 * 层级类（Class实体）的基类，由层级对象工厂以cglib子类创建并拦截方法
 * </pre>
 *
 */
public class DravedorClass implements GOTModel {

}
