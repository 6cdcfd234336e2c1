package dravedor.erp.layers.ent.jobs;

import dravedor.erp.gotmodel.job.DravedorJob;

/** A base-layer (ent) job for JobServiceTest: JobService finds dravedor.erp.layers.ent.jobs classes as "ent.<Class>". */
public class EchoJob extends DravedorJob {

	/**
	 * Returns "echo " followed by the text, so a caller can match the exact answer.
	 */
	public String execute(String text) {
		return "echo " + text;
	}
}
