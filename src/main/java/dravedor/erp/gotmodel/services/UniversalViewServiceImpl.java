package dravedor.erp.gotmodel.services;

/**
 * 通用视图服务实现
 */
public class UniversalViewServiceImpl implements UniversalViewService {
}
