package demo.layers.app.jobs;

import dravedor.erp.gotmodel.job.DravedorJob;

public class HelloJob extends DravedorJob {

	/**
	 * A null name yields "Hello null" through string concatenation.
	 */
	public String execute(String name) {
		return "Hello " + name;
	}

	@Override
	public String jobDescription() {
		return "Greets";
	}
}
