package demo.layers.app.classes;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.cls.DravedorClass;

import java.util.List;

/**
 * A layered class: the plugin demoplg weaves a before and an after advice around greet and overrides twice.
 */
public class DemoCalc extends DravedorClass {

	public static DemoCalc newInstance() {
		return ObjectContainer.newLayeredInstance(DemoCalc.class);
	}

	public String greet(List<String> trail, String name) {
		// The trail records call order; with the plugin's advices it reads before, greet, after.
		trail.add("greet");
		return "Hello " + name;
	}

	public int twice(int value) {
		return value * 2;
	}
}
