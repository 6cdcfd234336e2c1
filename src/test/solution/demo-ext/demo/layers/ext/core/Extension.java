package demo.layers.ext.core;

import dravedor.erp.framework.core.extension.SolutionExtension;

/**
 * The extension of the demo solution: marks each step of its life cycle in the system property "demo.extension".
 */
public class Extension extends SolutionExtension {

	/**
	 * Each step overwrites the same property, so it holds only the latest step reached.
	 */
	@Override
	public void registerObjects() {
		System.setProperty("demo.extension", "registered");
	}

	@Override
	public void initialize() {
		System.setProperty("demo.extension", "initialized");
	}

	@Override
	public void destroy() {
		System.setProperty("demo.extension", "destroyed");
	}
}
