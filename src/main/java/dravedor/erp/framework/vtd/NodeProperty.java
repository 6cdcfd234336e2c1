/*
 * Reads and edits one Property element inside an entity's VTD-parsed XML. Each instance holds only
 * its owning GOTNode and the element's node index, and every access first moves the entity's
 * shared VTDNav back to that index with recoverNode. Readers take the Name or Value child text, or
 * attributes, through VTDUtils. Writers queue edits on the entity's shared XMLModifier while
 * holding its monitor. Every method pairs acquireEntityNav with releaseEntityNav in a finally
 * block, so the release runs even when navigation throws.
 */
package dravedor.erp.framework.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * VTD节点属性的保存类
 * Property对象使用所属Entity的VTDNav，通过propertyIndex恢复到Property节点后再读写，该对象仅用作读写Property的便捷类。
 */
public class NodeProperty {
	/**
	 * Property节点的innerid属性名
	 */
	public static final String ATTRIBUTE_INNERID = "innerid";
	/**
	 * Property节点的refentityid属性名，保存被引用实体的标识
	 */
	public static final String ATTRIBUTE_REFENTITYID = "refentityid";
	/**
	 * Property节点的refinnerid属性名，保存在被引用实体中的内部标识
	 */
	public static final String ATTRIBUTE_REFINNERID = "refinnerid";

	/**
	 * 所属GOT节点
	 */
	private GOTNode gotNode;
	/**
	 * 属性节点在整个实体中的内部节点index
	 */
	private int propertyIndex;

	/**
	 * 构造函数
	 * @param node 所属GOTNode
	 * @param propertyIndex
	 * @throws NavException
	 */
	public NodeProperty(GOTNode node,int propertyIndex) throws NavException {
		// No navigation happens here; the index is resolved only when a method calls recoverNode,
		// so it must stay a valid node index in the entity's VTDNav.
		this.gotNode = node;
		this.propertyIndex = propertyIndex;
	}

	/**
	 * 获取Property的名称
	 * @return
	 * @throws NavException
	 */
	public String getName()  throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			// A missing Name child is treated as malformed and ends in an ERPException rather than
			// a null return.
			if (VTDUtils.toFirstChildElement(vn, "Name")) {
				return vn.toString(vn.getText());
			} else {
				throw new ERPException("解析Proper失败!");
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取Property的值
	 * @return
	 * @throws NavException
	 */
	public String getValue() throws NavException {
		try {
			VTDNav n = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			if (VTDUtils.toFirstChildElement(n, "Value")) {
				String s = null;
				// getText returns -1 when Value has no text, as in an empty Value element, so an
				// empty value reads as null rather than "".
				int i = n.getText();
				if (i != -1) s = n.toString(i);
				return s;
			} else {
				// Building this message calls getName and dumpFragment, and each of them acquires
				// the nav again and repositions it before reading.
				throw new ERPException(String.format("解析实体【%s %s】节点【%s】Property【%s】失败：%s", this.gotNode.getEntity().getId(), this.gotNode.getEntity().getName(), this.gotNode.getId(), this.getName(), this.gotNode.dumpFragment()));
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置Property的属性值
	 * @param value
	 * @throws IOException
	 * @throws VTDException
	 */
	public synchronized void setValue(String value) throws VTDException,IOException {
		try {
			VTDNav n = gotNode.getEntity().acquireEntityNav();
			XMLModifier xm = gotNode.getEntity().getModifier();
			// The method-level lock only covers this NodeProperty object; locking the entity's
			// modifier also excludes other writers using the same modifier while the shared cursor
			// is moved and edits are queued.
			synchronized (xm) {
				this.recoverNode();
				// Only non-blank values are escaped; a blank or null value is never written and
				// only signals that existing text should be removed.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}
				if (VTDUtils.toFirstChildElement(n, "Value")) {
					// Four cases: existing text with a non-blank value is updated in place;
					// existing text with a blank value is removed, leaving Value empty; no text
					// with a non-blank value is inserted; no text with a blank value changes
					// nothing.
					int textIndex = n.getText();
					if (textIndex != -1) {
						// 已有文本：值非空则替换，否则删除文本
						if (StringUtils.isNotBlank(value)) {
							xm.updateToken(textIndex, value);
						} else {
							xm.removeToken(textIndex);
						}
					} else {
						// 尚无文本时插入
						if (StringUtils.isNotBlank(value)) {
							// insertAfterHead places the text right after the start tag of the
							// element the cursor is on, which is Value after toFirstChildElement.
							xm.insertAfterHead(value);
						}
					}
				} else {
					throw new ERPException("Property结构错误，缺少Value节点");
				}
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取本属性所属的GOT节点对象
	 * @return
	 */
	public GOTNode getGOTNode() {
		return gotNode;
	}
	
	/**
	 * 获取Property的innerid属性值
	 * @return
	 * @throws NavException
	 */
	public String getInnerId() throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			// Whatever VTDUtils returns for an absent attribute is passed through unchanged; the
			// two-argument getAttributeValue treats null as absent.
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_INNERID);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置实体的内部唯一标识
	 * @param innerId
	 * @throws IOException
	 * @throws VTDException
	 */
	public synchronized void setInnerId(String innerId) throws VTDException,IOException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			XMLModifier xm = gotNode.getEntity().getModifier();
			synchronized (xm) {
				this.recoverNode();
				// Same four-way choice as setValue: update the value token, remove the whole
				// attribute, insert a new one, or do nothing when the attribute is absent and the
				// new value is blank.
				if (vn.hasAttr(ATTRIBUTE_INNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_INNERID), innerId);
					} else {
						//说明是需要清空innerid属性
						AutoPilot apAttr = new AutoPilot(vn);
						// updateToken needs the value token index from getAttrVal, but
						// removeAttribute needs the attribute-name index, which this AutoPilot
						// iteration yields.
						apAttr.selectAttr(ATTRIBUTE_INNERID);
						int ait = apAttr.iterateAttr();
						xm.removeAttribute(ait);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// The inserted text carries a leading and a trailing space; innerId "A1"
						// becomes ` innerid="A1" `, added to the start tag of the recovered
						// element.
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_INNERID, innerId));
					}
				}
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取refentityid属性值
	 * @return
	 */
	public String getRefEntityId() {
		// NavException is wrapped in the unchecked ERPException, so this getter declares no
		// checked exception, unlike the other getters.
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFENTITYID);
		} catch (NavException e) {
			throw new ERPException("获取Property refentityid属性值错误", e);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置refentityid属性值
	 * @param entityId
	 * @throws IOException
	 * @throws VTDException
	 */
	public synchronized void setRefEntityId(String entityId) throws VTDException,IOException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			XMLModifier xm = gotNode.getEntity().getModifier();
			synchronized (xm) {
				this.recoverNode();
				if (vn.hasAttr(ATTRIBUTE_REFENTITYID)) {
					if (StringUtils.isNotBlank(entityId)) {
						// Same update, remove or insert pattern as setInnerId, applied to
						// refentityid.
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFENTITYID), entityId);
					} else {
						AutoPilot apAttr = new AutoPilot(vn);
						apAttr.selectAttr(ATTRIBUTE_REFENTITYID);
						int ait = apAttr.iterateAttr();
						xm.removeAttribute(ait);
					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFENTITYID, entityId));
					}
				}
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取refinnerid属性值
	 * @return
	 * @throws NavException
	 */
	public String getRefInnerId() throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFINNERID);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置refinnerid属性值
	 * @param innerId
	 * @throws IOException
	 * @throws VTDException
	 */
	public synchronized void setRefInnerId(String innerId) throws VTDException,IOException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			XMLModifier xm = gotNode.getEntity().getModifier();
			synchronized (xm) {
				this.recoverNode();
				if (vn.hasAttr(ATTRIBUTE_REFINNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						// Same update, remove or insert pattern as setInnerId, applied to
						// refinnerid.
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFINNERID), innerId);
					} else {
						AutoPilot apAttr = new AutoPilot(vn);
						apAttr.selectAttr(ATTRIBUTE_REFINNERID);
						int ait = apAttr.iterateAttr();
						xm.removeAttribute(ait);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFINNERID, innerId));
					}
				}
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置Property的Attribute属性，尚未实现
	 * @param innerId
	 * @param refEntityId
	 * @param refInnerId
	 */
	public void setAttribute(String innerId,String refEntityId,String refInnerId) {
		throw new RuntimeException("功能未实现");
	}
	
	/**
	 * 判断是否含有属性
	 * @param name
	 * @return
	 * @throws NavException
	 */
	public boolean hasAttribute(String name) throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.hasAttribute(vn, name);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取Property的属性值
	 * @param name
	 * @return
	 * @throws NavException
	 */
	public String getAttributeValue(String name) throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(vn, name);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取Property的属性值，如果属性未在XML中设置则返回默认值
	 * @param name
	 * @return
	 * @throws NavException
	 */
	public String getAttributeValue(String name, String defaultValue) throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			String v = VTDUtils.getAttributeValue(vn, name);
			// Only null selects the default; an absent attribute named "type" with default "text"
			// returns "text".
			return v == null ? defaultValue : v;
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 设置Property的属性值，value为空则清空
	 * @param name
	 * @param value
	 * @throws VTDException
	 * @throws IOException
	 */
	public void setAttributeValue(String name, String value) throws VTDException,IOException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			XMLModifier xm = gotNode.getEntity().getModifier();
			this.recoverNode();
			synchronized (xm) {
				// Escaping happens before the presence check, so both the update and the insert
				// write the escaped text, while a blank value is left as is and means removal.
				value = StringUtils.isNotBlank(value) ? VTDUtils.escapeChar(value) : value;
				if (VTDUtils.hasAttribute(vn, name)) {
					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(vn.getAttrVal(name), value);
					} else {
						//说明是需要清空该属性
						AutoPilot apAttr = new AutoPilot(vn);
						apAttr.selectAttr(name);
						int ait = apAttr.iterateAttr();
						xm.removeAttribute(ait);
					} 
				} else {
					if (StringUtils.isNotBlank(value)) {
						// Unlike the fixed-name setters, the fragment has only a leading space;
						// name "type" with value "x" inserts ` type="x"`.
						xm.insertAttribute(String.format(" %s=\"%s\"", name, value));
					}
				}
			}
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取Property的所有自定义属性在XML的定义值
	 * @return map, key是属性名，value是属性值
	 * @throws PilotException
	 * @throws NavException
	 */
	public Map<String,String> getAttributes() throws PilotException, NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			// The map is built from the attributes of the recovered Property element itself, not
			// its Name or Value children.
			return VTDUtils.getAttributes(vn);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 将实体的VTDNav恢复到本Property节点
	 * @throws NavException
	 */
	protected void recoverNode() throws NavException {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			// The nav is shared by the whole entity and may have been left on another node by an
			// earlier call, so every reader and writer calls this before any relative navigation.
			vn.recoverNode(propertyIndex);
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 将Property的XML文档片段以字串形式导出
	 * @return
	 */
	public String dumpFragment() {
		try {
			VTDNav vn = gotNode.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.dumpFragment(vn);
		} catch (IOException | NavException e) {
			// Both checked exceptions become an unchecked ERPException, so toString can call this
			// without a throws clause.
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			gotNode.getEntity().releaseEntityNav();
		}
	}
	
	@Override
	public String toString() {
		// Printing or logging a NodeProperty therefore repositions the entity's nav and can throw
		// ERPException.
		return this.dumpFragment();
	}
	
}
