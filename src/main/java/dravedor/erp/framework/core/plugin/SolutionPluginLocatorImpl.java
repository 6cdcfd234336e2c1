package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;


/**
 * 方案插件定位器的实现：插件位于框架容器的WEB-INF/plugins/&lt;方案名&gt;目录下，插件包为&lt;插件名&gt;.plugin，插件目录为&lt;插件名&gt;，
 * 同名的插件包优先于插件目录
 */
public class SolutionPluginLocatorImpl implements SolutionPluginLocator {
	@Override
	public File getSolutionPluginsRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/plugins");
	}

	@Override
	public Collection<File> getSolutionPluginFiles(String solutionName) {
		File[] files = new File(getSolutionPluginsRoot(), solutionName).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
				if (file.isFile()) {
					return solutionPluginResolver.isSolutionPluginFile(file);
				} else if (file.isDirectory()) {
					return solutionPluginResolver.isSolutionPluginDir(file);
				}
				return false;
			}
		});
		List<File> solutionPluginFiles = new ArrayList<File>();
		if (files == null) {
			return solutionPluginFiles;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory() && new File(file.getParentFile(), file.getName() + ".plugin").isFile()) {
				// 存在同名的插件包时忽略插件目录
				continue;
			}
			solutionPluginFiles.add(file);
		}
		return solutionPluginFiles;
	}

	@Override
	public File getSolutionPluginClassesDir(String solutionName, String solutionPluginName) {
		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(solutionPluginName);
		return new File(solutionPluginDefinition.getPluginBinaryDir(), "classes");
	}
}
