/*
 * 替代实现（stand-in）：产品厂商的许可证校验无法获得，此处仅为其替代。
 * The maker's licence check cannot be had; this class stands in for it.
 * getFrameworkLicense().validate() ALWAYS refuses: it throws an ERPException saying the licence is not valid.
 * There is no key, no setting and no way around it.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 许可证管理器（厂商许可证校验的替代实现，校验总是不通过）
 */
public final class LicenseManager {

	private static final License frameworkLicense = new License();

	private LicenseManager() {
	}

	/**
	 * 获取框架的许可证
	 */
	public static License getFrameworkLicense() {
		return frameworkLicense;
	}

	/**
	 * 许可证
	 */
	public static final class License {

		private License() {
		}

		/**
		 * 校验许可证：厂商的校验无法获得，此替代实现总是拒绝
		 */
		public void validate() {
			throw new ERPException(ERPExceptionType.ERROR,
					"许可证无效：厂商的许可证校验无法获得，本替代实现总是拒绝（The licence is not valid: the maker's licence check is not available, this stand-in always refuses）");
		}
	}
}
