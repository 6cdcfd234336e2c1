/*
 * Static helpers that forward each resource operation (list, read, write, delete, copy, move,
 * exists) to the ResourceManager looked up from ObjectContainer on every call. They also register
 * anonymous-access path patterns for the two resource servlets. No state is kept here; each call
 * depends on ObjectContainer supplying a ResourceManager at that moment.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ResourceUtils {
    /**
     * 列出指定路径资源文件列表
     *
     * @param path
     * @return
     */
    public static List<ResourceItem> listItems(final String path) {
        // Lists non-recursively by default.
        return listItems(path, false);
    }

    /**
     * 列出指定路径资源文件列表
     *
     * @param path
     * @param recursive
     * @return 返回未经排序的资源文件项列表
     */
    public static List<ResourceItem> listItems(final String path, final boolean recursive) {
        // Copies the manager's collection into a new ArrayList, so callers may modify the returned
        // list without touching the source collection; the order is whatever the manager yields.
        return new ArrayList<>(ObjectContainer.getInstance(ResourceManager.class).listItems(path, recursive));
    }

    /**
     * 读取资源文件以字节数组形式返回
     *
     * @param path
     * @return 字节数组
     */
    public static byte[] readItemByteArray(final String path) {
        return ObjectContainer.getInstance(ResourceManager.class).getItemBytes(path);
    }

    /**
     * 获取资源文件输入流
     *
     * @param path
     * @return 资源文件输入流
     */
    public static InputStream readItemStream(final String path) {
        return ObjectContainer.getInstance(ResourceManager.class).getItemStream(path);
    }

    /**
     * 将指定的字节数组写入到指定的资源文件
     *
     * @param path
     * @param bytes
     */
    public static void writeItemByteArray(final String path, final byte[] bytes) {
        ObjectContainer.getInstance(ResourceManager.class).putItem(path, bytes);
    }

    /**
     * 将指定输入流中的数据写入到指定的资源文件
     *
     * @param path
     * @param istream
     */
    public static void writeItemStream(final String path, final InputStream istream) {
        ObjectContainer.getInstance(ResourceManager.class).putItem(path, istream);
    }

    /**
     * 删除指定的资源文件
     *
     * @param path
     */
    public static void deleteItem(final String path) {
        ObjectContainer.getInstance(ResourceManager.class).removeItem(path);
    }

    /**
     * 复制指定源文件内容至目标文件
     *
     * @param srcPath
     * @param destPath
     */
    public static void copyItem(final String srcPath, final String destPath) {
        ObjectContainer.getInstance(ResourceManager.class).copyItem(srcPath, destPath);
    }

    /**
     * 移动指定源文件内容至目标文件
     *
     * @param srcPath
     * @param destPath
     */
    public static void moveItem(final String srcPath, final String destPath) {
        ObjectContainer.getInstance(ResourceManager.class).moveItem(srcPath, destPath);
    }

    /**
     * 判断指定路径的资源文件是否存在
     *
     * @param path
     * @return
     */
    public static boolean exists(final String path) {
        return ObjectContainer.getInstance(ResourceManager.class).exists(path);
    }

    public static void addPublicReadPath(final String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }

        // Adds through the servlet's synchronized method, which repeats the blank check and skips
        // duplicates.
        ResourceServlet.addPublicReadPath(path);
    }

    /**
     * 不需要登录即可临时访问的公共资源
     *
     * @param path
     */
    public static void addTemporaryPublicReadPath(final String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }

        // Patterns are regexes matched against the whole path info of TemporaryResourceServlet
        // requests; an identical existing pattern is not added a second time.
        if (!TemporaryResourceServlet.temporaryPublicReadPaths.contains(path)) {
            TemporaryResourceServlet.temporaryPublicReadPaths.add(path);
        }
    }
}
