package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案扩展解析器
 */
public interface SolutionExtensionResolver {
	List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) throws IOException;

	SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) throws IOException;

	boolean haveSolutionExtensions(File solutionExtensionsRootDir);

	boolean isExtensionDir(File extensionDir);

	boolean isExtensionFile(File file);
}
