package dravedor.erp.gotmodel.form;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.List;

/**
 * Form代理管理
 */
public interface DravedorFormProxyManager {

	/**
	 * 获取作用于Form的全部代理
	 *
	 * @param formEntity Form实体
	 * @return 代理列表，没有代理时为空列表
	 */
	List<DravedorFormProxy> getProxys(GOT_Form formEntity);
}
