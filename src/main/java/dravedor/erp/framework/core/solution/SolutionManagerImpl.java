/*
 * Keeps one live Solution instance per solution name and drives its lifecycle: registerObjects
 * builds the instance, stores it in the map and lets it register its managed objects; initialize
 * then runs on that stored instance; destroy tears it down and removes it. Instances are created
 * through the solution's own app-layer class loader, so that loader must already be registered and
 * filled before registerObjects is called. For Package deployments the solution's frontend folder
 * is copied into the client layer directory on creation, and that copy is deleted again on
 * destroy.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 功能：方案管理器
 */
public class SolutionManagerImpl implements SolutionManager {

    private static Logger log = Logger.getLogger(SolutionManagerImpl.class);

    /**
     * 方案列表
     */
    private Map<String, Solution> solutions = new HashMap<>();

    /**
     * 注册所有的托管实例
     */
    @Override
    public void registerObjects(String solutionName) {
        Solution solution = solutions.get(solutionName);
        // A name may be registered only once; a second call fails until destroy(name) removes the
        // entry.
        if(solution != null){
            throw new ERPException(String.format("%s方案实例重复", solutionName));
        }
        //1、创建方案实例
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        solution = createSolution(solutionDefinition);
        // The instance is stored before its registerObjects runs, so if that call throws the entry
        // stays and a retry is rejected as a duplicate.
        solutions.put(solutionName, solution);
        //2、注册所有方案需要托管的实例
        log.info(String.format("注册%s方案扩展的托管对象", solutionName));
        solution.registerObjects();
    }

    /**
     * 方案初始化
     */
    @Override
    public void initialize(String solutionName) {
        Solution solution = solutions.get(solutionName);
        if(solution != null){
            log.info(String.format("初始化%s方案", solutionName));
            solution.initialize();
        }else{
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            // Distinguishes a solution whose definition was never loaded from one whose definition
            // exists but whose registerObjects was not run.
            if(solutionDefinition == null){
                throw new ERPException(String.format("%s方案未加载", solutionName));
            }
            throw new ERPException(String.format("%s方案已加载，实例不存在", solutionName));
        }
    }

    @Override
    public void destroy() {
        if(solutions != null){
            // Values are copied to an array first because destroy(name) removes entries from the
            // map while the loop runs.
            Solution[] solutionsArray = solutions.values().toArray(new Solution[solutions.size()]);
            for(Solution solution : solutionsArray){
                destroy(solution.getSolutionName());
            }
        }
    }

    @Override
    public void destroy(String solutionName) {
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        Solution solution = solutions.get(solutionName);
        if(solution == null){
            return;
        }
        // The finally clause drops the map entry even when the instance's destroy throws; in that
        // case the exception propagates and the frontend cleanup below is skipped.
        try {
            solution.destroy();
        }finally {
            solutions.remove(solutionName);
        }
        if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
            // This is the same target path createSolution copies into, so only Package deployments
            // have a copy to remove; a delete failure is only logged.
            File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionDefinition.getSolutionName()));
            if (targetFrontendDir.exists()) {
                try {
                    if(targetFrontendDir.isDirectory()){
                        FileUtils.deleteDirectory(targetFrontendDir);
                    }
                } catch (IOException e) {
                    log.warn(String.format("删除方案【%s】前端资源目录错误", solutionDefinition.getSolutionName()), e);
                }
            }
        }
    }

    /**
     * 根据方案名称获取方案实例
     */
    @Override
    public Solution getSolution(String solutionName){
        // Returns null for a name not registered or already destroyed.
        return solutions.get(solutionName);
    }

    /**
     * 构造方案实例对象
     * @param solutionDefinition 方案定义对象
     * @return 方案实例
     */
    private Solution createSolution(SolutionDefinition solutionDefinition){
        String solutionClassFullName = solutionDefinition.getSolutionClass();
        if(StringUtils.isBlank(solutionClassFullName)){
            throw new ERPException(ERPExceptionType.ERROR, String.format("获取方案%s实现类为空", solutionDefinition.getSolutionName()));
        }
        log.info(String.format("构造%s方案的实现类：%s", solutionDefinition.getSolutionName(), solutionClassFullName));
        Solution solution;
        try {
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionDefinition.getSolutionName());
            // Loading through the solution's own loader lets the class come from the repositories
            // added by SolutionLibraryLoaderImpl; newInstance needs an accessible no-argument
            // constructor.
            Class solutionClass = solutionClassLoader.loadClass(solutionClassFullName);
            solution = (Solution)solutionClass.newInstance();
            solution.setSolutionDefinition(solutionDefinition);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new ERPException(String.format("构建方案%s实例对象%s错误", solutionDefinition.getSolutionName(), solutionClassFullName) , e);
        }

        if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
            File frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
            if(frontendDir.exists() && frontendDir.isDirectory()) {
                // For a solution named sales the target is <Dravedor
                // dir>/Project/Client/DravedorERP/layers/app/sales; any existing file or directory
                // there is deleted first so stale files do not survive.
                File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionDefinition.getSolutionName()));
                if (targetFrontendDir.exists()) {
                    try {
                        if(targetFrontendDir.isDirectory()){
                            FileUtils.deleteDirectory(targetFrontendDir);
                        }else{
                            Files.delete(targetFrontendDir.toPath());
                        }
                    } catch (IOException e) {
                        log.warn(String.format("删除方案【%s】前端资源目录错误", solutionDefinition.getSolutionName()), e);
                    }
                }
                targetFrontendDir.mkdirs();
                try {
                    // Copy and delete failures are logged as warnings and do not stop creation;
                    // the instance is still returned.
                    FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
                } catch (IOException e) {
                    log.warn(String.format("部署方案【%s】前端资源错误", solutionDefinition.getSolutionName()), e);
                }
            }
        }
        return solution;
    }
}
