/*
 * Reacts to new files reported by a Commons IO file monitor by logging the path and passing the
 * file to the container's SolutionChangeListener; other file events keep the adaptor's empty
 * defaults.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionChangeListener;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

public class SolutionFileAlterationListener extends FileAlterationListenerAdaptor {
	
	private static Logger log = Logger.getLogger(SolutionFileAlterationListener.class);

	@Override
	public void onFileCreate(File file) {
		log.info("[新建]：" + file.getAbsolutePath());
		// The listener is fetched from ObjectContainer on every event rather than held in a field.
		ObjectContainer.getInstance(SolutionChangeListener.class).onSolutionPackageCreate(file);
	}
}
