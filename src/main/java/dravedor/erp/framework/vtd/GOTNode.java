/*
 * Wraps one element of an entity's XML, held as a VTD token index, and offers reads, navigation,
 * XPath selection and in-place edits on it. Every operation borrows the entity's shared VTDNav
 * through acquireEntityNav, moves its cursor back to this element with recoverNode, then works and
 * calls releaseEntityNav in a finally block. Edits go through the entity's single XMLModifier and
 * run inside a block synchronized on that modifier. Nodes returned from navigation or selection
 * are new GOTNode objects that share this entity. Elements named Properties hold Property children
 * and are kept apart from ordinary child nodes.
 */
package dravedor.erp.framework.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 * VTD模型节点
 */
public class GOTNode {

	// 实体
	private volatile EntityNode entity;
	// 当前节点下标
	private int nodeIndex;
	// 是否重命名
	private boolean renamed = false;
	// 原名称
	private String origName;
	// 节点类型
	private String nodeType;

	/**
	 * 缺省构造器
	 * 
	 */
	GOTNode() {
	}

	/**
	 * 构造器
	 * 
	 * @param entity
	 * @param nodeIndex
	 * @throws NavException
	 */
	protected GOTNode(EntityNode entity, int nodeIndex) throws NavException {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
		// The element name is read and cached while the node is built, so building a node already
		// uses the entity's navigator.
		this.nodeType = getNodeType();
	}

	/**
	 * @return the entity
	 */
	public EntityNode getEntity() {
		return entity;
	}

	/**
	 * @param entity
	 *            the entity to set
	 */
	void setEntity(EntityNode entity) {
		// Only the reference changes; the cached nodeType stays as it was, so this must point to
		// an entity with the same element at this index.
		this.entity = entity;
	}

	/**
	 * @param nodeIndex
	 */
	void setNodeIndex(int nodeIndex) {
		// The cached nodeType is not recomputed, so the new index should be an element with the
		// same name.
		this.nodeIndex = nodeIndex;
	}

	/**
	 * @return the renamed
	 */
	public boolean hasRename() {
		return renamed;
	}

	/**
	 * @return the origName
	 */
	public String getOrigName() {
		return origName;
	}

	public String getNodeType() {
		// Computed once and then reused; the name comes from the token at nodeIndex, which for an
		// element is its tag name.
		if(nodeType == null){
			try {
				VTDNav vtdNav = entity.getEntityNav(true);
				recoverNode();
				this.nodeType = vtdNav.toString(this.nodeIndex);
			} catch (NavException e) {
				throw new RuntimeException("获取节点类型异常", e);
			} finally{
				entity.releaseEntityNav();
			}
		}
		return nodeType;
	}

	public boolean isEntityNode() throws NavException {
		// Only the element names are compared, so any element named like the entity's root element
		// counts as the entity node.
		return getNodeType().equals(getEntity().getNodeType());
	}

	/**
	 * 获取节点Id号
	 * 
	 * @return
	 */
	public String getId() {
		try {
			// The acquire and release calls nest here, because getAttributeValue acquires and
			// releases the navigator again.
			entity.acquireEntityNav();
			recoverNode();
			return getAttributeValue("id");
		} catch (Exception e) {
			throw new RuntimeException("获取节点编号错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点名称
	 * 
	 * @return
	 */
	public String getName() {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return getAttributeValue("name");
		} catch (NavException e) {
			throw new RuntimeException("获取节点名称错误", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 设置节点名称
	 * 
	 * @param name
	 * @throws VTDException
	 * @throws IOException
	 */
	public void setName(String name) throws VTDException, IOException {
		// The name is compared first and is then read a second time, before the new value is
		// written.
		if (!getName().equals(name)) {
			// origName is overwritten by every call that changes the name, so it holds the name
			// just before the latest change. A null or blank name removes the attribute through
			// setAttributeValue.
			this.renamed = true;
			this.origName = getName();
		}
		setAttributeValue("name", name);
	}

	public String getCreatedLayer() throws NavException {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return getAttributeValue("createdLayer");
		} finally {
			entity.releaseEntityNav();
		}
	}

	public String getModifiedLayer() {
		try {
			entity.acquireEntityNav();
			recoverNode();
			return getAttributeValue("modifiedLayer");
		} catch (NavException e) {
			// The message embeds dumpFragment, which takes the navigator again inside this call.
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"获取节点修改层错误：%s", dumpFragment()), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取父节点
	 * 
	 * @return
	 * @throws NavException
	 */
	public GOTNode getParent() throws NavException {
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			recoverNode();
			// Returns null when the cursor cannot move up, so the element has no parent.
			if (!VTDUtils.toParent(vtdNav)) {
				return null;
			}
			return new GOTNode(entity, vtdNav.getCurrentIndex());
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * @return
	 * @throws VTDException
	 */
	public GOTNode getPrevSiblingNode() throws VTDException {
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			recoverNode();
			// Only siblings with the same element name count; other elements in between are
			// skipped.
			if (!VTDUtils.toPrevSiblingElement(vtdNav, getNodeType())) {
				return null;
			}
			return new GOTNode(entity, vtdNav.getCurrentIndex());
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * @return
	 * @throws VTDException
	 */
	public GOTNode getNextSiblingNode() throws VTDException {
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			recoverNode();
			// As with the previous sibling, only siblings named like this node are found.
			if (!VTDUtils.toNextSiblingElement(vtdNav, getNodeType())) {
				return null;
			}
			return new GOTNode(entity, vtdNav.getCurrentIndex());
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * @param recursive
	 * @return
	 * @throws VTDException
	 */
	public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
		return collectChildNodes(this, recursive);
	}

	/**
	 * 按广度优先收集子节点（跳过Properties节点）
	 * 
	 * @param node
	 * @param recursive
	 * @return
	 * @throws VTDException
	 */
	private List<GOTNode> collectChildNodes(GOTNode node, boolean recursive)
			throws VTDException {
		List<GOTNode> nodeList = new ArrayList<GOTNode>();
		try {
			node.recoverNode();
			VTDNav vtdNav = node.getEntity().acquireEntityNav();
			// The first child is handled apart from the loop so that a leading Properties element
			// is skipped before the loop starts.
			if (VTDUtils.toFirstChildElement(vtdNav)) {
				if ("Properties".equals(VTDUtils
						.getName(vtdNav))) {
					if (!VTDUtils.toNextSiblingElement(vtdNav)) {
						return nodeList;
					}
				}
				// In a do-while, continue still runs the loop condition, so a Properties sibling
				// is skipped and the cursor moves on.
				do {
					if ("Properties".equals(VTDUtils
							.getName(vtdNav))) {
						continue;
					}
					GOTNode childNode = new GOTNode(getEntity(),
							vtdNav.getCurrentIndex());
					nodeList.add(childNode);
				} while (VTDUtils.toNextSiblingElement(vtdNav));
			}
			// Without recursion the result is only the direct children, in document order.
			if (!recursive) {
				return nodeList;
			}
			int count = nodeList.size();
			// The list grows while it is walked and count is refreshed after each node, so every
			// descendant is queued and visited once. For example, children A, Properties, B with C
			// under A give [A, B, C].
			for (int i = 0; i < count; i++) {
				GOTNode childNode = nodeList.get(i);
				// The shared cursor is moved onto each queued node before its children are read.
				childNode.recoverNode();
				if (VTDUtils.toFirstChildElement(vtdNav)) {
					if ("Properties".equals(VTDUtils
							.getName(vtdNav))) {
						if (!VTDUtils.toNextSiblingElement(vtdNav)) {
							// A node whose only child is Properties adds nothing.
							continue;
						}
					}
					do {
						if ("Properties".equals(VTDUtils
								.getName(vtdNav))) {
							continue;
						}
						childNode = new GOTNode(getEntity(),
								vtdNav.getCurrentIndex());
						nodeList.add(childNode);
					} while (VTDUtils.toNextSiblingElement(vtdNav));
				}
				count = nodeList.size();
			}
		} finally {
			entity.releaseEntityNav();
		}
		return nodeList;
	}

	/**
	 * 判断是否有属性
	 * 
	 * @param attrName
	 *            属性名称
	 * @return
	 * @throws NavException
	 */
	public boolean hasAttribute(String attrName) throws NavException {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			recoverNode();
			// The cursor is on this element, so the check covers only its own attributes.
			return VTDUtils.hasAttribute(vtdNav, attrName);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点属性值
	 * 
	 * @param attrName
	 * @return
	 */
	public String getAttributeValue(String attrName) {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vtdNav, attrName);
		} catch (NavException e) {
			throw new ERPException(String.format("获取【%s】属性值错误", attrName),
					e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 设置节点属性值
	 * 
	 * @param attrName
	 * @param attrValue
	 * @throws VTDException
	 * @throws IOException
	 */
	public void setAttributeValue(String attrName, String attrValue)
			throws VTDException, IOException {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			XMLModifier modifier = entity.getModifier();
			recoverNode();
			synchronized (modifier) {
				// Only non-blank values are escaped. A blank value, including one that is only
				// whitespace, is left as is and later means removal.
				attrValue = StringUtils.isNotBlank(attrValue) ? VTDUtils.escapeChar(attrValue) : attrValue;
				if (VTDUtils.hasAttribute(vtdNav, attrName)) {
					if (StringUtils.isNotBlank(attrValue)) {
						// updateToken replaces just the value token, so the attribute keeps its
						// place in the start tag.
						modifier.updateToken(vtdNav.getAttrVal(attrName),
								attrValue);
					} else {
						// 空值时移除属性节点
						AutoPilot ap = new AutoPilot(vtdNav);
						ap.selectAttr(attrName);
						// iterateAttr gives the index of the attribute name token, which
						// removeAttribute needs. For example, setAttributeValue("name", "") on a
						// named node drops the name attribute.
						int attrNameIndex = ap.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(attrValue)) {
						// A new attribute is added only for a non-blank value. A blank value for
						// an absent attribute does nothing.
						modifier.insertAttribute(String.format(" %s=\"%s\"",
								attrName, attrValue));
					}
				}
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点属性列表
	 * 
	 * @return
	 * @throws PilotException
	 * @throws NavException
	 */
	public Map<String, String> getAttributes() throws PilotException,
			NavException {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributes(vtdNav);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 判断是否有指定属性
	 * 
	 * @param propertyName
	 *            属性名称
	 * @throws VTDException
	 * @return
	 */
	public boolean hasProperty(String propertyName) throws VTDException {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			recoverNode();
			// The XPath is relative to this element, so only its own Properties block is searched.
			return VTDUtils
					.toXPathElement(vtdNav, String.format(
							"Properties/Property/Name[text()='%s']", propertyName));
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取所有属性列表
	 * 
	 * @return
	 * @throws VTDException
	 */
	public List<NodeProperty> getPropertys() throws VTDException {
		List<NodeProperty> propertys = new ArrayList<NodeProperty>();
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			recoverNode();
			// The cursor lands on the first matching Property. After that, every following sibling
			// element is taken without a name check.
			if (VTDUtils.toXPathElement(vtdNav,
					"Properties/Property")) {
				do {
					NodeProperty property = new NodeProperty(this,
							vtdNav.getCurrentIndex());
					propertys.add(property);
				} while (VTDUtils.toNextSiblingElement(vtdNav));
			}
			return propertys;
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点指定属性
	 * 
	 * @param propertyName
	 *            属性名称
	 * @return
	 */
	public NodeProperty getProperty(String propertyName) {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			NodeProperty property = null;
			recoverNode();
			if (VTDUtils.toXPathElement(vtdNav, String.format(
					"Properties/Property/Name[text()='%s']/..", propertyName))) {
				property = new NodeProperty(this, vtdNav.getCurrentIndex());
			}
			return property;
		} catch (VTDException e) {
			throw new ERPException(String.format("获取%s属性错误", propertyName), e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取一个节点
	 * 
	 * @param xpath
	 * @return
	 * @throws VTDException
	 */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		try {
			entity.acquireEntityNav();
			List<GOTNode> nodes = selectNodes(xpath);
			// More than one match is an error, and no match returns null.
			if (nodes.size() > 1) {
				throw new ERPException(String.format(
						"xpath表达式【%s】选择的节点不唯一", xpath));
			}
			return nodes.isEmpty() ? null : nodes.get(0);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 根据XPATH表达式，选择节点
	 * 
	 * @param xpath
	 * @return
	 */
	public List<GOTNode> selectNodes(String xpath) {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			List<GOTNode> nodes = new ArrayList<GOTNode>();
			int i = -1;
			// Placing the cursor on this element first makes relative XPath expressions start from
			// this node.
			recoverNode();
			AutoPilot ap = new AutoPilot(vtdNav);
			ap.selectXPath(xpath);
			while ((i = ap.evalXPath()) != -1) {
				nodes.add(new GOTNode(entity, i));
			}
			// resetXPath clears the evaluation state so that this AutoPilot leaves nothing
			// half-done on the shared navigator.
			ap.resetXPath();
			return nodes;
		} catch (VTDException e) {
			throw new ERPException("选择节点错误：" + xpath, e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 根据XPATH表达式，选择属性节点
	 * 
	 * @param xpath
	 * @return
	 * @throws VTDException
	 */
	public List<NodeProperty> selectPropertys(String xpath) throws VTDException {
		List<NodeProperty> propertys = new ArrayList<NodeProperty>();
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			int i = -1;
			recoverNode();
			AutoPilot ap = new AutoPilot(vtdNav);
			ap.selectXPath(xpath);
			while ((i = ap.evalXPath()) != -1) {
				// Each match must be an element named Property; anything else fails the whole
				// call.
				if (!"Property"
						.equals(vtdNav.toString(i))) {
					throw new IllegalArgumentException(String.format(
							"xpath错误，选择节点非Property节点：%s", xpath));
				}
				// Property -> Properties -> 所属节点
				if (vtdNav.toElement(VTDNav.PARENT)
						&& vtdNav.toElement(VTDNav.PARENT)) {
					// After climbing two levels the cursor sits on the element that owns the
					// Properties block, and that element becomes the property's node.
					GOTNode node = new GOTNode(entity, vtdNav.getCurrentIndex());
					propertys.add(new NodeProperty(node, i));
					// The cursor goes back onto the match so that the next evalXPath continues
					// from where the parent lookup moved it.
					vtdNav.recoverNode(i);
				} else {
					throw new ERPException("Property结构错误！");
				}
			}
			ap.resetXPath();
			return propertys;
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 在当前元素节点后插入节点
	 * 
	 * @param element
	 *            插入内容
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertAfterElement(String element) throws VTDException,
			IOException {
		try {
			getEntity().acquireEntityNav();
			XMLModifier modifier = getEntity().getModifier();
			synchronized (modifier) {
				recoverNode();
				// The modifier works from the cursor position, so recoverNode must run inside the
				// lock and just before the insert.
				modifier.insertAfterElement(element
						.getBytes("UTF-8"));
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 在当前元素节点前插入节点
	 * 
	 * @param element
	 *            插入内容
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertBeforeElement(String element) throws VTDException,
			IOException {
		try {
			getEntity().acquireEntityNav();
			XMLModifier modifier = getEntity().getModifier();
			synchronized (modifier) {
				recoverNode();
				modifier.insertBeforeElement(element
						.getBytes("UTF-8"));
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 在当前元素节点开始标签后插入子节点，存在Properties节点时插入其后
	 * 
	 * @param element
	 *            插入内容
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertAfterHead(String element) throws VTDException,
			IOException {
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			XMLModifier modifier = getEntity().getModifier();
			synchronized (modifier) {
				recoverNode();
				// When this element has a Properties child, the new content goes right after that
				// block. Otherwise it goes right after the start tag, so Properties stays ahead of
				// other children.
				if (VTDUtils.toFirstChildElement(vtdNav,
						"Properties")) {
					modifier.insertAfterElement(element
							.getBytes("UTF-8"));
				} else {
					modifier.insertAfterHead(element
							.getBytes("UTF-8"));
				}
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 在当前元素节点结束标签前插入子节点
	 * 
	 * @param element
	 *            插入内容
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertBeforeTail(String element) throws VTDException,
			IOException {
		try {
			getEntity().acquireEntityNav();
			XMLModifier modifier = getEntity().getModifier();
			synchronized (modifier) {
				recoverNode();
				modifier.insertBeforeTail(element
						.getBytes("UTF-8"));
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 删除本节点
	 * 
	 * @throws NavException
	 * @throws ModifyException
	 */
	public void remove() throws NavException, ModifyException {
		// The entity node is never removed. The call just returns without doing anything.
		if (isEntityNode()) {
			return;
		}
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			XMLModifier modifier = getEntity().getModifier();
			synchronized (modifier) {
				recoverNode();
				// getElementFragment gives the offset and length of the whole element, tags
				// included, and remove deletes that span.
				modifier.remove(vtdNav.getElementFragment());
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取节点的完整XPath标识
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getEntityXPath() throws NavException {
		if (isEntityNode()) {
			// The entity node is addressed as ".". Any other node gets an absolute path from the
			// document root.
			return ".";
		}
		try {
			VTDNav vtdNav = getEntity().acquireEntityNav();
			recoverNode();
			return buildEntityXPath(vtdNav);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 递归组装
	 * 
	 * @param vtdNav
	 * @return
	 * @throws NavException
	 */
	private synchronized String buildEntityXPath(VTDNav vtdNav)
			throws NavException {
		StringBuffer pathBuf = new StringBuffer();
		// The id and name are read before toParent, because moving up changes what the shared
		// cursor points at.
		String elementName = VTDUtils.getName(vtdNav);
		String id = VTDUtils.getAttributeValue(vtdNav,
				"id");
		String name = VTDUtils.getAttributeValue(vtdNav,
				"name");
		// The recursion reaches the root first, so segments are appended from the root down. For
		// example, a Field with id f1 under a Fields element under Entity name Order gives
		// /Entity[@name='Order']/Fields/Field[@id='f1'].
		if (VTDUtils.toParent(vtdNav)) {
			pathBuf.append(buildEntityXPath(vtdNav));
		}
		pathBuf.append("/").append(elementName);
		// A non-blank id is used as the predicate over name. An element with neither gets no
		// predicate.
		if (StringUtils.isNotBlank(id)) {
			pathBuf.append("[@id='").append(id).append("']");
		} else if (StringUtils.isNotBlank(name)) {
			pathBuf.append("[@name='").append(name).append("']");
		}
		return pathBuf.toString();
	}

	/**
	 * 获取VDT结构定义XML标识
	 * 
	 * @return
	 */
	public String asXML() {
		try {
			VTDNav vtdNav = entity.acquireEntityNav();
			try {
				recoverNode();
				return VTDUtils.asXML(vtdNav);
			} catch (Exception e) {
				throw new RuntimeException("GOTNode转换为XML文本失败", e);
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 获取XML结构
	 * 
	 * @return
	 */
	public String dumpFragment() {
		VTDNav vtdNav;
		try {
			vtdNav = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.dumpFragment(vtdNav);
		} catch (IOException | NavException e) {
			// The original exception is not attached to the ERPException thrown here.
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * @return
	 * @throws VTDException
	 * @throws IOException
	 */
	public synchronized String getNodeContent() throws VTDException,
			IOException {
		// The result is rebuilt from attributes and properties rather than copied. Child elements
		// other than Properties are left out.
		recoverNode();
		String nodeType = getNodeType();
		StringBuilder nodeBuilder = new StringBuilder();
		nodeBuilder.append(String.format("<%s", nodeType));
		StringBuilder attrBuilder = new StringBuilder();
		for (Entry<String, String> entry : getAttributes().entrySet()) {
			attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(),
					entry.getValue()));
		}
		nodeBuilder.append(attrBuilder).append(">");
		StringBuilder propertiesBuilder = new StringBuilder();
		List<NodeProperty> propertys = getPropertys();
		if (propertys.size() > 0) {
			propertiesBuilder.append("<Properties>");
			for (NodeProperty property : propertys) {
				propertiesBuilder.append("<Property ");
				for (Entry<String, String> entry : property.getAttributes()
						.entrySet()) {
					propertiesBuilder.append(String.format(" %s=\"%s\"",
							entry.getKey(), entry.getValue()));
				}
				propertiesBuilder.append(">");
				propertiesBuilder.append(String.format("<Name>%s</Name>",
						VTDUtils.escapeChar(property.getName())));
				// A null value becomes an empty Value element, while a non-null value is escaped.
				if (property.getValue() != null) {
					propertiesBuilder.append(String.format("<Value>%s</Value>",
							VTDUtils.escapeChar(property.getValue())));
				} else {
					propertiesBuilder
							.append("<Value />");
				}
				propertiesBuilder.append("</Property>");
			}
			propertiesBuilder.append("</Properties>");
		}
		nodeBuilder.append(propertiesBuilder);
		nodeBuilder.append(String.format("</%s>", nodeType));
		return nodeBuilder.toString();
	}

	/**
	 * 重新定位当前节点
	 * 
	 * @throws NavException
	 */
	protected void recoverNode() throws NavException {
		// The navigator is taken without acquiring it, so callers are expected to hold it already.
		// Only the cursor moves; the document is unchanged.
		VTDNav vtdNav = entity.getEntityNav(false);
		vtdNav.recoverNode(nodeIndex);
	}

	@Override
	public String toString() {
		// Printing a node reads the XML through the navigator and can throw ERPException.
		return dumpFragment();
	}

}
