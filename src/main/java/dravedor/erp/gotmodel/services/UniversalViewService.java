package dravedor.erp.gotmodel.services;

/**
 * 通用视图服务，在GOTModelManager中注册
 */
public interface UniversalViewService {
}
