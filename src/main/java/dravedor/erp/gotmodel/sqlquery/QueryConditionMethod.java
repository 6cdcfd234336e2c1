package dravedor.erp.gotmodel.sqlquery;

/**
 * 自定义条件方法的标记接口：容器中注册的实现类的 public String 方法（参数均为String）
 * 可在条件值中以 #(方法名,参数1,参数2,...) 调用
 */
public interface QueryConditionMethod {
}
