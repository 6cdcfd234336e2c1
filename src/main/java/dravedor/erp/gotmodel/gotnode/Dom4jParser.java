package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * <pre>
 * GOT实体XML解析器
 * </pre>
 *
 */
public interface Dom4jParser<T extends GOT_Entity> {

	/**
	 * 是否支持解析该实体根节点
	 */
	boolean supports(Element element);

	/**
	 * 解析实体根节点为实体对象
	 */
	T parser(Element element);
}
