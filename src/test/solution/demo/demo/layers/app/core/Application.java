package demo.layers.app.core;

import dravedor.erp.framework.core.solution.Solution;

/**
 * The demo solution: marks each step of its life cycle in the system property "demo.application".
 */
public class Application extends Solution {

	@Override
	public void registerObjects() {
		System.setProperty("demo.application", "registered");
	}

	@Override
	public void initialize() {
		System.setProperty("demo.application", "initialized");
	}

	@Override
	public void destroy() {
		System.setProperty("demo.application", "destroyed");
	}
}
