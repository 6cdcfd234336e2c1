/*
 * Copies each registered solution's model files into a shared target directory. aggregateSolutions
 * fetches the definitions from the container-managed SolutionDefinitionManager and calls
 * aggregateSolution for each one in list order. For a single solution, its app-layer XML files are
 * first removed from the target got directory. Then the solution's got and resource directories
 * are copied into the target.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionAggregatorImpl implements SolutionAggregator {

    private static Logger log = Logger.getLogger(SolutionAggregatorImpl.class);

    @Override
    public void aggregateSolutions(String targetDir) {
        log.info("方案层GOT模型聚合的临时目录为：" + targetDir);
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
        log.info(String.format("获取待聚合的方案集合，共有%s个方案需要聚合", solutions.size()));
        for (SolutionDefinition solution : solutions) {
            aggregateSolution(solution, targetDir);
        }
    }

    @Override
    public void aggregateSolution(SolutionDefinition solutionDefinition, String targetDir) {
        log.info(String.format("聚合方案%s模型", solutionDefinition.getSolutionName()));
        try {
            // Deletion runs before the copy, so app-layer files of this solution that are no
            // longer in its model directory do not remain from an earlier aggregation.
            deleteAppLayerFiles(new File(targetDir, "/got"), solutionDefinition.getSolutionName());
            FileUtils.copyDirectory(new File(solutionDefinition.getSolutionModelDir() + "/got"),
                    new File(targetDir, "/got"));
            FileUtils.copyDirectory(new File(solutionDefinition.getSolutionModelDir() + "/resource"),
                    new File(targetDir, "/resource"));
        } catch (IOException e) {
            // An IOException from either copy is wrapped in an ERPException naming the solution,
            // which also stops aggregateSolutions before the remaining solutions.
            throw new ERPException(String.format("聚合方案%s模型时出现错误！", solutionDefinition.getSolutionName()), e);
        }
    }

    private void deleteAppLayerFiles(File targetGOTDir, String solutionName) {
        Collection<File> xmlFiles = FileUtils.listFiles(targetGOTDir, new SuffixFileFilter("xml"), TrueFileFilter.TRUE);
        for (File xmlFile : xmlFiles) {
            String baseName = FilenameUtils.getBaseName(xmlFile.getName());
            // Only files named <solutionName>.<entity>.xml qualify. For "Sales.Order.xml" the base
            // name is "Sales.Order", and the part before its last dot is "Sales", which matches
            // solution Sales; a base name without a dot is skipped.
            if (baseName.indexOf(".") == -1
                    || !baseName.substring(0, baseName.lastIndexOf(".")).equals(solutionName)) {
                continue;
            }
            Document document = FileUtils.readFileToDocument(xmlFile);
            Element element = document.getRootElement();
            // Both createdLayer and modifiedLayer must be app, so an entity created in app but
            // modified in another layer is left in place.
            boolean isApp = "app".equals(element.attributeValue("createdLayer"))
                    && "app".equals(element.attributeValue("modifiedLayer"));
            if (isApp) {
                xmlFile.delete();
            }
        }
    }

}
