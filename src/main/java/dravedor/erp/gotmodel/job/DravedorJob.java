package dravedor.erp.gotmodel.job;

/**
 * <p>
 * Job基类
 * </p>
 * 层或方案的Job类（包 ...layers.&lt;层&gt;.jobs）继承此类，并声明public的execute方法：
 * 无参数，或一个String/Map/List参数（Clipboard Job重写paramClipboard()返回true）。
 * 以下说明方法由JobService以反射调用，子类按需重写。
 */
public abstract class DravedorJob {

	/**
	 * 是否在Job列表中显示
	 */
	public boolean visible() {
		return true;
	}

	/**
	 * Job说明，默认为类名
	 */
	public String jobDescription() {
		return this.getClass().getSimpleName();
	}

	/**
	 * 参数说明
	 */
	public String paramDescription() {
		return "";
	}

	/**
	 * 返回值说明
	 */
	public String returnDescription() {
		return "";
	}

	/**
	 * 参数是否来自剪贴板
	 */
	public boolean paramClipboard() {
		return false;
	}
}
