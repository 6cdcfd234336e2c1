package dravedor.erp.gotmodel.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <pre>
 * GOT实体XML转换为客户端JSON，各类实体使用同一映射：
 * 1、节点名称为"nodeType"，节点的各属性（id、name、type、createdLayer...）为同名键；
 * 2、Properties转换为"Properties":{属性名称:{"V":属性值, innerid/refentityid/refinnerid:...}}；
 * 3、其他子节点按文档顺序转换为"children"数组（无子节点时省略）；
 * 4、仅含文本的节点，文本为"V"。
 * 第二个参数为父节点JSON，非空时转换结果追加到其children中。
 * </pre>
 *
 */
public class GOTXML2Json {

	private static final String nodeTypeKey = "nodeType";
	private static final String propertiesKey = "Properties";
	private static final String childrenKey = "children";
	private static final String valueKey = "V";

	private GOTXML2Json() {
	}

	public static JSONObject EnumXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject DataTypeXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject StringDataTypeXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject ComponentDataTypeXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject TableXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject FormXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject MenuItemXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject MenuXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	public static JSONObject MainMenuXml2Json(Element element, JSONObject parentJson) {
		return xml2Json(element, parentJson);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject xml2Json(Element element, JSONObject parentJson) {
		JSONObject json = new JSONObject(true);
		json.put(nodeTypeKey, element.getName());
		for (Attribute attribute : (List<Attribute>) element.attributes()) {
			json.put(attribute.getName(), attribute.getValue());
		}

		JSONObject propertiesJson = new JSONObject(true);
		json.put(propertiesKey, propertiesJson);

		List<Element> childElements = element.elements();
		for (Element childElement : childElements) {
			if (propertiesKey.equals(childElement.getName())) {
				for (Element propertyElement : (List<Element>) childElement.elements("Property")) {
					JSONObject propertyJson = new JSONObject(true);
					propertyJson.put(valueKey, propertyElement.elementText("Value"));
					for (Attribute attribute : (List<Attribute>) propertyElement.attributes()) {
						propertyJson.put(attribute.getName(), attribute.getValue());
					}
					propertiesJson.put(propertyElement.elementText("Name"), propertyJson);
				}
			} else {
				xml2Json(childElement, json);
			}
		}

		if (childElements.isEmpty() && StringUtils.isNotBlank(element.getText())) {
			json.put(valueKey, element.getText());
		}

		if (parentJson != null) {
			JSONArray childrenJson = parentJson.getJSONArray(childrenKey);
			if (childrenJson == null) {
				childrenJson = new JSONArray();
				parentJson.put(childrenKey, childrenJson);
			}
			childrenJson.add(json);
		}
		return json;
	}
}
