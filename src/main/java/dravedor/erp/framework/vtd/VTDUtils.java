package dravedor.erp.framework.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * VTD-XML帮助类：解析、游标移动、属性读取和XML片段输出。
 *
 * <pre>
 * 移动游标的方法返回是否移动成功；未成功时游标保持在原位置。
 * </pre>
 */
public final class VTDUtils {

	private VTDUtils() {
	}

	/**
	 * 解析XML（不处理命名空间）
	 *
	 * @param xmlBytes XML字节数组
	 * @return 位于根元素的VTDNav
	 */
	public static VTDNav parseXML(byte[] xmlBytes) throws VTDException, IOException {
		VTDGen vtdGen = new VTDGen();
		vtdGen.setDoc(xmlBytes);
		vtdGen.parse(false);
		return vtdGen.getNav();
	}

	/**
	 * 从当前元素开始计算XPath，游标移动到第一个结果元素
	 */
	public static boolean toXPathElement(VTDNav nav, String xpath)
			throws XPathParseException, XPathEvalException, NavException {
		int currentIndex = nav.getCurrentIndex();
		AutoPilot autoPilot = new AutoPilot(nav);
		autoPilot.selectXPath(xpath);
		int resultIndex = autoPilot.evalXPath();
		if (resultIndex == -1) {
			nav.recoverNode(currentIndex);
			return false;
		}
		nav.recoverNode(resultIndex);
		return true;
	}

	public static boolean toParent(VTDNav nav) throws NavException {
		return nav.toElement(VTDNav.PARENT);
	}

	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return nav.toElement(VTDNav.FIRST_CHILD);
	}

	public static boolean toFirstChildElement(VTDNav nav, String elementName) throws NavException {
		return nav.toElement(VTDNav.FIRST_CHILD, elementName);
	}

	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return nav.toElement(VTDNav.NEXT_SIBLING);
	}

	public static boolean toNextSiblingElement(VTDNav nav, String elementName) throws NavException {
		return nav.toElement(VTDNav.NEXT_SIBLING, elementName);
	}

	public static boolean toPrevSiblingElement(VTDNav nav, String elementName) throws NavException {
		return nav.toElement(VTDNav.PREV_SIBLING, elementName);
	}

	/**
	 * 当前元素是否有指定属性
	 */
	public static boolean hasAttribute(VTDNav nav, String attrName) throws NavException {
		return nav.getAttrVal(attrName) != -1;
	}

	/**
	 * 当前元素的属性值，没有该属性时为null
	 */
	public static String getAttributeValue(VTDNav nav, String attrName) throws NavException {
		int index = nav.getAttrVal(attrName);
		if (index == -1) {
			return null;
		}
		return nav.toString(index);
	}

	/**
	 * 当前元素的全部属性（按出现顺序）
	 */
	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		AutoPilot autoPilot = new AutoPilot(nav);
		autoPilot.selectAttr("*");
		int index;
		while ((index = autoPilot.iterateAttr()) != -1) {
			attributes.put(nav.toString(index), nav.toString(index + 1));
		}
		return attributes;
	}

	/**
	 * 当前元素的名称
	 */
	public static String getName(VTDNav nav) throws NavException {
		return nav.toString(nav.getCurrentIndex());
	}

	/**
	 * 当前元素（含子节点）的XML文本
	 */
	public static String asXML(VTDNav nav) throws NavException {
		long fragment = nav.getElementFragment();
		int offset = (int) fragment;
		int length = (int) (fragment >> 32);
		return new String(nav.getXML().getBytes(offset, length), StandardCharsets.UTF_8);
	}

	/**
	 * 输出当前元素的XML片段
	 */
	public static String dumpFragment(VTDNav nav) throws NavException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nav.dumpFragment(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 转义XML特殊字符（&amp; &lt; &gt; &quot; &apos;）
	 */
	public static String escapeChar(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&apos;");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
