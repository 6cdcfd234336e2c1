/*
 * Lazily loads product metadata once from the classpath resource /dravedor/erp/version.txt and
 * serves it through getters. The constructor reads the file as UTF-8 key=value lines, and
 * getInstance keeps the first successfully built object for all later callers.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ERP版本信息
 */
public class FrameworkVersion {
    /**
     * Stays null if construction throws, so a later getInstance call retries the read.
     */
    private static FrameworkVersion instance;
    private static Logger log = Logger.getLogger(FrameworkVersion.class);
    private String product = "数字化工厂柔性设计平台";
    private String version;
    private String url = "https://www.erp-vendor.example";
    private Date publishDate;

    private FrameworkVersion() {
        try {
            log.debug("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息");
            // A missing resource yields null here, which fails in the reader constructor and is
            // rethrown as the ERPException below.
            InputStream inputSteam = this.getClass().getResourceAsStream("/dravedor/erp/version.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputSteam, "utf-8"));
            String itemString = "";
            while ((itemString = bufferedReader.readLine()) != null) {
                log.info(itemString);
                // Only lines splitting into exactly two parts count, so a value containing "=" or
                // a line without a value is skipped; unknown keys are ignored and a repeated key
                // keeps its last value.
                String[] keyValues = itemString.split("=");
                if (keyValues.length == 2 && keyValues[0].equals("product")) {
                    product = keyValues[1];
                } else if (keyValues.length == 2 && keyValues[0].equals("version")) {
                    version = keyValues[1];
                } else if (keyValues.length == 2 && keyValues[0].equals("url")) {
                    url = keyValues[1];
                } else if (keyValues.length == 2 && keyValues[0].equals("date")) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    // A value not in yyyy-MM-dd form throws ParseException, which the catch wraps.
                    publishDate = formatter.parse(keyValues[1]);
                }
            }
        } catch (Exception e) {
            throw new ERPException("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息时出现错误！", e);
        }
        // product and url start with defaults, so a file without version or date lines fails this
        // check, while missing product or url lines keep the defaults.
        if (product == null || version == null || url == null || publishDate == null
                || product.equals("") || version.equals("") || url.equals("")) {
            throw new ERPException(ERPExceptionType.WARN, "DravedorERPFramework.jar!/dravedor/erp/version.txt中的版本信息不完整！");
        }
    }

    /**
     * 获取版本信息的实例
     *
     * @return 版本信息的实例
     */
    public static synchronized FrameworkVersion getInstance() {
        if (instance == null) {
            instance = new FrameworkVersion();
        }
        return instance;
    }

    /**
     * 获取产品名称
     *
     * @return 产品名称
     */
    public String getProduct() {
        return product;
    }

    /**
     * 获取产品版本
     *
     * @return 产品版本
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取厂商地址
     *
     * @return 厂商地址
     */
    public String getURL() {
        return url;
    }

    /**
     * 获取版本发布日期
     *
     * @return 版本发布日期
     */
    public Date getPublishDate() {
        return publishDate;
    }
}
