package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * GOT模型转换为客户端JSON
 * </pre>
 *
 */
public interface GOTJSONTranslator {

	/**
	 * 转换全部GOT（数据字典、菜单项、菜单、主菜单）为JSON
	 */
	String translator();

	String translator(GOT_Enum entity);

	String translator(GOT_DataType entity);

	String translator(GOT_Table entity);

	String translator(GOT_Form entity);

	String translator(GOT_MenuItem entity);

	String translator(GOT_Menu entity);

	/**
	 * 转换方案的主菜单为JSON
	 */
	String translatorSolutionMainMenu(String solutionName);
}
