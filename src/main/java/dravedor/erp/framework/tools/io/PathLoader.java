/*
 * Turns a path written relative to this class's package into a URL under the classpath root.
 * getPath prefixes one "../" per package level, splits off the leading run of "../", strips that
 * many directories from the context class loader's root URL, and appends the rest.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.logging.Logger;

import java.net.URL;

/**
 * 按相对当前类路径，获取类路径下资源的URL工具类，其包括采用相对路径计算来规整出文件存放路径。
 */
public class PathLoader {
	private static Logger log = Logger.getLogger(PathLoader.class);
	/**
	 * 默认构造函数。
	 */
	protected PathLoader() {
	}

	/**
	 * 目标类的路径与编译后根路径的相对路径表示。
	 */
	protected static String absolutePath() {
		// The package segment count is the dot-split count minus the class name:
		// dravedor.erp.framework.tools.io.PathLoader has 6 parts, giving five "../".
		return PathLoader.repeatString(
				PathLoader.class.getName().split("\\.").length - 1, "../");
	}

	/**
	 * 按相对当前类路径，获取可执行资源的URL路径。
	 * @param path
	 *            String 相对当前类路径。
	 * @return URL 计算出当前类路径相对路径的URL对象。
	 */
	public static URL getPath(String path) {
		URL resourceAbsoluteURL = null;
		try {
			// 获取与当前类存放路径与相对路径间的层级关系
			path = PathLoader.absolutePath() + path;
			// 如果路径中不包含"../"，则递归调用getPath
			if (path.indexOf("../") < 0) {
				return PathLoader.getPath(path);
			}

			// 取得类路径根目录
			String classPath = Thread.currentThread().getContextClassLoader()
					.getResource("").toString();
			// 取得输入相对路径中的资源路径
			if (path.substring(0, 1).equals("/"))
				path = path.substring(1);
			// The prefix runs through the last "../", so any climbs the caller wrote are counted
			// together with the package-depth ones.
			String wildcardString = path.substring(0,
					path.lastIndexOf("../") + 3);
			// With input "../conf/a.xml", the prefix holds six "../" and what remains is
			// "conf/a.xml".
			path = path.substring(path.lastIndexOf("../") + 3);
			
			// 取得输入相对路径中层级数
			int containSum = PathLoader.countOccurrences(wildcardString, "../");
			// 根据层级数截取类路径
			classPath = PathLoader.stripPathLevels(classPath, "/", containSum);
			// 计算要取得资源的URL
			String resourceAbsolutePath = classPath + path;
			// 取得该层级下符合条件的资源路径
			resourceAbsoluteURL = new URL(resourceAbsolutePath);
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged, and checked ones such as
			// MalformedURLException are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return resourceAbsoluteURL;
	}
	
	
	/*
	 * 计算参数中字符串含有特定字符串的个数
	 * @param source 源字符串
	 * @param Dest 要被计算的字符串
	 * @return 返回含源字符串包含特定字符串的个数
	 */
	private static int countOccurrences(final String source, final String dest) {
		int containSum = 0;
		int destLength = dest.length();
		String sourceTmp = source;
		// Each match drops destLength characters from the front, so the count is exact for a
		// string made only of back-to-back "../" like the prefix built in getPath.
		while (sourceTmp.indexOf(dest) >= 0) {
			containSum++;
			sourceTmp = sourceTmp.substring(destLength);
		}
		return containSum;
	}

	/**
	 * 从末尾起删除目标字符串中指定层级的路径内容。
	 * 
	 * @param source
	 *            源字符串
	 * @param dest
	 *            层级分隔符
	 * @param num
	 *            要删除的层级
	 * @return 删除指定层级后的字符串
	 */
	private static String stripPathLevels(final String source,
			final String dest, final int num) {
		String sourceTmp = source;
		// Each pass searches from length-2 to skip the trailing separator, and then keeps that
		// separator. For example, file:/app/WEB-INF/classes/ becomes file:/app/WEB-INF/.
		for (int i = 0; i < num; i++) {
			// 取得要删除路径层级级的起始字符
			int lastIndex = sourceTmp.lastIndexOf(dest, sourceTmp.length() - 2);
			// 取得要删除路径层级级及后字符
			sourceTmp = sourceTmp.substring(0, lastIndex + 1);
		}
		return sourceTmp;
	}

	/*
	 * 创建指定层级长度内容
	 * 
	 * @param num 要创建的层级数
	 * 
	 * @param content 层级内的内容
	 * 
	 * @return 返回num层content的组合字符
	 */
	private static String repeatString(final int num, final String content) {
		int number = num;
		String ret = "";
		// A num of zero or less gives an empty string.
		while (number > 0) {
			ret += content;
			number--;
		}
		return ret;
	}
}
