package demoplg.layers.plg.classes;

import demo.layers.app.classes.DemoCalc;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectAfter;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectBefore;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectOverride;
import dravedor.erp.gotmodel.cls.DravedorClass;

import java.util.List;

/**
 * Advices on demo.DemoCalc: greet gets "before" and "after" around it in the trail, twice multiplies by three.
 */
public class DemoCalcAspect extends DravedorClass {

	public static DemoCalcAspect newInstance() {
		return new DemoCalcAspect();
	}

	@SolutionPluginAspectBefore(entityClass = DemoCalc.class, methodName = "greet")
	public void beforeGreet(List<String> trail, String name) {
		trail.add("before");
	}

	@SolutionPluginAspectAfter(entityClass = DemoCalc.class, methodName = "greet")
	public void afterGreet(List<String> trail, String name) {
		trail.add("after");
	}

	@SolutionPluginAspectOverride(entityClass = DemoCalc.class, methodName = "twice")
	public int thrice(int value) {
		return value * 3;
	}
}
