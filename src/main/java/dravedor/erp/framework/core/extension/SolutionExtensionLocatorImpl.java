package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案扩展定位器的实现：扩展位于框架容器的WEB-INF/extensions目录下，扩展包为&lt;方案名&gt;.app.ext，扩展目录为&lt;方案名&gt;
 */
public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {
	@Override
	public File getSolutionExtensionsRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/extensions");
	}

	@Override
	public File getSolutionExtensionFile(String solutionName) {
		File solutionExtensionPackage = new File(getSolutionExtensionsRoot(), solutionName + ".app.ext");
		if (solutionExtensionPackage.isFile()) {
			return solutionExtensionPackage;
		}
		return new File(getSolutionExtensionsRoot(), solutionName);
	}

	@Override
	public File getSolutionExtensionClassesDir(String solutionName) {
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		return new File(solutionExtensionDefinition.getExtensionBinaryDir(), "classes");
	}
}
