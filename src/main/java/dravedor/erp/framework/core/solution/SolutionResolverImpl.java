/*
 * Finds ERP solutions under a root directory and turns each one into a SolutionDefinition. A
 * candidate is either a ".app" archive, which is unzipped into a fresh temp directory and marked
 * Package mode, or a directory with the full binary and model layout, which is marked Source mode.
 * resolveSolutions lists the candidates in name order, resolves each one through resolveSolution
 * and resolveSolutionDir, and merges the results by solution id so that a package replaces a
 * source copy. resolveSolutionDir unpacks an optional ".got" archive into the model directory. It
 * then reads Application.xml into the definition and its layer and GOT dependency lists.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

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

public class SolutionResolverImpl implements SolutionResolver{
	private static Logger log = Logger.getLogger(SolutionResolverImpl.class);
	/**
	 * Resolves every candidate under solutionsPath. A candidate that fails to resolve is logged
	 * and skipped. Two candidates with the same id and the same deployment mode throw out of the
	 * loop, so the whole call aborts and no list is returned.
	 */
	@Override
	public List<SolutionDefinition> resolveSolutions(String solutionsPath) throws IOException {		
		log.info(String.format("开始解析方案，方案的根目录为：%s", solutionsPath));
		final List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
				
		File solutionsDir = new File(solutionsPath);
		
		// Throws if the path is missing or is not a directory; otherwise the candidates come back
		// sorted by name.
		List<File> files = findSolutionFiles(solutionsDir);

		log.info(String.format("遍历解析目录中的方案，共找到%s个方案包或方案文件夹",files.size()));		
		
		files.stream().forEach(file->{			
			log.info(String.format("开始解析方案：%s",file.getName()));
			SolutionDefinition solutionDefinition = null;
			try {
				solutionDefinition = resolveSolution(file);
			} catch (Exception e) {
				log.warn(String.format("方案解析错误：%s", file.getName()), e);
				// Returning from the lambda skips only this candidate; the remaining files are
				// still processed.
				return;
			} 

			synchronized(solutions){
				SolutionDefinition existedSolution = this.findSolutionById(solutions, solutionDefinition.getSolutionId());
				if(existedSolution ==null){
					// Inserting at index 0 reverses the name order: for candidates "a.app" and "b"
					// with different ids, the returned list is [b, a].
					solutions.add(0,solutionDefinition);
				}
				else{
					// Logged for every id clash, including the case where the new source copy is
					// then ignored.
					log.warn(String.format("系统中存在两个Id为%s方案，将以Package部署模式的方案优先！",solutionDefinition.getSolutionId()));
					if( existedSolution.getDeploymentMode()==SolutionDeploymentMode.Source &&
							solutionDefinition.getDeploymentMode() ==SolutionDeploymentMode.Package ){
						//如果当前方案是包，则用包的方案替换源码方案
						this.removeSolutionsById(solutions, solutionDefinition.getSolutionId());
						solutions.add(0,solutionDefinition);						
					}
					else if( existedSolution.getDeploymentMode()==SolutionDeploymentMode.Package &&
							solutionDefinition.getDeploymentMode() ==SolutionDeploymentMode.Source ){
						//如果已经存在的是包的方案，则忽略当前方案
					}
					else if( existedSolution.getDeploymentMode()==SolutionDeploymentMode.Package &&
							solutionDefinition.getDeploymentMode() ==SolutionDeploymentMode.Package ){
						//存在两个包的方案，抛出异常
						throw new ERPException(ERPExceptionType.WARN,String.format("系统中存在两个Package部署模式的%s方案！", solutionDefinition.getSolutionName()));
					}
					else if( existedSolution.getDeploymentMode()==SolutionDeploymentMode.Source &&
							solutionDefinition.getDeploymentMode() ==SolutionDeploymentMode.Source ){
						//存在两个源代码的方案，抛出异常
						throw new ERPException(ERPExceptionType.WARN,String.format("系统中存在两个源代码部署模式的%s方案！", solutionDefinition.getSolutionName()));
					}	
				}
			}
			
		});

		return solutions;
	}

	/**
	 * The deployment mode is set here after resolving, so resolveSolutionDir itself never decides
	 * between Package and Source.
	 */
	@Override
	public SolutionDefinition resolveSolution(File solutionPath) throws IOException {
		SolutionDefinition solution = null;
		if(solutionPath.isFile() && isSolutionFile(solutionPath)){
			//这是一个方案包，解压后解析
			solution = resolveSolutionPackage(solutionPath.getAbsolutePath());
			solution.setDeploymentMode(SolutionDeploymentMode.Package);
		}
		else if(solutionPath.isDirectory() && isSolutionDir(solutionPath)){
			solution = resolveSolutionDir(solutionPath);
			solution.setDeploymentMode(SolutionDeploymentMode.Source);
		}
		else{
			// A path that is neither a ".app" file nor a directory with the full layout ends here;
			// resolveSolutions logs it and skips it.
			throw new ERPException(String.format("解析方案错误：%s并不符合方案规范！", solutionPath.getAbsolutePath()));
		}
		
		return solution;
	}
	
	/**
	 * 在指定的方案库根目录下，搜索方案
	 * 查找的方案将按升序排列方
	 * @param solutionsDir 方案库根目录
	 */
	protected List<File> findSolutionFiles(File solutionsDir){
		if(!solutionsDir.exists() || !solutionsDir.isDirectory()){
			throw new ERPException(ERPExceptionType.WARN,String.format("指定的路径并不是一个合法的方案定义根目录：%s", solutionsDir.getAbsolutePath()));
		}

		// The filter applies the same two checks that resolveSolution uses, so each listed entry
		// matches one of its first two branches.
		File[] files = solutionsDir.listFiles(new FileFilter() {				
			@Override
			public boolean accept(File file) {
				if(file.isFile()){
					return isSolutionFile(file);
				}
				else if(file.isDirectory()){
					return isSolutionDir(file);
				}

				return false;
			}
		});
		
		// Sorting uses String.compareTo, so the order is case-sensitive: "Zeta" sorts before
		// "alpha".
		if(files!=null && files.length>1){
			Arrays.sort(files,  new Comparator() {
				public int compareFileNames(File o1, File o2) {
					return o1.getName().compareTo(o2.getName());
				}
				@Override
				public int compare(Object o1, Object o2) {
					return compareFileNames((File)o1 ,(File)o2);
				}
			});
		}
		
		// listFiles returns null when the directory cannot be listed, which gives an empty list.
		// The Arrays.asList result is fixed-size.
		return files == null?Collections.EMPTY_LIST:Arrays.asList(files);
	}

	/**
	 * 判断制定的方案虚拟目录根目录下是否存在方案
	 * @param solutionRootDir 方案虚拟目录根目录
	 * @return 如果存在方案将返回true，否则返回false
	 */
	@Override
	public boolean haveSolutions(File solutionRootDir) {
		if(!solutionRootDir.exists()){
			return false;
		}

		// Unlike findSolutionFiles, this filter logs a warning for each entry that fails the
		// checks. Invalid entries are reported, but they do not make the result false by
		// themselves.
		File[]  solutions = solutionRootDir.listFiles(new FileFilter() {				
			@Override
			public boolean accept(File file) {
				if(file.isFile()){
					boolean isSolutionFile = isSolutionFile(file);
					if(!isSolutionFile){
						log.warn(String.format("方案根目录%s下存在无效的方案文件%s", solutionRootDir.getAbsolutePath(), file.getName()));
					}
					return isSolutionFile;
				}
				else if(file.isDirectory()){
					boolean isSolutionDir = isSolutionDir(file);
					if(!isSolutionDir){
						log.warn(String.format("方案根目录%s下存在无效的方案目录%s", solutionRootDir.getAbsolutePath(), file.getName()));
					}
					return isSolutionDir;
				}

				return false;
			}
		});

		// True as soon as one valid candidate exists.
		if(solutions !=null && solutions.length>0){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * 判断文件夹是否是一个方案定义
	 * 一个方案的定义应该是下列形式的目录结构
	 * 
	 * 
	 * |  model
	 * |   |  got
	 * |   \  resource
	 * |   || Application.xml（也可位于方案根目录）
	 * |  
	 * |  binary
	 * |    | classes 
	 * |	  \lib
	 */
	@Override
	public boolean isSolutionDir(File file){
		if(!file.exists()){
			return false;
		}
		
		if(file.isDirectory()){
			// Each nested check requires one more part in turn: binary/classes, binary/lib,
			// model/got and model/resource. If any part is missing, the method returns false.
			File binaryDir = new File(file, "binary");
			if(binaryDir.isDirectory() && binaryDir.exists()){
				File binary_classes_Dir = new File(binaryDir, "classes");
				if(binary_classes_Dir.isDirectory() && binary_classes_Dir.exists()){
					File binary_lib_Dir = new File(binaryDir, "lib");
					if(binary_lib_Dir.isDirectory() && binary_lib_Dir.exists()){
						File modelDir = new File(file, "model");
						if(modelDir.isDirectory() && modelDir.exists()){
							File model_got_Dir= new File(modelDir, "got");				
							if(model_got_Dir.isDirectory() && model_got_Dir.exists()){
								File model_resources_Dir = new File(modelDir, "resource");
								if(model_resources_Dir.isDirectory() && model_resources_Dir.exists()){
									// Application.xml at the solution root is checked first, and
									// model/Application.xml is the fallback, matching the lookup
									// in resolveSolutionDir.
									File solutionConfigFile = new File(file,"Application.xml");
									if(solutionConfigFile.isFile() && solutionConfigFile.exists()){
										return true;
									}
									else{
										solutionConfigFile = new File(modelDir,"Application.xml");
										if(solutionConfigFile.isFile() && solutionConfigFile.exists()){
											return true;
										}
										else{
											return false;
										}

									}
								}
								else{
									return false;
								}
							}
							else{
								return false;
							}
						}
						else{
							return false;
						}
					}
					else{
						return false;
					}
					
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}					
		}
		else
		{
			return false;
		}
	}

	/**
	 * 判断文件是否是一个方案文件
	 * 方案文件以 '.app' 为文件扩展名
	 */
	@Override
	public boolean isSolutionFile(File file){
		if(!file.exists()){
			return false;
		}
		
		// The suffix check is case-sensitive, so "crm.APP" is rejected.
		if(file.isFile() && file.getName().endsWith(".app")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns the first match or null; it is called only inside the synchronized block in
	 * resolveSolutions.
	 */
	private SolutionDefinition findSolutionById(List<SolutionDefinition> solutions,String solutionId) {
		for(SolutionDefinition solution :solutions){
			if(solution.getSolutionId().equals(solutionId)){
				return solution;
			}
		}
		
		return null;
	}
	
	private void removeSolutionsById(List<SolutionDefinition> solutions,String solutionId) {
		// Walking from the end means remove(i) shifts only entries already visited, so consecutive
		// matches are all removed.
		for(int i = solutions.size()-1;i>=0;i--){
			if(solutions.get(i).getSolutionId().equals(solutionId)){
				solutions.remove(i);
			}
		}
	}
	
	protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException{
		File solutionFile = new File(solutionPath);
		
		// The name ends with nanoTime; for example, "crm.app" gives
		// extract_solutions/crm@123456789 under the temp directory. Repeated extractions of one
		// package therefore get separate directories.
		File solutionTempDir = new File(FileUtils.getTempDirectory(), 
											String.format("/extract_solutions/%s@%s",
													 FilenameUtils.getBaseName(solutionFile.getName()),
													 System.nanoTime()));
		if(solutionTempDir.exists()){
			if(solutionTempDir.isDirectory()){
				try {
					FileUtils.deleteDirectory(solutionTempDir);
				} catch (IOException e) {
					// If the old directory cannot be deleted, a random UUID name directly under
					// the temp directory is used instead.
					solutionTempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
				}
			}
			else{
				solutionTempDir.delete();
			}
		}

		// Creates the directory, including the extract_solutions parent, before unzipping into it.
		solutionTempDir.mkdirs();
		ZipUtil.unZipFiles(solutionPath, solutionTempDir.getAbsolutePath());
		// The extracted tree is parsed like a source directory; resolveSolution sets Package mode
		// afterwards.
		return resolveSolutionDir(solutionTempDir);
	}
	
	
	/**
	 * Only model and binary are required here, and the finer layout checked by isSolutionDir is
	 * not checked again. An unzipped package therefore needs only these two directories plus
	 * Application.xml.
	 */
	protected SolutionDefinition resolveSolutionDir(File solutionDir) {
		File modelDir = new File(solutionDir, "model");
		if (!modelDir.isDirectory() || !modelDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误：%s", solutionDir.getAbsolutePath()));
		}

		File binaryDir = new File(solutionDir, "binary");
		if (!binaryDir.isDirectory() || !binaryDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误：%s", solutionDir.getAbsolutePath()));
		}

		try {
			File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathName) {
					return pathName.isFile() && pathName.getName().endsWith(".got");
				}
			});
			// Zero ".got" files is allowed. Exactly one is unzipped into the model directory
			// itself, and two or more throw.
			if (gotPackageFiles != null && gotPackageFiles.length != 0) {
				if (gotPackageFiles.length == 1) {
					ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), modelDir.getAbsolutePath());
				} else {
					throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionDir.getAbsolutePath()));
				}
			}
		} catch (IOException e) {
			throw new ERPException("解析方案时出现错误", e);
		}

		try {
			File solutionConfigFile = new File(solutionDir, "Application.xml");
			// Falls back to model/Application.xml when the root copy is absent. If neither exists,
			// opening the FileInputStream fails and the outer catch wraps the error.
			if (!solutionConfigFile.exists()) {
				solutionConfigFile = new File(modelDir, "Application.xml");
			}
			
			Reader reader = new InputStreamReader(new FileInputStream(solutionConfigFile), "UTF-8");
			// The first character is read to consume a leading byte order mark.
			int bom = reader.read();

			// 首字符不是BOM时重新打开，以免丢失第一个字符
			if (bom != 0xFEFF && bom != 0xFFFE) {
				reader.close();
				reader = new InputStreamReader(new FileInputStream(solutionConfigFile), "UTF-8");
			}
			SAXReader builder = new SAXReader(false);
			// External general and parameter entities are turned off, so the XML cannot pull in
			// outside files or URLs.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			try {
				doc = builder.read(reader);
			} finally {
				reader.close();
			}

			Element root = doc.getRootElement();

			String rootName = root.getName();

			// This ERPException is caught by the outer catch and rethrown wrapped in the generic
			// parse error.
			if (!"solution".equals(rootName)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("方案的定义不合法：%s", solutionConfigFile.getAbsolutePath()));
			}

			// elementText returns null for a missing child, so id, name, desc and frameworkVersion
			// can be null; only label and version get defaults.
			String solutionId = root.elementText("id");
			String solutionName = root.elementText("name");
			String solutionLabel = root.elementText("label");
			String solutionDesc = root.elementText("desc");
			String solutionVersion = root.elementText("version");
			String frameworkVersion = root.elementText("frameworkVersion");
			
			SolutionDefinition solution = new SolutionDefinition();

			solution.setSolutionId(solutionId);
			solution.setSolutionName(solutionName);
			if (StringUtils.isBlank(solutionLabel))
				solution.setSolutionLabel("");
			else
				solution.setSolutionLabel(solutionLabel);
			solution.setSolutionDescription(solutionDesc);
			// A blank version, for example "  ", becomes "1.0".
			if (StringUtils.isBlank(solutionVersion))
				solution.setSolutionVersion("1.0");
			else
				solution.setSolutionVersion(solutionVersion);
			solution.setFrameworkVersion(frameworkVersion);
			
			Element layerDependencies = root.element("layerDependencies");

			if (layerDependencies != null) {

				// Every child element is treated as one dependency, whatever its tag name.
				List elements = layerDependencies.elements();

				for (Object element : elements) {
					Element layerDependencyElement = (Element) element;
					String layer = layerDependencyElement.elementText("layer");
					String namespace = layerDependencyElement.elementText("namespace");
					// A blank namespace is stored as "" rather than null.
					if (StringUtils.isBlank(namespace))
						namespace = "";
					String version = layerDependencyElement.elementText("version");

					SolutionLayerDependency layerDependency = new SolutionLayerDependency();
					layerDependency.setLayerName(layer);
					layerDependency.setNamespace(namespace);
					layerDependency.setLayerVersion(version);

					solution.getLayerDependencies().add(layerDependency);
				}
			}

			Element gotDependencies = root.element("gotDependencies");

			if (gotDependencies != null) {
				List elements = gotDependencies.elements();

				for (Object element : elements) {
					Element gotDependencyElement = (Element) element;

					String layer = gotDependencyElement.elementText("layer");
					String gotType = gotDependencyElement.elementText("got-type");
					String gotId = gotDependencyElement.elementText("got-id");
					String gotName = gotDependencyElement.elementText("got-name");

					SolutionGOTDependency gotDependency = new SolutionGOTDependency();
					gotDependency.setLayer(layer);
					// EntityType.valueOf needs the exact constant name. An unknown or missing
					// got-type throws, the outer catch wraps the error, and the whole solution
					// fails.
					gotDependency.setGOTType(EntityType.valueOf(gotType));
					gotDependency.setGOTId(gotId);
					gotDependency.setGOTName(gotName);

					solution.getGOTDependencies().add(gotDependency);
				}
			}

			solution.setSolutionDir(solutionDir);
			solution.setSolutionModelDir(modelDir);
			// The binary directory is built again from solutionDir and is the same path that was
			// checked above.
			solution.setSolutionBinaryDir(new File(solutionDir, "binary"));

			return solution;
		} catch (Exception e) {
			throw new ERPException("解析方案时出现错误", e);
		}
	}

}
