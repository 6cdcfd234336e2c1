package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案定位器的实现：方案位于框架容器的WEB-INF/solutions目录下，方案包为&lt;name&gt;.app，方案目录为&lt;name&gt;
 */
public class SolutionLocatorImpl implements SolutionLocator {
	@Override
	public File getSolutionsRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/solutions");
	}

	@Override
	public File getSolutionFile(String solutionName) {
		File solutionPackage = new File(getSolutionsRoot(), solutionName + ".app");
		if (solutionPackage.isFile()) {
			return solutionPackage;
		}
		return new File(getSolutionsRoot(), solutionName);
	}

	@Override
	public File getSolutionClassesDir(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		return new File(solutionDefinition.getSolutionBinaryDir(), "classes");
	}
}
