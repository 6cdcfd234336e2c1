package demo.layers.app.core;

import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;

/**
 * The demo solution: marks each step of its life cycle in the system property "demo.application", and adds to
 * "demo.listened" each SolutionLoadedEvent that the listener it registers hears.
 */
public class Application extends Solution {

	@Override
	public void registerObjects() {
		System.setProperty("demo.application", "registered");
	}

	@Override
	public void initialize() {
		System.setProperty("demo.application", "initialized");
		// The listener is added only when initialize runs, so it cannot hear events published
		// before then.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				// Appends rather than overwrites, starting from empty when unset: two events for
				// "demo" leave "demo;demo;".
				System.setProperty("demo.listened", System.getProperty("demo.listened", "") + event.getSolutinName() + ";");
			}
		});
	}

	@Override
	public void destroy() {
		System.setProperty("demo.application", "destroyed");
	}
}
