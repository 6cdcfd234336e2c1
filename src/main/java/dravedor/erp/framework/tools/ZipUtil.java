package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 压缩工具：文本压缩（GZIP）以及zip文件的打包和解包
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * 将文本按UTF-8编码后以GZIP格式压缩
	 *
	 * @param text 文本
	 * @return GZIP压缩后的字节
	 */
	public static byte[] compress(String text) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The GZIP stream must be closed before toByteArray so its trailer is written.
		// Try-with-resources does that.
		try (GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream)) {
			gzipStream.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "压缩文本错误", e);
		}
		return byteStream.toByteArray();
	}

	/**
	 * 将zip文件解压到指定目录
	 *
	 * @param zipPath zip文件路径
	 * @param destDir 目标目录
	 */
	public static void unZipFiles(String zipPath, String destDir) throws IOException {
		File destDirFile = new File(destDir);
		destDirFile.mkdirs();
		// The canonical form resolves ".." and links, so each entry's target can be compared with
		// the destination.
		String destCanonicalPath = destDirFile.getCanonicalPath();
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDirFile, entry.getName());
				String targetCanonicalPath = target.getCanonicalPath();
				// Rejects entries such as "../x" that resolve outside destDir. The separator
				// suffix stops "/dest-other" from passing as a prefix match on "/dest".
				if (!targetCanonicalPath.equals(destCanonicalPath) && !targetCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
					throw new IOException("zip条目路径超出目标目录: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A zip need not list directory entries before its files, so parent directories
				// are created here.
				target.getParentFile().mkdirs();
				// An existing file at the target path is overwritten.
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

	/**
	 * 将文件和目录打包为zip文件
	 *
	 * @param zipFile   生成的zip文件
	 * @param entryPath 文件在zip中所处的目录，null表示根目录
	 * @param files     需要打包的文件或目录
	 */
	public static void zipFiles(File zipFile, String entryPath, File[] files) throws IOException {
		try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// Ensures entryPath ends with a slash, e.g. "lib" becomes "lib/". Null or empty places
			// entries at the root.
			String basePath = entryPath == null || entryPath.isEmpty() ? "" : (entryPath.endsWith("/") ? entryPath : entryPath + "/");
			for (File file : files) {
				addZipEntry(zipStream, basePath, file);
			}
		}
	}

	private static void addZipEntry(ZipOutputStream zipStream, String basePath, File file) throws IOException {
		if (file.isDirectory()) {
			String dirPath = basePath + file.getName() + "/";
			// The explicit directory entry keeps empty directories in the archive.
			zipStream.putNextEntry(new ZipEntry(dirPath));
			zipStream.closeEntry();
			// listFiles returns null when the directory cannot be read, and such a directory is
			// stored empty.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addZipEntry(zipStream, dirPath, child);
				}
			}
		} else {
			// Names are joined with "/" rather than File.separator, as zip entry names require.
			zipStream.putNextEntry(new ZipEntry(basePath + file.getName()));
			try (InputStream in = new FileInputStream(file)) {
				IOUtils.copy(in, zipStream);
			}
			zipStream.closeEntry();
		}
	}
}
