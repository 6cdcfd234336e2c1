/*
 * Gives static, lazily cached access to framework settings read from the DravedorEnvironment
 * configuration, mostly its "general-configuration" section. Each getter reads its property on the
 * first call, applies a default when the value is missing or unusable, and keeps the result in a
 * static field. No code here clears those fields, so later configuration changes are not seen. The
 * temporary-directory getter is the exception: it is not cached and asks the environment on every
 * call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 框架环境
 *
 */
public class FrameworkEnvironment {
    /**
     * Used only to warn about an invalid session store value.
     */
    private static Logger log = Logger.getLogger(FrameworkEnvironment.class);
    /**
     * Each cached field below starts null, which marks it as not yet read from configuration.
     */
    private static File dravedorDir = null;
    private static File tmpDir = null;
    private static Boolean debug = null;
    private static UserSessionStoreType userSessionStoreType = null;

    private static Integer jsoncompressLength = null;
    private static String queryWildcardCharacter;
    private static String querySingleWildcardCharacter;
    private static String objectsSolutionName;

    /**
     * 获取控制压缩响应的长度
     *
     * @return jsoncompressLength
     */
    public static int getJsoncompressLength() {
        // If the property is present but not numeric, Integer.valueOf throws NumberFormatException
        // and the field stays null, so the next call reads and parses it again.
        if (jsoncompressLength == null) {
            String propertyValue = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.web.jsoncompress_length");
            if (propertyValue == null) {
                // Default when the property is absent: 102400.
                jsoncompressLength = 102400;
            } else {
                jsoncompressLength = Integer.valueOf(propertyValue);
            }
        }
        return jsoncompressLength;
    }

    /**
     * 获取查询通配符
     *
     * @return 查询通配符
     */
    public static String getQueryWildcardCharacter() {
        if (queryWildcardCharacter == null) {
            String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.query.wildcard_character");
            // Null, empty and whitespace-only values fall back to the default. Other values are
            // trimmed, so " % " is stored as "%".
            if (StringUtils.isNotBlank(value)) {
                queryWildcardCharacter = value.trim();
            } else {
                queryWildcardCharacter = "*";
            }
        }
        return queryWildcardCharacter;
    }

    /**
     * 获取单字符查询通配符
     *
     * @return 单字符查询通配符
     */
    public static String getQuerySingleWildcardCharacter() {
        if (querySingleWildcardCharacter == null) {
            String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.query.single_wildcard_character");
            if (StringUtils.isNotBlank(value)) {
                querySingleWildcardCharacter = value.trim();
            } else {
                // The single-character default is "*", the same as the multi-character wildcard
                // default.
                querySingleWildcardCharacter = "*";
            }
        }
        return querySingleWildcardCharacter;
    }


    /**
     * 获取临时目录
     *
     * @return 临时目录
     */
    public static synchronized File getTmpDir() {
        // Delegates on every call and keeps no cached copy.
        return ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
    }

    /**
     * 获取envriment目录
     *
     * @return envriment目录
     */
    public static synchronized File getDravedorDir() {
        // If the environment returns null, nothing is cached and the next call looks it up again.
        if (dravedorDir == null) {
            dravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class)
                    .getDravedorDir();
        }
        return dravedorDir;
    }


    /**
     * 获取是否调试信息
     *
     * @return debug
     */
    public static synchronized boolean isDebug() {
        if (debug == null) {
            // Boolean.valueOf yields true only for "true" in any letter case. A missing property
            // gives false, and that false is cached.
            debug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.core.debug"));
        }
        return debug;
    }

    /**
     * 获取用户存储方式
     *
     * @return 用户存储方式
     */
    public static synchronized UserSessionStoreType getUserSessionStoreType() {
        if (userSessionStoreType == null) {
            ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("session-configuration");
            // With no "session-configuration" section at all, Memory is used and cached.
            if (section == null) {
                userSessionStoreType = UserSessionStoreType.Memory;
                return userSessionStoreType;
            }
            String value = section
                    .getProperty("dravedor.framework.security.session.store");
            if (StringUtils.isNotBlank(value)) {
                try {
                    // Enum valueOf is case-sensitive, so the value must match a constant name
                    // exactly. Any failure is logged and Memory is cached instead.
                    userSessionStoreType = UserSessionStoreType.valueOf(value);
                } catch (Exception e) {
                    log.warn(String.format("%s无效的属性值%s",
                            "dravedor.framework.security.session.store", value), e);
                    userSessionStoreType = UserSessionStoreType.Memory;
                }
            } else {
                userSessionStoreType = UserSessionStoreType.Memory;
            }
        }
        return userSessionStoreType;
    }


    /**
     * 获取对象约束解决方案的名称
     *
     * @return 对象约束解决方案的名称
     */
    public static synchronized String getObjectsSolutionName() {
        if (objectsSolutionName == null) {
            objectsSolutionName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.objects.solutionname");
        }
        // When the property is absent the field stays null, so each call reads the configuration
        // again and returns "dravedor.df.basedata" without caching it.
        if (objectsSolutionName == null) {
            return "dravedor.df.basedata";
        } else {
            return objectsSolutionName;
        }
    }


    /**
     * Cached like the fields above, but checked with isBlank instead of a null test.
     */
    private static String webAnonymousUserId = null;

    /**
     * 获取Web站点系统的匿名用户Id，用于那些不需要登录验证的站点访问
     *
     * @return web站点匿名用户Id
     */
    public static String getWebAnonymousUserId() {
        // Checking for blank means an empty configured value is never kept. It is replaced by
        // "admin", which is then cached.
        if (StringUtils.isBlank(webAnonymousUserId)) {
            webAnonymousUserId = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.web.anonymous.userId");
            if (StringUtils.isBlank(webAnonymousUserId)) {
                webAnonymousUserId = "admin";
            }
        }

        return webAnonymousUserId;
    }



}
