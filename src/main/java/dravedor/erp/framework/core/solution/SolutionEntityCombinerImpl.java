/*
 * Merges a plugin-layer copy of a model entity into the matching solution-layer entity, both held
 * as dom4j element trees. combineEntity checks that the two share an id and dispatches on the
 * element name to a sync routine for tables, forms, menu items or menus. It then marks the
 * solution entity as modified in the plg layer. The sync routines copy child elements that the
 * plugin layer both created and last modified, placing each copy next to a neighbour it already
 * had in the plugin list via findInsertIndex; for forms and menus they also carry over the Visible
 * property of matching nodes. All changes are made in place on the solution tree, and the plugin
 * tree is only read.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_MenuItemSource;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 实体合并器实现
 */
public class SolutionEntityCombinerImpl implements SolutionEntityCombiner {
	
	/**
	 * Used only to warn when a plugin-modified data source has no counterpart in the solution
	 * form.
	 */
	private static Logger log = Logger.getLogger(SolutionEntityCombinerImpl.class);

	@Override
	public void combineEntity(Element solutionEntity, Element pluginEntity) {
		// A null on either side, or differing ids, leaves the solution entity untouched and
		// unmarked.
		if (solutionEntity == null || pluginEntity == null) {
			return;
		}
		if (!solutionEntity.attributeValue("id").equals(pluginEntity.attributeValue("id"))) {
			return;
		}
		
		// The element name must be the name of an EntityType constant, or Enum.valueOf throws
		// IllegalArgumentException; types other than the four handled here only receive the
		// modifiedLayer mark below.
		EntityType entityType = EntityType.valueOf(solutionEntity.getName());
		if (entityType == EntityType.Table) {
			syncTableEntity(solutionEntity, pluginEntity);
		} else if (entityType == EntityType.Form) {
			syncFormEntity(solutionEntity, pluginEntity);
		} else if (entityType == EntityType.MenuItem) {
			syncMenuItemEntity(solutionEntity, pluginEntity);
		} else if (entityType == EntityType.Menu) {
			syncMenuEntity(solutionEntity, pluginEntity);
		}
		// Set after any sync, so the entity is marked plg even when no child changed.
		solutionEntity.addAttribute("modifiedLayer", "plg");
	}

	/**
	 * Copies TableFields, TableIndexes and TableFieldGroups children that are new in the plugin
	 * layer into the same containers of the solution table. The plugin lists are captured once,
	 * but the solution tree grows as copies are added, so a later new element can use an earlier
	 * inserted copy (same id) as its neighbour, which keeps runs of new children in plugin order.
	 */
	private void syncTableEntity(Element solutionEntity, Element solutionPluginEntity) {
		//处理TableField
		String tableFieldXPath = "./TableFields/TableField";
		List tableFieldElementList = solutionPluginEntity.selectNodes(tableFieldXPath);
		for (int i = 0; i < tableFieldElementList.size(); i++) {
			Element tableFieldElement = (Element)tableFieldElementList.get(i);
			// createdLayer and modifiedLayer both plg marks an element introduced by the plugin;
			// fields that exist in lower layers are not copied here.
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldElement)) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldElement))
					) {
				int index = findInsertIndex(solutionEntity, tableFieldElementList, tableFieldXPath, i);
				// With no known neighbour, a new field goes just before CreatedDate, or failing
				// that before RecVersion, and is appended only if neither exists. Example:
				// solution fields [Id, Name, CreatedDate, RecVersion] with no known neighbour give
				// index 2.
				if(index == -1) {
					Element createdDateTableFieldElement = (Element)solutionEntity.selectSingleNode(String.format("%s[@name='%s']", tableFieldXPath, "CreatedDate"));
					index = solutionEntity.selectNodes(tableFieldXPath).indexOf(createdDateTableFieldElement);
					if(index == -1) {
						Element recVersionTableFieldElement = (Element)solutionEntity.selectSingleNode(String.format("%s[@name='%s']", tableFieldXPath, "RecVersion"));
						index = solutionEntity.selectNodes(tableFieldXPath).indexOf(recVersionTableFieldElement);
					}
				}
				
				// The solution table must already contain a TableFields element, otherwise
				// element() returns null before the insert.
				List tableFieldElements = solutionEntity.element("TableFields").elements();
				if (index == -1) {
					tableFieldElements.add(tableFieldElement.createCopy());
				} else {
					tableFieldElements.add(index, tableFieldElement.createCopy());
				}
			}
		}
		//处理TableIndex
		String tableIndexXPath = "./TableIndexes/TableIndex";
		List tableIndexElementList = solutionPluginEntity.selectNodes(tableIndexXPath);
		for (int i = 0; i < tableIndexElementList.size(); i++) {
			Element tableIndexElement = (Element)tableIndexElementList.get(i);
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer(tableIndexElement)) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement))) {
				int index = findInsertIndex(solutionEntity, tableIndexElementList, tableIndexXPath, i);
				
				// Indexes have no CreatedDate-style fallback; without a known neighbour the copy
				// is appended, and TableIndexes must exist in the solution table.
				List tableIndexElements = solutionEntity.element("TableIndexes").elements();
				if (index == -1) {
					tableIndexElements.add(tableIndexElement.createCopy());
				} else {
					tableIndexElements.add(index, tableIndexElement.createCopy());
				}
			}
		}
		//处理TableFieldGroup
		String tableFieldGroupXPath = "./TableFieldGroups/TableFieldGroup";
		List tableFieldGroupElementList = solutionPluginEntity.selectNodes(tableFieldGroupXPath);
		for (int i = 0; i < tableFieldGroupElementList.size(); i++) {
			Element tableFieldGroupElement = (Element)tableFieldGroupElementList.get(i);
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldGroupElement)) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldGroupElement))) {
				int index = findInsertIndex(solutionEntity, tableFieldGroupElementList, tableFieldGroupXPath, i);
				
				// Same placement as indexes; the solution table must contain a TableFieldGroups
				// element.
				List tableFieldGroupElements = solutionEntity.element("TableFieldGroups").elements();
				if (index == -1) {
					tableFieldGroupElements.add(tableFieldGroupElement.createCopy());
				} else {
					tableFieldGroupElements.add(index, tableFieldGroupElement.createCopy());
				}
			}
		}
	}

	/**
	 * Merges a plugin-modified form in stages: new data sources are copied whole, data sources
	 * created in app but modified in plg receive their new fields, field groups and relation
	 * items, and then form items are inserted and their Visible values aligned.
	 */
	private void syncFormEntity(Element solutionEntity, Element solutionPluginEntity) {
		//处理FormDataSource自身属性
		String formDataSourceXPath = "./FormDataSources/FormDataSource";
		List solutionPluginDataSourceList = solutionPluginEntity.selectNodes(formDataSourceXPath);
		for(int i=0; i<solutionPluginDataSourceList.size(); i++) {
			Element solutionPluginDataSourceElement = (Element)solutionPluginDataSourceList.get(i);
			//条件：只同步新增的，且createdLayer=modifiedLayer=plg的元素
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDataSourceElement)) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDataSourceElement))
					) {
				// Copied data sources bring their whole subtree, since createCopy copies the
				// element deeply.
				int index = findInsertIndex(solutionEntity, solutionPluginDataSourceList, formDataSourceXPath, i);
				
				List formDataSourceElementList = solutionEntity.element("FormDataSources").elements();
				if (index == -1) {
					formDataSourceElementList.add(solutionPluginDataSourceElement.createCopy());
				} else {
					formDataSourceElementList.add(index, solutionPluginDataSourceElement.createCopy());
				}
				
				//这里应该同步下级节点吗？如果同步下级节点的话，节点的引用属性值如果出现前后截面不一时应该如何处理？
			}
		}
		// This stage reads only data sources created in app and modified in plg; those created in
		// plg were fully copied above.
		solutionPluginDataSourceList = solutionPluginEntity.selectNodes(String.format("./FormDataSources/FormDataSource[@createdLayer='%s' and @modifiedLayer='%s']", "app", "plg"));
		for(Element solutionPluginDataSourceElement : (List<Element>)solutionPluginDataSourceList) {
			Element solutionDataSourceElement = (Element)solutionEntity.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", solutionPluginDataSourceElement.attributeValue("id")));
			// A missing counterpart is logged and skipped, never created.
			if (solutionDataSourceElement == null) {
				log.warn(String.format("Form【%s %s】DataSource【%s %s】存在修改，方案层对应FormDataSource不存在", solutionEntity.attributeValue("id"), solutionEntity.attributeValue("name"), solutionPluginDataSourceElement.attributeValue("id"), solutionPluginDataSourceElement.attributeValue("name")));
				continue;
			}
	
			// Marked as soon as a counterpart exists, even if none of its children turn out to be
			// new.
			solutionDataSourceElement.addAttribute("modifiedLayer", "plg");
			//处理FormDataSourceField
			String formDataSourceFieldXPath = "./FormDataSourceFields/FormDataSourceField";
			List solutionPluginDSFieldList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldXPath);
			for (int i=0; i<solutionPluginDSFieldList.size(); i++) {
				Element solutionPluginDSFieldElement = (Element)solutionPluginDSFieldList.get(i);
				if ("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement)) &&
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement))
						) {
					// Placement is resolved inside the matching solution data source, not across
					// the whole form.
					int index = findInsertIndex(solutionDataSourceElement, solutionPluginDSFieldList, formDataSourceFieldXPath, i);
					
					Element solutionDSFieldsElment = solutionDataSourceElement.element("FormDataSourceFields");
					// The container is marked only when a new field is actually inserted.
					solutionDSFieldsElment.addAttribute("modifiedLayer", "plg");
					if (index == -1) {
						solutionDSFieldsElment.elements().add(solutionPluginDSFieldElement.createCopy());
					} else {
						solutionDSFieldsElment.elements().add(index, solutionPluginDSFieldElement.createCopy());
					}
				} else if ("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement)) &&
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement))
						) {
					//处理已存在的
					//这里需要处理修改吗？
				}
			}
			
			//处理FormDataSourceFieldGroup
			String formDataSourceFieldGroupXPath = "./FormDataSourceFieldGroups/FormDataSourceFieldGroup";
			List solutionPluginDSFieldGroupElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldGroupXPath);
			for (int i=0; i<solutionPluginDSFieldGroupElementList.size(); i++) {
				Element solutionPluginDSFieldGroupElement = (Element)solutionPluginDSFieldGroupElementList.get(i);
				if ("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldGroupElement)) &&
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldGroupElement))
						) {
					int index = findInsertIndex(solutionDataSourceElement, solutionPluginDSFieldGroupElementList, formDataSourceFieldGroupXPath, i);
					
					Element solutionDSFieldGroupsElement = solutionDataSourceElement.element("FormDataSourceFieldGroups");
					solutionDSFieldGroupsElement.addAttribute("modifiedLayer", "plg");
					if (index == -1) {
						solutionDSFieldGroupsElement.elements().add(solutionPluginDSFieldGroupElement.createCopy());
					} else {
						solutionDSFieldGroupsElement.elements().add(index, solutionPluginDSFieldGroupElement.createCopy());
					}
				}
			}
			
			//处理FormDataSourceRelationItem
			String formDataSourceRelationItemXPath = "./FormDataSourceRelation/FormDataSourceRelationItem";
			List solutionPluginDSRIElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceRelationItemXPath);
			for (int i=0; i<solutionPluginDSRIElementList.size(); i++) {
				Element solutionPluginDSRIElement = (Element)solutionPluginDSRIElementList.get(i);
				if ("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSRIElement)) &&
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSRIElement))
						) {
					Element solutionDSRElement = solutionDataSourceElement.element("FormDataSourceRelation");
					solutionDSRElement.addAttribute("modifiedLayer", "plg");
					
					// The lookup is relative to the FormDataSourceRelation element, so the XPath
					// is one level shorter than the one used to list the items.
					int index = findInsertIndex(solutionDSRElement, solutionPluginDSRIElementList, "./FormDataSourceRelationItem", i);
					if (index == -1) {
						solutionDSRElement.elements().add(solutionPluginDSRIElement.createCopy());
					} else {
						solutionDSRElement.elements().add(index, solutionPluginDSRIElement.createCopy());
					}
				}
			}
		}
		
		//处理FormItem自身属性
		List<Element> formItemElementList = solutionPluginEntity.selectNodes("./FormDesign//FormItem");
		//处理父节点是“FormDesign”或者父节点createdLayer不是plg的FormItem
		//将父节点createdLayer是plg的FormItem留在后续处理
		formItemElementList.stream().filter(solutionPluginFormItemElement -> {
			// Only top-most new items pass: one whose parent is also plg-created already travels
			// inside its parent's deep copy, so inserting it again would duplicate it. Example: a
			// new panel P holding a new button B lets P through and skips B, which arrives with P.
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer((solutionPluginFormItemElement))) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer((solutionPluginFormItemElement)))
					) {
				Element parentFormItem = solutionPluginFormItemElement.getParent();
				if ("FormDesign".equals(parentFormItem.getName())) {
					return true;
				} else {
					return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentFormItem));//只处理父节点不是本层创建的控件
				}
			}
			return false;
		})
		.forEach(solutionPluginFormItemElement -> {
			Element solutionPluginParentFormItem = solutionPluginFormItemElement.getParent();
			Element solutionParentFormItem;
			// A FormDesign parent maps to the solution's own FormDesign element; other parents are
			// found by id anywhere under FormDesign, and an unmatched parent drops the item
			// without a log.
			if ("FormDesign".equals(solutionPluginParentFormItem.getName())) {
				solutionParentFormItem = solutionEntity.element("FormDesign");
			} else {
				solutionParentFormItem = (Element)solutionEntity.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", solutionPluginParentFormItem.attributeValue("id")));
			}
			if (solutionParentFormItem != null) {		
				solutionParentFormItem.addAttribute("modifiedLayer", "plg");
				List solutionSiblingFormItemList = solutionPluginParentFormItem.elements("FormItem");
				
				// Siblings are the plugin parent's direct FormItem children, and the item's own
				// position among them is where the neighbour search starts.
				int index = findInsertIndex(solutionParentFormItem, solutionSiblingFormItemList, "./FormItem", solutionSiblingFormItemList.indexOf(solutionPluginFormItemElement));
				if (index == -1) {
					solutionParentFormItem.elements().add(solutionPluginFormItemElement.createCopy());
				} else {
					solutionParentFormItem.elements().add(index+1, solutionPluginFormItemElement.createCopy());
				}
			}
		});
		// Built after the insertions so the new copies are found too; an id occurring twice among
		// solution FormItems makes Collectors.toMap throw IllegalStateException.
		Map<String, Element> solutionFormItems = (Map<String, Element>) solutionEntity.selectNodes("./FormDesign//FormItem")
				.stream()
				.collect(Collectors.toMap(element -> ((Element)element).attributeValue("id"), element -> (Element)element));
		AtomicLong updatedCount = new AtomicLong(0);
		// Both branches return true, so every plugin FormItem with an id match in the solution is
		// compared.
		formItemElementList.stream().filter(solutionPluginFormItemElement -> {
			//不区分新增还是修改，直接一道处理
			if ("app".equals(GOTDom4jUtils.getCreatedLayer((solutionPluginFormItemElement))) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer((solutionPluginFormItemElement)))
					) {
				return true;
			}
			return true;
		})
		.forEach(solutionPluginFormItemElement -> {
			Element solutionFormItemElement = solutionFormItems.get(solutionPluginFormItemElement.attributeValue("id"));
			if (solutionFormItemElement != null) {
				//同步控件Visible属性值
				String solutionFormItemVisible = GOTDom4jUtils.getPropertyValue(solutionFormItemElement, "Visible");
				String solutionPluginFormItemVisible = GOTDom4jUtils.getPropertyValue(solutionPluginFormItemElement, "Visible");
				// Runs when exactly one value is null or both differ. A null plugin value parses
				// as false, so a solution value of true becomes false; nothing is written if the
				// solution item has no Visible property element.
				if ((solutionFormItemVisible == null && solutionPluginFormItemVisible != null)
					|| (solutionFormItemVisible != null && solutionPluginFormItemVisible == null)
					|| ((solutionFormItemVisible != null && solutionPluginFormItemVisible != null) && !solutionFormItemVisible.equals(solutionPluginFormItemVisible))) {
					boolean visible = Boolean.parseBoolean(solutionPluginFormItemVisible);
					Element solutionVisibleProperty = GOTDom4jUtils.getProperty(solutionFormItemElement, "Visible");
					if (solutionVisibleProperty != null) {
						solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
						// Only items whose Visible was rewritten are marked.
						markModifiedLayer(solutionFormItemElement);
					}
				}
			}
		});
	}

	/**
	 * Acts only when both the solution and the plugin menu item have Form as SourceType; a
	 * differing Source reference id is then replaced by the plugin's, together with the Value
	 * text.
	 */
	private void syncMenuItemEntity(Element solutionEntity, Element solutionPluginEntity) {
		if (!GOT_Property_MenuItemSource.Form.name().equals(GOTDom4jUtils.getPropertyValue(solutionEntity, "SourceType"))) {
			return;
		}
		//同步Form菜单项内的表单引用
		if (GOT_Property_MenuItemSource.Form.name().equals(GOTDom4jUtils.getPropertyValue(solutionPluginEntity, "SourceType"))) {
			//表单引用不一致时以插件层为准
			if (!GOTDom4jUtils.getPropertyRefEntityId(solutionEntity, "Source").equals(GOTDom4jUtils.getPropertyRefEntityId(solutionPluginEntity, "Source"))) {
				Element sourceSolutionProperty = GOTDom4jUtils.getProperty(solutionEntity, "Source");
				sourceSolutionProperty.addAttribute("refentityid", GOTDom4jUtils.getPropertyRefEntityId(solutionPluginEntity, "Source"));
				sourceSolutionProperty.element("Value").setText(GOTDom4jUtils.getPropertyValue(solutionPluginEntity, "Source"));
			}
		}
	}

	/**
	 * Same two-pass scheme as form items, over MenuSub and MenuRefMenuItem nodes at any depth:
	 * top-most new nodes are copied under their matching solution parent, then every node found in
	 * the solution is marked and its Visible value aligned.
	 */
	private void syncMenuEntity(Element solutionEntity, Element solutionPluginEntity) {
		//处理MenuSub、MenuRefMenuItem自身属性
		List<Element> solutionPluginMenuNodeElementList = solutionPluginEntity.selectNodes(".//MenuSub | .//MenuRefMenuItem");
		//处理父节点是“Menu”或者父节点createdLayer不是plg的MenuSub、MenuRefMenuItem
		//将父节点createdLayer是plg的MenuSub、MenuRefMenuItem留在后续处理
		solutionPluginMenuNodeElementList.stream().filter(solutionPluginMenuNodeElement -> {
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer((solutionPluginMenuNodeElement))) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer((solutionPluginMenuNodeElement)))
					) {
				Element parentMenuNode = solutionPluginMenuNodeElement.getParent();
				if ("Menu".equals(parentMenuNode.getName())) {
					return true;
				} else {
					return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentMenuNode));//只处理父节点不是本层创建的节点
				}
			}
			return false;
		})
		.forEach(solutionPluginMenuNodeElement -> {
			Element solutionPluginParentMenuNode = solutionPluginMenuNodeElement.getParent();
			Element solutionParentMenuNode;
			if ("Menu".equals(solutionPluginParentMenuNode.getName())) {
				solutionParentMenuNode = solutionEntity;
			} else {
				// The lookup matches both element name and id, because MenuSub and MenuRefMenuItem
				// nodes share the tree; a Menu parent maps to the solution entity itself.
				solutionParentMenuNode = (Element)solutionEntity.selectSingleNode(String.format(".//%s[@id='%s']", solutionPluginParentMenuNode.getName(), solutionPluginParentMenuNode.attributeValue("id")));
			}
			if (solutionParentMenuNode != null) {
				solutionParentMenuNode.addAttribute("modifiedLayer", "plg");
				List solutionSiblingMenuNodeList = solutionPluginParentMenuNode.elements();
				
				int index = findInsertIndex(solutionParentMenuNode, solutionSiblingMenuNodeList, "./*", solutionSiblingMenuNodeList.indexOf(solutionPluginMenuNodeElement));
				if (index == -1) {
					solutionParentMenuNode.elements().add(solutionPluginMenuNodeElement.createCopy());
				} else {
					// Placement goes through insertChildAt, which rebuilds the parent's element
					// order around the copy.
					insertChildAt(index, solutionPluginMenuNodeElement.createCopy(), solutionParentMenuNode);
				}
			}
		});
		
		solutionPluginMenuNodeElementList.stream().filter(solutionPluginMenuNodeElement -> {
			if ("app".equals(GOTDom4jUtils.getCreatedLayer((solutionPluginMenuNodeElement))) &&
					"plg".equals(GOTDom4jUtils.getModifiedLayer((solutionPluginMenuNodeElement)))
					) {
				return true;
			}
			return true;
		})
		.forEach(solutionPluginMenuNodeElement -> {
			// Unlike form items, matched menu nodes are marked even when Visible is unchanged.
			Element solutionMenuNodeElement = (Element)solutionEntity.selectSingleNode(String.format(".//%s[@id='%s']", solutionPluginMenuNodeElement.getName(), solutionPluginMenuNodeElement.attributeValue("id")));
			if (solutionMenuNodeElement != null) {
				markModifiedLayer(solutionMenuNodeElement);
				//同步菜单项Visible属性值
				String solutionMenuNodeVisible = GOTDom4jUtils.getPropertyValue(solutionMenuNodeElement, "Visible");
				String solutionPluginMenuNodeVisible = GOTDom4jUtils.getPropertyValue(solutionPluginMenuNodeElement, "Visible");
				if ((solutionMenuNodeVisible == null && solutionPluginMenuNodeVisible != null)
					|| (solutionMenuNodeVisible != null && solutionPluginMenuNodeVisible == null)
					|| ((solutionMenuNodeVisible != null && solutionPluginMenuNodeVisible != null) && !solutionMenuNodeVisible.equals(solutionPluginMenuNodeVisible))) {
					boolean visible = Boolean.parseBoolean(solutionPluginMenuNodeVisible);
					Element solutionVisibleProperty = GOTDom4jUtils.getProperty(solutionMenuNodeElement, "Visible");
					if (solutionVisibleProperty != null) {
						solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
					}
				}
			}
		});
	}

	/**
	 * 根据插件层同级元素位置，查找将要插入的元素的下标
	 * 1.如果插件位置它之前有节点且存在于同步目标实体中，则插入到该节点后面；
	 * 2.如果上一条未找到，继续向后取节点，找到后直接返回搜索到的下标；
	 * @param solutionElement 同步目标实体
	 * @param solutionPluginElementList 同级元素集合
	 * @param elementXPath 要插入的元素xPath
	 * @param elementIndex 要插入的元素在插件层同级集合中下标
	 * @return 插入位置下标，未找到时为-1
	 */
	private int findInsertIndex(Element solutionElement, List<Element> solutionPluginElementList, String elementXPath, int elementIndex) {
		int index = -1;
		// Earlier plugin siblings are tried nearest first, stopping at the first one present in
		// the solution.
		for(int i = elementIndex; i > 0; i--) {
			Element prevElement = (Element)solutionElement.selectSingleNode(String.format("%s[@id='%s']", elementXPath, solutionPluginElementList.get(i-1).attributeValue("id")));
			if (prevElement != null) {
				index = solutionElement.selectNodes(elementXPath).indexOf(prevElement);
				if (index != -1) {
					index ++;
					break;
				}
			}
		}
		if (index == -1) {
			// Runs only when no earlier sibling matched, and returns the neighbour's own position
			// so the new element lands before it.
			for(int i = elementIndex; i < solutionPluginElementList.size()-1; i++) {
				Element nextElement = (Element)solutionElement.selectSingleNode(String.format("%s[@id='%s']", elementXPath, solutionPluginElementList.get(i+1).attributeValue("id")));
				if (nextElement != null) {
					index = solutionElement.selectNodes(elementXPath).indexOf(nextElement);
					if (index != -1) {
						break;
					}
				}
			}
		}
		return index;
	}

	/**
	 * 标记修改层
	 * @param element 要标记的元素
	 */
	private void markModifiedLayer(Element element) {
		element.addAttribute("modifiedLayer", "plg");
	}
	
	/**
	 * 为父节点添加子节点并指定插入位置
	 * @param index 添加位置下标
	 * @param childElement 要添加的节点
	 * @param parentElement 要添加节点的父节点
	 */
	private void insertChildAt(int index, Element childElement, Element parentElement) {
		// 获取所有子节点并移除
		List<Node> elements = new ArrayList<>(parentElement.elements());
		// Only element children are detached and re-added; text and other non-element nodes stay,
		// so the rebuilt elements follow them. The index counts elements only and must lie between
		// 0 and the element count, or add throws IndexOutOfBoundsException.
		elements.forEach(Node::detach);
		elements.add(index, childElement);	
		elements.forEach(parentElement::add);
    }
}
