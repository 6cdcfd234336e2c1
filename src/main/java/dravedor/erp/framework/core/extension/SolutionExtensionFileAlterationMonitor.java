/*
 * Polls the solution extensions root once per second with Commons IO and forwards newly created
 * regular files ending in .app.ext to SolutionExtensionFileAlterationListener. start builds the
 * observer and the monitor and starts polling; stop halts polling. Failures from either call are
 * logged and rethrown as ERPException.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

class SolutionExtensionFileAlterationMonitor {
    /**
     * 日志对象。
     */
    private static Logger log = Logger.getLogger(SolutionExtensionFileAlterationListener.class);
    private FileAlterationMonitor monitor;

    /**
     * 启动监视器。
     */
    public void start() {
        // 监视间隔，单位毫秒。
        long interval = TimeUnit.SECONDS.toMillis(1);

        // 得到需要监视的方案扩展包根目录。
        SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
        // Because the filter admits only files, subdirectories are never walked, so only packages
        // placed directly in this root are detected.
        File solutionExtensionPackagesRoot = solutionExtensionLocator.getSolutionExtensionsRoot();

        // 创建文件变化观察者，只观察以.app.ext结尾的文件。
        FileAlterationObserver observer = new FileAlterationObserver(
                solutionExtensionPackagesRoot,
                FileFilterUtils.and(
                        FileFilterUtils.fileFileFilter(),
                        FileFilterUtils.suffixFileFilter(".app.ext")
                ),
                null
        );

        // 添加监听器。
        observer.addListener(new SolutionExtensionFileAlterationListener());

        // 启动监视。
        monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[]{observer});
        try {
            monitor.start();
        } catch (Exception e) {
            log.error(e);
            throw new ERPException(e);
        }
    }

    /**
     * 停止监视器。
     */
    public void stop() {
        // Null means start has not run yet, so there is nothing to stop.
        if (monitor != null) {
            try {
                monitor.stop();
            } catch (Exception e) {
                log.error(e);
                throw new ERPException(e);
            }
        }
    }
}
