package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.ArrayList;
import java.util.List;

/**
 * 从ObjectContainer获取Form代理：未命名注册的DravedorFormProxy作用于所有Form，
 * 以Form编号命名注册的DravedorFormProxy仅作用于该Form
 */
public class DravedorFormProxyManagerImpl implements DravedorFormProxyManager {

	@Override
	public List<DravedorFormProxy> getProxys(GOT_Form formEntity) {
		List<DravedorFormProxy> formProxys = new ArrayList<DravedorFormProxy>();
		DravedorFormProxy globalProxy = ObjectContainer.getInstance(DravedorFormProxy.class);
		if (globalProxy != null) {
			formProxys.add(globalProxy);
		}
		DravedorFormProxy formProxy = ObjectContainer.getInstance(DravedorFormProxy.class, formEntity.getId());
		if (formProxy != null) {
			formProxys.add(formProxy);
		}
		return formProxys;
	}
}
