package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * GOT实体解析器：实体XML文本解析为实体对象
 * </pre>
 *
 */
public interface GOTEntityParser {

	GOT_Entity parser(String entityXmlText);
}
