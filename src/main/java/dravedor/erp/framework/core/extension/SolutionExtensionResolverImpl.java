/*
 * Finds solution extensions under a root directory and turns each into a
 * SolutionExtensionDefinition. An extension is either a packaged archive ending in .app.ext or a
 * source directory with a fixed layout. resolveSolutionExtensions keeps the entries that pass
 * isExtensionFile or isExtensionDir and resolves each one through resolveSolutionExtension.
 * Archives are first unpacked into a temporary directory, and both kinds then go through
 * resolveExtensionDir, which extracts a single .got model package and reads Extension.xml. The
 * deployment mode is set after parsing and decides which entry wins when two share an identity.
 */
package dravedor.erp.framework.core.extension;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Holds no state besides the static logger, and every call builds its results from scratch.
 */
public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {

	private static Logger log = Logger.getLogger(SolutionExtensionResolverImpl.class);
	
	@Override
	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath)
			throws IOException {
		log.info(String.format("开始解析方案扩展包，方案扩展包的根目录为：%s", solutionExtensionsPath));
		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<SolutionExtensionDefinition>();
		File solutionExtensionsDir = new File(solutionExtensionsPath);
		// A missing path or a plain file is rejected with a WARN ERPException before listing,
		// because listFiles would otherwise return null for it.
		if(!(solutionExtensionsDir.exists() && solutionExtensionsDir.isDirectory())){
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的方案扩展包定义根目录：%s", solutionExtensionsPath));
		}
		// Only .app.ext archives and directories that pass the full layout check survive this
		// filter. Other entries are dropped without logging, unlike in haveSolutionExtensions.
		File[] files = solutionExtensionsDir.listFiles(
			new FileFilter(){
				@Override
				public boolean accept(File file) {
					if(file.isFile()){
						return isExtensionFile(file);
					}else if(file.isDirectory()){
						return isExtensionDir(file);
					}
					return false;
				}
			}
		);
		log.info(String.format("遍历解析目录中的扩展包，共找到%s个扩展包或扩展文件夹", files.length));
		// If one entry fails to resolve, the error is logged and only that entry is skipped. A
		// same-mode duplicate thrown below escapes the lambda and aborts the whole scan.
		Arrays.asList(files).stream().forEach(
				file -> {
					log.info(String.format("开始解析方案扩展包：%s", file.getName()));
					SolutionExtensionDefinition solutionExtension = null;
					try{
						solutionExtension = resolveSolutionExtension(file);
					}catch(Exception e){
						log.warn(String.format("扩展解析错误：%s", file.getName()), e);
						return;
					}
					// Lookup and insertion on the shared result list happen under its own lock, so
					// the check and the add stay together.
					synchronized(solutionExtensions){
						// Duplicates are found by solution name, while the replacement branch
						// below removes entries by solution ID.
						SolutionExtensionDefinition existedSolutionExtension = findExtensionBySolutionName(solutionExtensions, solutionExtension.getSolutionName());
						if(existedSolutionExtension==null){
							// New entries are prepended, so the result is the reverse of the
							// listing order: listed a, b, c return as [c, b, a].
							solutionExtensions.add(0, solutionExtension);
						}else{
							// 如果存在两个方案ID相同的方案扩展包，则以Package部署相同的方案扩展包优先
							log.warn(String.format("系统中存在两个Id为%s方案扩展包，将以Package部署模式的方案扩展包优先！", solutionExtension.getSolutionDefinition().getSolutionId()));
							// A Package entry always wins over a Source entry, whichever was
							// listed first. Here it replaces an earlier Source entry, and the next
							// branch keeps it when it came first.
							if(existedSolutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Source
									&& solutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Package){
								removeExtensionsBySolutionId(solutionExtensions, solutionExtension.getSolutionDefinition().getSolutionId());
								solutionExtensions.add(0, solutionExtension);
							}else if(existedSolutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Package
									&& solutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
								// skip
							}else if(existedSolutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Package
									&& solutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Package){
								throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个Package部署模式的%s方案扩展包！", solutionExtension.getSolutionDefinition().getSolutionId()));
							}else if(existedSolutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Source
									&& solutionExtension.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
								throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个源代码部署模式的%s方案扩展包！", solutionExtension.getSolutionDefinition().getSolutionId()));
							}
						}
					}
				}
			);
		return solutionExtensions;
	}

	@Override
	public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) throws IOException {
		SolutionExtensionDefinition solutionExtension = null;
		// The kind is checked again here, so the method works on any File passed in directly. The
		// mode is stamped afterwards because resolveExtensionDir cannot tell whether its directory
		// came from an archive.
		if (solutionExtensionPath.isFile() && isExtensionFile(solutionExtensionPath)) {
			solutionExtension = unpackAndResolveExtension(solutionExtensionPath.getAbsolutePath());
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Package);
		} else if (solutionExtensionPath.isDirectory() && isExtensionDir(solutionExtensionPath)) {
			solutionExtension = resolveExtensionDir(solutionExtensionPath);
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Source);
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s并不是符合方案扩展包规范的got包！", solutionExtensionPath.getName()));
		}

		return solutionExtension;
	}
	
	@Override
	public boolean haveSolutionExtensions(File solutionExtensionsRootDir) {
		if (!solutionExtensionsRootDir.exists()) {
			// 扩展包的根目录不存在，无遍历必要
			return false;
		}
		// Checks go through the resolver registered in ObjectContainer rather than this instance,
		// so that implementation's rules apply. Each rejected entry is logged as a warning.
		File[] solutionExtensions = solutionExtensionsRootDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isFile()) {
					boolean isSolutionFile = ObjectContainer.getInstance(SolutionExtensionResolver.class)
							.isExtensionFile(file);
					if (!isSolutionFile) {
						log.warn(String.format("扩展根目录%s下存在无效的扩展文件%s", solutionExtensionsRootDir.getAbsolutePath(),
								file.getName()));
					}
					return isSolutionFile;
				} else if (file.isDirectory()) {
					boolean isSolutionDir = ObjectContainer.getInstance(SolutionExtensionResolver.class)
							.isExtensionDir(file);
					if (!isSolutionDir) {
						log.warn(String.format("扩展根目录%s下存在无效的扩展目录%s", solutionExtensionsRootDir.getAbsolutePath(),
								file.getName()));
					}
					return isSolutionDir;
				} else {
					return false;
				}
			}
		});
		// listFiles returns null when the directory cannot be read, and this counts the same as an
		// empty directory.
		if (solutionExtensions == null || solutionExtensions.length <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isExtensionDir(File extensionDir) {
		if (!(extensionDir.exists() && extensionDir.isDirectory())) {
			return false;
		}

		// 验证binary目录,binary/classes目录,binary/lib目录
		File binaryDir = new File(extensionDir, "binary");
		// The checks run in this order: binary, binary/classes, binary/lib, model, model/got,
		// model/resource, then Extension.xml. The first missing piece is logged at info level and
		// returns false.
		if (!(binaryDir.isDirectory() && binaryDir.exists())) {
			log.info(String.format("无效的扩展目录%s，缺少%s子目录", extensionDir.getAbsolutePath(),
					"binary"));
			return false;
		}
		File binary_classes_Dir = new File(binaryDir, "classes");
		if (!(binary_classes_Dir.isDirectory() && binary_classes_Dir.exists())) {
			log.info(
					String.format("无效的扩展目录%s，缺少%s/classes子目录", extensionDir.getAbsolutePath(),
							"binary"));
			return false;
		}
		File binary_lib_Dir = new File(binaryDir, "lib");
		if (!(binary_lib_Dir.isDirectory() && binary_lib_Dir.exists())) {
			log.info(
					String.format("无效的扩展目录%s，缺少%s/lib子目录", extensionDir.getAbsolutePath(),
							"binary"));
			return false;
		}

		// 验证model目录,model/got目录,model/resource目录
		File modelDir = new File(extensionDir, "model");
		if (!(modelDir.isDirectory() && modelDir.exists())) {
			log.info(String.format("无效的扩展目录%s，缺少%s子目录", extensionDir.getAbsolutePath(),
					"model"));
			return false;
		}
		File model_got_Dir = new File(modelDir, "got");
		if (!(model_got_Dir.isDirectory() && model_got_Dir.exists())) {
			log.info(
					String.format("无效的扩展目录%s，缺少%s/got子目录", extensionDir.getAbsolutePath(),
							"model"));
			return false;
		}
		File model_resources_Dir = new File(modelDir, "resource");
		if (!(model_resources_Dir.isDirectory() && model_resources_Dir.exists())) {
			log.info(String.format("无效的扩展目录%s，缺少%s/resource子目录", extensionDir.getAbsolutePath(),
					"model"));
			return false;
		}

		// 验证Extension.xml配置文件
		File extensionConfigFile = new File(extensionDir, "Extension.xml");
		// Extension.xml must be a regular file; a directory with that name fails.
		if (extensionConfigFile.isFile() && extensionConfigFile.exists()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isExtensionFile(File file) {
		if (!file.exists()) {
			return false;
		}
		// Only the name suffix is checked, never the contents: sales.app.ext passes, while
		// sales.ext or sales.app.ext.bak do not.
		if (file.isFile() && file.getName().endsWith(".app.ext")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first stored definition whose name equals the given one, or null when there is
	 * none.
	 */
	private SolutionExtensionDefinition findExtensionBySolutionName(List<SolutionExtensionDefinition> solutionExtensions, String solutionName){
		for(SolutionExtensionDefinition solutionExtension:solutionExtensions){
			if(solutionExtension.getSolutionName().equals(solutionName)){
				return solutionExtension;
			}
		}
		return null;
	}
	
	/**
	 * The loop walks backwards so that removing index i never shifts the indexes still to be
	 * visited. Every match is removed, not just the first.
	 */
	private void removeExtensionsBySolutionId(List<SolutionExtensionDefinition> solutionExtensions, String solutionId){
		int size = solutionExtensions.size();
		for(int i=size-1;i>=0;i--){
			if(solutionExtensions.get(i).getSolutionDefinition().getSolutionId().equals(solutionId)){
				solutionExtensions.remove(i);
			}
		}
	}
	
	private SolutionExtensionDefinition unpackAndResolveExtension(String solutionExtensionPath) throws IOException{
		File solutionExtensionFile = new File(solutionExtensionPath);
		File tmpDir = FileUtils.getTempDirectory(); 
		// The folder name joins the archive's base name with System.nanoTime(). For example,
		// sales.app.ext becomes extract_extensions/sales.app@ plus the nanosecond count, because
		// getBaseName strips only the last extension.
		File solutionExtensionTempDir = new File(tmpDir, String.format("/extract_extensions/%s@%s", FilenameUtils.getBaseName(solutionExtensionFile.getName()), System.nanoTime()));
		if(solutionExtensionTempDir.exists()){
			try{
				if(solutionExtensionTempDir.isDirectory()){
					FileUtils.deleteDirectory(solutionExtensionTempDir);
				}else{
					Files.delete(solutionExtensionTempDir.toPath());
				}
			}catch(IOException ex){
				// If a leftover at that path cannot be deleted, a new path under unpackextensions,
				// named by a random UUID, is used without checking whether it already exists.
				solutionExtensionTempDir = new File(tmpDir, String.format("/unpackextensions/%s", UUID.randomUUID().toString()));
			}
		}
		// mkdirs also creates the parent folders. The unpacked tree is then parsed exactly like a
		// source directory.
		solutionExtensionTempDir.mkdirs();
		ZipUtil.unZipFiles(solutionExtensionPath, solutionExtensionTempDir.getAbsolutePath());
		return resolveExtensionDir(solutionExtensionTempDir);
	}
	
	private SolutionExtensionDefinition resolveExtensionDir(File solutionExtensionDir){
		File modelDir = new File(solutionExtensionDir, "model");
		// Only model and binary are required here, which is looser than isExtensionDir, because
		// unpacked archives never pass through that check.
		if(!(modelDir.isDirectory() && modelDir.exists())){
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));
		}
		File binaryDir = new File(solutionExtensionDir, "binary");
		if(!(binaryDir.isDirectory() && binaryDir.exists())){
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));
		}
		
		// 解压got包
		try{
			File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile() && file.getName().endsWith(".got");
				}
			});
			// Zero .got files is accepted and leaves model as it is. More than one is rejected as
			// ambiguous. Exactly one is extracted straight into model.
			if (gotPackageFiles == null || gotPackageFiles.length == 0) {
				// 没有got包，无需解压
			} else if (gotPackageFiles.length != 1) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("扩展目录结构错误，层模型目录下存在多个%s文件：%s", ".got",
								solutionExtensionDir.getAbsolutePath()));
			} else {
				ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), modelDir.getAbsolutePath());
			}
		}catch(IOException ex){
			throw new ERPException("解析扩展时出现错误", ex);
		}
		
		// 解析配置
		try {
			File solutionExtensionConfigFile = new File(solutionExtensionDir,
					"Extension.xml");
			// The first character is read to detect a byte order mark. If it is not one, the
			// stream is reopened so that character is not lost. If it is one, it stays consumed
			// and the parser starts after it.
			Reader reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
			int bom = reader.read();
			if (bom != 0xFEFF && bom != 0xFFFE)// 如果第一个字符不是文本格式标记，丢弃并重新从流中读取
			{
				reader.close();
				reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
			}
			// The parser does not validate, and external entities and external DTD loading are
			// turned off, so only the file's own content is read.
			SAXReader builder = new SAXReader(false);
			// 不解析外部实体和外部DTD
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.read(reader);
			Element root = doc.getRootElement();

			// 解析扩展包配置
			String rootName = root.getName();
			// The root element must be named solutionExtension. elementText reads direct children
			// only and gives null for a missing one.
			if (!"solutionExtension".equals(rootName)) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("方案的定义不合法：%s", solutionExtensionConfigFile.getAbsolutePath()));
			}
			String solutionName = root.elementText("solutionName");
			String extensionVersion = root.elementText("version");
			String frameworkVersion = root.elementText("frameworkVersion");

			SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
			solutionExtension.setSolutionName(solutionName);
			// A blank or missing version defaults to 1.0, while solutionName and frameworkVersion
			// are stored exactly as read, possibly null.
			if (StringUtils.isBlank(extensionVersion)) {
				solutionExtension.setExtensionVersion("1.0");
			} else {
				solutionExtension.setExtensionVersion(extensionVersion);
			}
			solutionExtension.setFrameworkVersion(frameworkVersion);
			solutionExtension.setSolutionExtensionDir(solutionExtensionDir.getAbsolutePath());
			solutionExtension.setExtensionModelDir(modelDir.getAbsolutePath());
			solutionExtension.setExtensionBinaryDir(binaryDir.getAbsolutePath());

			return solutionExtension;
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("解析方案扩展包时出现错误：%s", solutionExtensionDir.getAbsolutePath()),
					e);
		}
	}
}
