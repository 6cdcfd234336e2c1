package demoplg.layers.plg.core;

import dravedor.erp.framework.core.plugin.SolutionPlugin;

/**
 * The plugin demoplg of the demo solution: marks each step of its life cycle in the system property "demoplg.plugin".
 */
public class ApplicationPlugin extends SolutionPlugin {

	/**
	 * Each step overwrites the same property, so it shows only the last step reached.
	 */
	@Override
	public void registerObjects() {
		System.setProperty("demoplg.plugin", "registered");
	}

	@Override
	public void initialize() {
		System.setProperty("demoplg.plugin", "initialized");
	}

	@Override
	public void destroy() {
		System.setProperty("demoplg.plugin", "destroyed");
	}
}
