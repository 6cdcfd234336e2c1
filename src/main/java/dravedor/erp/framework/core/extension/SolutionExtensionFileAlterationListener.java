/*
 * Reacts to a newly created extension package file by logging its absolute path and passing the
 * file to the SolutionExtensionChangeListener from the object container; other file events keep
 * the adaptor's empty defaults.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

public class SolutionExtensionFileAlterationListener extends FileAlterationListenerAdaptor {
    /**
     * 日志对象。
     */
    private static Logger log = Logger.getLogger(SolutionExtensionFileAlterationListener.class);

    public void onFileCreate(File file) {
        log.info("[新建]：" + file.getAbsolutePath());

        ObjectContainer.getInstance(SolutionExtensionChangeListener.class).onSolutionExtensionPackageCreate(file);
    }
}
