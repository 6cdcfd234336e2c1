/*
 * Keeps the in-memory list of solution plugin definitions. A full scan of the plugin root replaces
 * the list, single plugins can be added from a path, and entries are removed by plugin name or by
 * solution name. Both add paths drop or reject a plugin whose solution the
 * SolutionDefinitionManager does not know, so solutions have to be registered before plugins are
 * resolved. Readers get snapshot copies, while lookups and removals walk the live list.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * 方案插件管理器的默认实现
 */
public class SolutionPluginDefinitionManagerImpl implements SolutionPluginDefinitionManager {
	private static Logger log = Logger.getLogger(SolutionPluginDefinitionManagerImpl.class);

	/**
	 * 已经解析的方案插件集合
	 */
	private List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<SolutionPluginDefinition>();

	@Override
	public List<SolutionPluginDefinition> getSolutionPlugins() {
		// Copies before wrapping, so the returned list does not change when plugins are later
		// added or removed.
		return Collections.unmodifiableList(new ArrayList<>(this.solutionPluginDefinitions));
	}

	@Override
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> solutionPluginDefinitionList = new ArrayList<>();
		List<SolutionPluginDefinition> solutionPlugins = this.getSolutionPlugins();
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			// Filters a snapshot, so later changes do not affect the result; no match gives an
			// empty list.
			if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
				solutionPluginDefinitionList.add(solutionPluginDefinition);
			}
		}
		return Collections.unmodifiableList(solutionPluginDefinitionList);
	}
	
	@Override
	public List<SolutionPluginDefinition> getSolutionPlugins(SolutionPluginDeploymentMode deploymentMode) {
		List<SolutionPluginDefinition> deploymentModeSolutionPlugins = new ArrayList<SolutionPluginDefinition>();
		List<SolutionPluginDefinition> solutionPlugins = this.getSolutionPlugins();
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			// Compares enum identity, so a null mode selects the plugins whose mode was never set.
			if (solutionPluginDefinition.getDeploymentMode() == deploymentMode) {
				deploymentModeSolutionPlugins.add(solutionPluginDefinition);
			}
		}
		return Collections.unmodifiableList(deploymentModeSolutionPlugins);
	}

	@Override
	public void resolveSolutionPlugins() {
		try {
			File solutionPluginsRoot = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
			log.info("解析方案插件集合");
			// The resolver runs only when at least one group folder under the root holds a valid
			// plugin file or directory; otherwise the list is reset to empty.
			if (this.haveSolutionPlugins()) {
				SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
				// The resolver's result replaces the current list, so plugins added earlier with
				// resolveSolutionPlugin are discarded.
				solutionPluginDefinitions = solutionPluginResolver.resolveSolutionPlugins(solutionPluginsRoot.getAbsolutePath());

				// 处理方案插件依赖
				ListIterator<SolutionPluginDefinition> iterator = this.solutionPluginDefinitions.listIterator();
				while (iterator.hasNext()) {
					SolutionPluginDefinition solutionPluginDefinition = iterator.next();
					String solutionName = solutionPluginDefinition.getSolutionName();
					SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
					// A plugin whose solution is not registered is logged and removed rather than
					// failing the scan. If this runs before solutions are loaded, every plugin is
					// dropped.
					if (solutionDefinitionManager.getSolution(solutionName) == null) {
						log.warn(String.format("方案插件%s依赖的方案%s未找到，方案插件被忽略", solutionPluginDefinition.getName(), solutionName));
						iterator.remove();
					}
				}

				// The count is taken after that filtering.
				log.info(String.format("共解析到%s个方案插件包", solutionPluginDefinitions.size()));
			} else {
				log.info("尝试解析方案插件，但系统中并不包含任何方案插件");
				solutionPluginDefinitions = new ArrayList<SolutionPluginDefinition>();
			}
		} catch (IOException e) {
			// Any IOException in the try block is rethrown as an unchecked ERPException.
			throw new ERPException("解析方案插件时出现错误！", e);
		}
	}

	@Override
	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) {
		try {
			SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
			SolutionPluginDefinition solutionPluginDefinition = solutionPluginResolver.resolveSolutionPlugin(solutionPluginPath);

			// 处理方案插件依赖
			String solutionName = solutionPluginDefinition.getSolutionName();
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			// Unlike in the full scan, a missing solution here raises an ERPException of WARN
			// type, and the plugin is not added.
			if (solutionDefinitionManager.getSolution(solutionName) == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("方案插件%s依赖的方案%s未找到，方案插件无法运行", solutionPluginDefinition.getName(), solutionName));
			}

			// 查找是否已经存在
			if (this.solutionPluginExists(solutionPluginDefinition.getName())) {
				throw new ERPException(String.format("方案插件：%s在系统中已经存在，终止操作！", solutionPluginDefinition.getName()));
			}
			this.solutionPluginDefinitions.add(solutionPluginDefinition);
			return solutionPluginDefinition;
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案插件异常：%s", solutionPluginPath.getAbsolutePath()), e);
		}
	}
	
	@Override
	public SolutionPluginDefinition removeSolutionPlugin(String solutionPluginName) {
		// Removes only the first plugin with that name and returns it; returns null when none
		// matches.
		ListIterator<SolutionPluginDefinition> iterator = this.solutionPluginDefinitions.listIterator();
		while (iterator.hasNext()) {
			SolutionPluginDefinition solutionPluginDefinition = iterator.next();
			if (solutionPluginDefinition.getName().equals(solutionPluginName)) {
				iterator.remove();
				return solutionPluginDefinition;
			}
		}
		return null;
	}

	@Override
	public Collection<SolutionPluginDefinition> removeSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> solutionPluginDefinitionList = new ArrayList<>();
		ListIterator<SolutionPluginDefinition> iterator = this.solutionPluginDefinitions.listIterator();
		// Removes every plugin of the named solution and returns them, in list order, in a new
		// modifiable list that is empty when none match.
		while (iterator.hasNext()) {
			SolutionPluginDefinition solutionPluginDefinition = iterator.next();
			if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
				iterator.remove();
				solutionPluginDefinitionList.add(solutionPluginDefinition);
			}
		}
		return solutionPluginDefinitionList;
	}
	
	@Override
	public boolean solutionPluginExists(String solutionPluginName) {
		if (this.solutionPluginDefinitions != null) {
			for (SolutionPluginDefinition solutionPlugin : this.solutionPluginDefinitions) {
				if (solutionPlugin.getName().equals(solutionPluginName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		// Linear search by name that returns the first match, or null.
		if (this.solutionPluginDefinitions != null) {
			for (SolutionPluginDefinition solutionPlugin : this.solutionPluginDefinitions) {
				if (solutionPlugin.getName().equals(solutionPluginName)) {
					return solutionPlugin;
				}
			}
		}
		return null;
	}

	@Override
	public boolean haveSolutionPlugins() {
		// The expected layout is root/<group folder>/<plugin file or folder>; entries directly
		// under the root are never tested.
		File solutionPluginsRoot = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
		if (solutionPluginsRoot.exists()) {
			FileFilter solutionPluginFileFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					// Both branches defer to the resolver and log a warning for each entry it
					// rejects; entries that are neither a file nor a directory are ignored.
					if (file.isFile()) {
						boolean isSolutionPluginFile = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file);
						if (isSolutionPluginFile == false) {
							log.warn(String.format("插件根目录%s下存在无效的插件文件%s", solutionPluginsRoot.getAbsolutePath(), file.getName()));
						}
						return isSolutionPluginFile;
					} else if (file.isDirectory()) {
						boolean isSolutionPluginDir = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file);
						if (isSolutionPluginDir == false) {
							log.warn(String.format("插件根目录%s下存在无效的插件目录%s", solutionPluginsRoot.getAbsolutePath(), file.getName()));
						}
						return isSolutionPluginDir;
					} else {
						return false;
					}
				}
			};

			File[] solutionPluginRoots = solutionPluginsRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			// listFiles returns null on an I/O error or when the path is not a directory, and this
			// is handled like an empty folder.
			if (solutionPluginRoots != null && solutionPluginRoots.length > 0) {
				for (File solutionPluginRoot : solutionPluginRoots) {
					File[] solutionPluginFiles = solutionPluginRoot.listFiles(solutionPluginFileFilter);
					// Returns at the first group folder with at least one valid entry, so warnings
					// are logged only for the folders scanned up to that point.
					if (solutionPluginFiles != null && solutionPluginFiles.length > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
