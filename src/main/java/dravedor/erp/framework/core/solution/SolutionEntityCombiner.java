package dravedor.erp.framework.core.solution;

import org.dom4j.Element;

/**
 * 方案实体与插件增量实体的合并器
 */
public interface SolutionEntityCombiner {
	void combineEntity(Element solutionEntity, Element pluginEntity);
}
