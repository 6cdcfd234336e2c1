/*
 * Discovers solution plugins under a root directory and turns each one into a
 * SolutionPluginDefinition. resolveSolutionPlugins looks one level below the root for candidates,
 * which are ".plugin" package files or source directories with the expected binary/model layout,
 * and hands each to resolveSolutionPlugin. Package files are unzipped into a new temp directory
 * first. Both forms then go through resolveSolutionPluginDir, which may unpack a single .got
 * archive inside model and reads ApplicationPlugin.xml. Results sharing a name are merged so that
 * a Package-mode plugin wins over a Source-mode one, and the final list is sorted by name;
 * haveSolutionPlugins repeats the same two-level scan only to answer whether anything qualifies.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 方案插件解析实现类
 *
 */
public class SolutionPluginResolverImpl implements SolutionPluginResolver {

    /**
     * Static logger shared by every instance; the anonymous filters in haveSolutionPlugins also
     * write their warnings through it.
     */
    private static Logger log = Logger.getLogger(SolutionPluginResolverImpl.class);

    /**
     * 通过定义的方案插件存放的根目录解析其中所有的方案插件，解析出的Plugin根据插件名称去重。
     *
     * @param solutionPluginsPath 方案插件存放的根目录
     * @return 返回解析出的去重的方案插件定义
     */
    @Override
    public List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException {

        log.info(String.format("开始解析方案插件集合，方案插件的根目录为：%s", solutionPluginsPath));

        final List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();

        File solutionPluginsDir = new File(solutionPluginsPath);
        if(!solutionPluginsDir.exists() || !solutionPluginsDir.isDirectory()) {
            throw new ERPException(ERPExceptionType.WARN, String.format("指定的路径并不是一个合法的方案插件集合定义根目录：%s", solutionPluginsPath));
        }

        List<File> solutionPluginFiles = new ArrayList<>();
        // Only directories directly under the root are treated as groups, so plugin files placed
        // in the root itself are ignored; plugins are looked for one level deeper, inside each
        // group.
        File[] listFiles = solutionPluginsDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }});
        for(File file : listFiles) {
            // Within a group, keeps files passing isSolutionPluginFile and directories passing
            // isSolutionPluginDir; other entries are dropped here without any log, unlike the
            // filter in haveSolutionPlugins.
            File[] files = file.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file1) {

                    if(file1.isFile()){
                        return isSolutionPluginFile(file1);
                    }else if(file1.isDirectory()){
                        return isSolutionPluginDir(file1);
                    }
                    return false;
                }
            });
            if(files != null && files.length > 0){

                //文件排序
                Arrays.sort(files, new Comparator(){

                    // Sorting by name fixes the order in which duplicates within a group are met,
                    // which decides which copy is "existing" during the merge below; the output
                    // order is re-sorted at the end anyway.
                    public int compareFiles(final File o1, final File o2){
                        return o1.getName().compareTo(o2.getName());
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File)o1, (File)o2);
                    }
                });
                solutionPluginFiles.addAll(Arrays.asList(files));
            }
        }
        // Counts candidates before any parsing, so candidates that later fail to parse are still
        // included in this number.
        log.info(String.format("遍历解析目录中的方案插件集合，共找到%s个插件包或插件文件夹", solutionPluginFiles.size()));

        // Each candidate is resolved in turn; a parse failure is logged and only that candidate is
        // skipped.
        solutionPluginFiles.stream().forEach(file -> {
            log.info(String.format("开始解析方案插件集合：%s", file.getName()));

            SolutionPluginDefinition solutionPlugin = null;
            try {
                solutionPlugin = resolveSolutionPlugin(file);
            } catch (Exception e) {
                log.warn(String.format("插件解析错误：%s", file.getName()), e);
                // Returning from the lambda acts like continue: the remaining candidates are still
                // processed.
                return;
            }

            synchronized (solutionPlugins) {
                // Merge rules by name: a new name is inserted; existing Source plus new Package
                // replaces the old entry; existing Package plus new Source keeps the old one; two
                // of the same mode throw.
                SolutionPluginDefinition existedSolutionPlugin = findSolutionPluginByName(solutionPlugins, solutionPlugin.getName());
                if(existedSolutionPlugin == null) {
                    // Inserting at index 0 has no lasting effect on order, because the whole list
                    // is sorted by name before it is returned.
                    solutionPlugins.add(0, solutionPlugin);
                }
                else {
                    log.warn(String.format("系统中存在两个Id为%s方案插件，将以Package部署模式的方案插件优先！", solutionPlugin.getName()));
                    if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source
                           && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
                        // Removes every entry with this name before adding the package, so at most
                        // one definition per name remains.
                        removeSolutionPluginsByName(solutionPlugins, solutionPlugin.getName());
                        solutionPlugins.add(0, solutionPlugin);
                    }
                    else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package
                                && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        // 保留已有的Package部署模式的方案插件
                    }
                    else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package
                                && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
                        // This exception is not caught inside the lambda, so it ends the forEach,
                        // skips all remaining candidates and propagates to the caller.
                        throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个Package部署模式的%s方案插件！", solutionPlugin.getName()));
                    }
                    else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source
                                && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个源代码部署模式的%s方案扩展包！", solutionPlugin.getName()));
                    }

                }
            }

        });

        //对方案插件按名称排序
        Collections.sort(solutionPlugins, new Comparator(){
            // Sorting by name makes the returned order independent of directory listing order and
            // of the front insertions above.
            public int compareSolutionPlugins(final SolutionPluginDefinition o1, final SolutionPluginDefinition o2){
                return o1.getName().compareTo(o2.getName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareSolutionPlugins((SolutionPluginDefinition)o1, (SolutionPluginDefinition)o2);
            }
        });

        return solutionPlugins;
    }

    /**
     * Linear scan returning the first entry whose name equals the argument, or null if none does;
     * called once per candidate, so the merge is quadratic in the number of plugins.
     */
    private SolutionPluginDefinition findSolutionPluginByName(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginName) {

        for(SolutionPluginDefinition solutionPlugin : solutionPlugins) {
            if(solutionPlugin.getName().equals(solutionPluginName)) {
                return solutionPlugin;
            }
        }

        return null;
    }

    /**
     * Walks backwards so that removing index i never shifts an element that has not been visited
     * yet; every match is removed, not just the first.
     */
    private void removeSolutionPluginsByName(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginName) {

        int size = solutionPlugins.size();
        for(int i=size-1; i>=0; i--) {
            SolutionPluginDefinition solutionPlugin = solutionPlugins.get(i);
            if(solutionPlugin.getName().equals(solutionPluginName)) {
                solutionPlugins.remove(i);
            }
        }
    }

    /**
     * 通过插件路径，可以解析出方案插件定义。
     * 方案插件的格式主要有两种，一种是以".plugin"为后缀名的方案插件包，另一种是以目录结构的源代码形式。
     *
     * @param solutionPluginPath 代表一个方案插件，可以是插件包的绝对路径名，也可以是插件包的源代码绝对路径名
     * @return 返回解析出来的方案插件定义
     */
    @Override
    public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException {

        SolutionPluginDefinition solutionPlugin = null;

        // Repeats the same checks used by the scanning filters, so a direct caller passing an
        // arbitrary file still gets an ERPException for anything that is neither a ".plugin" file
        // nor a valid source directory.
        if(solutionPluginPath.isFile() && isSolutionPluginFile(solutionPluginPath)){
            solutionPlugin = extractSolutionPlugin(solutionPluginPath.getAbsolutePath());
            // The deployment mode is set here, after parsing, because resolveSolutionPluginDir
            // receives only a directory and cannot tell whether it came from a package.
            solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Package);
        }else if(solutionPluginPath.isDirectory() && isSolutionPluginDir(solutionPluginPath)){
            solutionPlugin = resolveSolutionPluginDir(solutionPluginPath);
            solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Source);
        }else{
            throw new ERPException(String.format("%s并不是符合方案插件规范的got包！", solutionPluginPath.getName()));
        }
        return solutionPlugin;
    }


    private SolutionPluginDefinition extractSolutionPlugin(String solutionPluginPath) throws IOException {

        File solutionPluginFile = new File(solutionPluginPath);
        File tmpDir = FileUtils.getTempDirectory();
        // The name is the package base name plus "@" and System.nanoTime(), e.g. "crm.plugin"
        // becomes extract_plugins/crm@123456789, so extracting the same package twice normally
        // lands in different directories.
        File solutionPluginTempDir = new File(tmpDir, String.format("/extract_plugins/%s@%s", FilenameUtils.getBaseName(solutionPluginFile.getName()), System.nanoTime()));
        // Any leftover at that path is removed first; if deleting a directory fails, a UUID-named
        // directory directly under the temp root is used instead, outside extract_plugins.
        if(solutionPluginTempDir.exists()) {
            if(solutionPluginTempDir.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(solutionPluginTempDir);
                } catch (IOException e) {
                    solutionPluginTempDir = new File(tmpDir, UUID.randomUUID().toString());
                }
            }
            else {
                solutionPluginTempDir.delete();
            }
        }
        solutionPluginTempDir.mkdirs();

        // The returned definition's directories point into this extracted copy, not at the
        // ".plugin" file; the copy is not removed here.
        ZipUtil.unZipFiles(solutionPluginPath, solutionPluginTempDir.getAbsolutePath());

        return resolveSolutionPluginDir(solutionPluginTempDir);
    }

    @SuppressWarnings("unchecked")
    private SolutionPluginDefinition resolveSolutionPluginDir(File solutionPluginDir) {

        // Only model and binary are required here, a looser check than isSolutionPluginDir, which
        // also needs classes, lib, got and resource; extracted packages are checked only by this
        // method.
        File modelDir = new File(solutionPluginDir, "model");
        if(!modelDir.isDirectory() || !modelDir.exists()){
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
        }
        File binaryDir = new File(solutionPluginDir, "binary");
        if(!binaryDir.isDirectory() || !binaryDir.exists()){
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
        }

        //如果"model"目录下，直接就装有完整模型目录结构，则直接使用即可

        //否则，需要判断"model"目录下是否存在只有got文件。
        try{
            // Looks for .got files directly inside model: with none, model is used as is; with
            // exactly one, it is unzipped into model itself, which for Source mode writes into the
            // source tree; with more than one, an ERPException is thrown.
            File[] gotPackageFiles = modelDir.listFiles(new FileFilter(){

                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".got");
                }});
            if(gotPackageFiles != null && gotPackageFiles.length != 0){
                if(gotPackageFiles.length != 1) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionPluginDir.getAbsolutePath()));
                }
                ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), modelDir.getAbsolutePath());
            }
        }catch(IOException e) {
            // Only IOException is wrapped here; the ERPException for several .got files is
            // unchecked and passes through unchanged.
            throw new ERPException("解析插件时出现错误", e);
        }

        try{
            // 优先使用根目录下的ApplicationPlugin.xml，默认使用model/ApplicationPlugin.xml
            File solutionPluginConfigFile = new File(solutionPluginDir, "ApplicationPlugin.xml");
            // The root-level file wins; otherwise model/ApplicationPlugin.xml is used, and if that
            // is missing too, the FileInputStream below fails and the catch at the end wraps the
            // error.
            if(!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()){
                solutionPluginConfigFile = new File(modelDir, "ApplicationPlugin.xml");
            }
            // The file is decoded as UTF-8 and one character is read to detect a byte order mark.
            // If one is present, it stays consumed so the parser never sees it; otherwise the
            // stream is reopened so the first real character is not lost.
            Reader reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
            int bom = reader.read();
            if((bom != 0xfeff) && (bom != 0xfffe)){
                // 首字符不是BOM，重新打开以免丢失首字符
                reader.close();
                reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
            }
            // Parsing is non-validating, and the three features turn off external general
            // entities, external parameter entities and loading of an external DTD, so DOCTYPE
            // references do not cause other files to be read.
            SAXReader builder = new SAXReader(false/*不验证xml*/);
            // 禁止加载外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.read(reader);
            Element root = doc.getRootElement();
            String rootName = root.getName();
            // This ERPException is raised inside the try, so the catch at the end wraps it again
            // with the plugin directory path.
            if(!"solution-plugin".equals(rootName)){
                throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件的定义不合法：%s", solutionPluginConfigFile.getAbsolutePath()));
            }

            // elementText yields null for a missing child: label falls back to "", version and
            // solutionVersion fall back to "1.0" when blank, while id, name and solutionName stay
            // null.
            String pluginId = root.elementText("id");
            String pluginName = root.elementText("name");
            String pluginLabel = root.elementText("label");
            if(pluginLabel == null) pluginLabel = "";
            String pluginVersion = root.elementText("version");
            String solutionName = root.elementText("solutionName");
            String solutionVersion = root.elementText("solutionVersion");

            SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
            solutionPlugin.setId(pluginId);
            solutionPlugin.setName(pluginName);
            solutionPlugin.setLabel(pluginLabel);
            solutionPlugin.setVersion(StringUtils.isBlank(pluginVersion) ? "1.0" : pluginVersion);
            solutionPlugin.setSolutionName(solutionName);
            solutionPlugin.setSolutionVersion(StringUtils.isBlank(solutionVersion) ? "1.0" : solutionVersion);

            Element layerDependencies = root.element("layerDependencies");
            if(layerDependencies != null){
                // Every child element of layerDependencies is treated as a dependency whatever its
                // tag; namespace defaults to "", but layer and version may remain null.
                List list = layerDependencies.elements();
                for(Object element : list){
                    Element layerDependencyElement = (Element)element;
                    String layer = layerDependencyElement.elementText("layer");
                    String namespace = layerDependencyElement.elementText("namespace");
                    String version = layerDependencyElement.elementText("version");

                    SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
                    layerDependency.setLayerName(layer);
                    layerDependency.setLayerVersion(version);
                    layerDependency.setNamespace(namespace == null ? "" : namespace);

                    solutionPlugin.addSolutionPluginLayerDependency(layerDependency);
                }
            }
            // Absolute paths are stored; for a package these are paths inside the temp extraction
            // directory.
            solutionPlugin.setSolutionPluginDir(solutionPluginDir.getAbsolutePath());
            solutionPlugin.setPluginModelDir(modelDir.getAbsolutePath());
            solutionPlugin.setPluginBinaryDir(binaryDir.getAbsolutePath());
            return solutionPlugin;
        }catch(Exception e){
            // Any failure, including the root-name check above, surfaces as an ERROR-level
            // ERPException that carries the plugin directory path and the original cause.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案插件时出现错误：%s", solutionPluginDir.getAbsolutePath()), e);
        }

    }

    /**
     * Returns false rather than throwing when the root is missing, and returns true as soon as one
     * group directory contains a qualifying entry. It uses the same root/group/plugin layout as
     * resolveSolutionPlugins. The checks go through the SolutionPluginResolver registered in
     * ObjectContainer rather than this instance, and each non-qualifying entry in a scanned group
     * is logged as a warning.
     */
    @Override
    public boolean haveSolutionPlugins(File solutionPluginsRootDir) {

        if(solutionPluginsRootDir.exists()) {

            FileFilter solutionPluginFileFilter = new FileFilter() {

                @Override
                public boolean accept(File file) {

                    if(file.isFile()){
                        boolean isSolutionPluginFile = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file);
                        if(!isSolutionPluginFile) {
                            log.warn(String.format("插件根目录%s下存在无效的插件文件%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionPluginFile;
                    }else if(file.isDirectory()){
                        boolean isSolutionPluginDir = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file);
                        if(!isSolutionPluginDir) {
                            log.warn(String.format("插件根目录%s下存在无效的插件目录%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionPluginDir;
                    }
                    return false;
                }
            };

            File[] solutionPluginRoots = solutionPluginsRootDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }});
            if(solutionPluginRoots != null && solutionPluginRoots.length > 0) {
                for(File file : solutionPluginRoots) {
                    // listFiles applies the filter to every entry of the group before returning,
                    // so warnings are logged for all invalid entries in that group even when a
                    // valid one exists.
                    File[] files = file.listFiles(solutionPluginFileFilter);
                    if(files != null && files.length > 0) {
                       return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A source plugin directory must contain binary/classes, binary/lib, model/got and
     * model/resource, plus ApplicationPlugin.xml either in the directory itself or in model; any
     * gap yields false.
     */
    @Override
    public boolean isSolutionPluginDir(File file) {

        if (!file.exists()) {
            return false;
        } else if(file.isDirectory()){
            File binaryDir = new File(file, "binary");
            if(binaryDir.isDirectory() && binaryDir.exists()){

                File binary_classes_Dir = new File(binaryDir, "classes");
                if(binary_classes_Dir.isDirectory() && binary_classes_Dir.exists()){
                    File binary_lib_Dir = new File(binaryDir, "lib");
                    if(binary_lib_Dir.isDirectory() && binary_lib_Dir.exists()){
                        //验证model目录结构
                        File modelDir = new File(file, "model");
                        if(modelDir.isDirectory() && modelDir.exists()){
                            File model_got_Dir = new File(modelDir, "got");
                            if(model_got_Dir.isDirectory() && model_got_Dir.exists()){
                                File model_resources_Dir = new File(modelDir, "resource");
                                if(model_resources_Dir.isDirectory() && model_resources_Dir.exists()){
                                    //验证层配置文件是否存在
                                    File solutionPluginConfigFile = new File(file, "ApplicationPlugin.xml");
                                    if(!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()){
                                        solutionPluginConfigFile = new File(modelDir, "ApplicationPlugin.xml");
                                        if(!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()){
                                            return false;
                                        }else{
                                            return true;
                                        }
                                    }else{
                                        return true;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the name is checked: an existing regular file whose name ends with ".plugin",
     * case-sensitively, so "crm.PLUGIN" is rejected; the archive contents are not inspected.
     */
    @Override
    public boolean isSolutionPluginFile(File file) {

        if (!file.exists()) {
            return false;
        } else if (file.isFile() && (file.getName().endsWith(".plugin"))) {
            return true;
        }
        return false;

    }

}
