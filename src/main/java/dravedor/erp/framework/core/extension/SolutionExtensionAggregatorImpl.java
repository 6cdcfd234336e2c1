/*
 * Copies the model files of each registered solution extension into one target directory so they
 * can be combined. aggregateSolutionExtensions gets the current list from the
 * SolutionExtensionDefinitionManager in ObjectContainer and handles the entries in list order. For
 * each entry, aggregateSolutionExtension first deletes the extension-layer XML files that an
 * earlier run left for that solution under the target got directory. It then copies the
 * extension's got and resource directories into the target. Stale files are matched by file-name
 * prefix, but a file is kept when its name starts with a longer registered solution name.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.dom4j.Element;

/**
 * 方案扩展层聚合器默认实现类。
 */
public class SolutionExtensionAggregatorImpl implements SolutionExtensionAggregator {
    /**
     * 日志对象。
     */
    private static Logger log = Logger.getLogger(SolutionExtensionAggregatorImpl.class);

    @Override
    public void aggregateSolutionExtensions(String targetDir) {
        log.info("方案扩展层GOT模型聚合的临时目录为：" + targetDir);
        try {
            SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

            List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager.getSolutionExtensions();
            log.info(String.format("获取待聚合的方案扩展包集合，共有%s个方案扩展包需要聚合", solutionExtensions.size()));

            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                aggregateSolutionExtension(solutionExtension, targetDir);
            }
        } catch (Exception e) {
            // This catches every Exception, so an ERPException raised for one extension is wrapped
            // a second time, and the extensions after it in the list are not copied.
            throw new ERPException("将多个方案扩展包模型聚合到一起时出现错误！", e);
        }
    }

    @Override
    public void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition, String targetDir) {
        try {
            File targetGOTDir = new File(targetDir, "got");
            // The cleanup runs before the copy so that it removes only files from an earlier
            // aggregation. Run afterwards, it would also match the files just copied.
            removeExtensionXmlFiles(targetGOTDir, solutionExtensionDefinition.getSolutionDefinition().getSolutionName());

            FileUtils.copyDirectory(new File(solutionExtensionDefinition.getExtensionModelDir() + "/got"), new File(targetDir, "got"));
            FileUtils.copyDirectory(new File(solutionExtensionDefinition.getExtensionModelDir() + "/resource"), new File(targetDir, "/resource"));
        } catch (IOException e) {
            throw new ERPException(String.format("聚合方案扩展%s模型时出现错误！", solutionExtensionDefinition.getSolutionDefinition().getSolutionName()), e);
        }
    }

    /**
     * 删除目标got目录中该方案扩展包产生的扩展层xml文件。
     *
     * @param targetGOTDir 目标got目录。
     * @param solutionName 需要删除xml文件的方案名称。
     */
    private void removeExtensionXmlFiles(File targetGOTDir, String solutionName) {
        // The scan is recursive, because TrueFileFilter accepts every subdirectory.
        // SuffixFileFilter tests the raw name ending "xml", so no dot is required.
        Collection<File> xmlFiles = FileUtils.listFiles(
                targetGOTDir,
                new SuffixFileFilter("xml"),
                TrueFileFilter.TRUE
        );

        for (File xmlFile : xmlFiles) {
            // Example: when solution "sale" is cleaned and "salereturn" is also registered,
            // "salereturn_order.xml" is kept and "sale_order.xml" is checked for deletion.
            if (xmlFile.getName().startsWith(solutionName) && !belongsToLongerSolution(xmlFile.getName(), solutionName)) {
                // Every name-matching file is parsed to read its root element, so the cleanup
                // costs one XML parse per candidate.
                Element element = FileUtils.readFileToDocument(xmlFile).getRootElement();
                // Only files whose root element has modifiedLayer="ext" are deleted. Files with
                // the same name prefix from other layers stay.
                if ("ext".equals(element.attributeValue("modifiedLayer"))) {
                    xmlFile.delete();
                }
            }
        }
    }

    /**
     * 判断文件名是否属于另一个以该方案名称开头的更长方案名称。
     *
     * @param fileName     文件名。
     * @param solutionName 方案名称。
     * @return 属于更长方案名称时返回true。
     */
    private boolean belongsToLongerSolution(String fileName, String solutionName) {
        // The registered list is fetched again for each candidate file.
        List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
        for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
            String otherName = solutionExtension.getSolutionDefinition().getSolutionName();
            // The length test excludes solutionName itself, so only strictly longer names that
            // extend it can protect a file.
            if (otherName.length() > solutionName.length() && otherName.startsWith(solutionName) && fileName.startsWith(otherName)) {
                return true;
            }
        }
        return false;
    }
}
