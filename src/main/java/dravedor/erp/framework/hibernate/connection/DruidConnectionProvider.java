/*
 * Hibernate ConnectionProvider backed by a Druid pool. configure must run first: it adjusts the
 * JDBC URL for MySQL, SQL Server and DM, loads the driver class, then builds Druid settings from
 * keys prefixed with "hibernate.druid." plus driver, URL, user and password, and finally reads the
 * isolation level. getConnection applies that isolation and the autocommit mode to each pooled
 * connection, closeConnection closes it, and close shuts down the whole pool.
 */
package dravedor.erp.framework.hibernate.connection;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.DruidPooledConnection;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.util.PropertiesHelper;
import org.hibernate.util.ReflectHelper;

public class DruidConnectionProvider implements ConnectionProvider {

    private static Logger log = Logger.getLogger(DruidConnectionProvider.class);
    private static final String druidPropertyPrefix = "hibernate.druid.";

    protected DruidDataSource dataSource = new DruidDataSource();
    /**
     * configure always overwrites this, with null when no isolation property is given.
     */
    protected Integer isolation = Connection.TRANSACTION_READ_COMMITTED;
    protected boolean autocommit = false;

    public void configure(Properties props) throws HibernateException {
        String jdbcDriverClass = props.getProperty(Environment.DRIVER);
        String jdbcUrl = props.getProperty(Environment.URL);
        // The URL property is required; a missing one fails here with a NullPointerException.
        if (jdbcUrl.trim().startsWith("jdbc:mysql:")) {
            if (jdbcUrl.contains("?")) {
                // Only the part after '?' is searched, so an existing setting in the query string
                // is left alone.
                if (jdbcUrl.indexOf("useOldAliasMetadataBehavior", jdbcUrl.indexOf("?")) == -1) {
                    jdbcUrl += "&useOldAliasMetadataBehavior=true";
                }
            } else {
                jdbcUrl += "?useOldAliasMetadataBehavior=true";
            }
            // Appends with '&' because the step above guarantees the URL already has a query
            // string.
            if ("com.mysql.cj.jdbc.Driver".equals(jdbcDriverClass) && jdbcUrl.indexOf("allowPublicKeyRetrieval", jdbcUrl.indexOf("?")) == -1) {
                jdbcUrl += "&allowPublicKeyRetrieval=true";
            }
        } else if (jdbcUrl.trim().startsWith("jdbc:sqlserver:")) {
            // SQL Server URLs separate their properties with ';', and the whole URL is searched.
            if (!jdbcUrl.contains("sendTimeAsDatetime")) {
                jdbcUrl += ";sendTimeAsDatetime=false";
            }
        } else if (jdbcUrl.trim().toLowerCase().startsWith("jdbc:dm://")) {
            String query = "";
            if (jdbcUrl.contains("?")) {
                query = jdbcUrl.substring(jdbcUrl.indexOf("?") + 1);
            }
            boolean isConfigIgnoreCase = false;
            String[] queryParams = query.split("&");
            if (queryParams != null && queryParams.length > 0) {
                for (String queryParam : queryParams) {
                    if ("ignoreCase".equals(queryParam.trim().split("=")[0].trim())) {
                        isConfigIgnoreCase = true;
                        break;
                    }
                }
            }
            if (!isConfigIgnoreCase) {
                if (jdbcUrl.contains("?")) {
                    jdbcUrl += "&ignoreCase=false";
                } else {
                    jdbcUrl += "?ignoreCase=false";
                }
            }
        }
        log.debug("Druid using driver: " + jdbcDriverClass + " at URL: " + jdbcUrl);
        // Hibernate's helper yields false when the property is unset.
        autocommit = PropertiesHelper.getBoolean(Environment.AUTOCOMMIT, props);
        log.debug("autocommit mode: " + autocommit);
        if (jdbcDriverClass == null) {
            log.warn("No JDBC Driver class was specified by property " + Environment.DRIVER);
        } else {
            try {
                // A second lookup through Hibernate's ReflectHelper is tried, and only failing
                // both aborts configuration.
                Class.forName(jdbcDriverClass);
            } catch (ClassNotFoundException cnfe) {
                try {
                    ReflectHelper.classForName(jdbcDriverClass);
                } catch (ClassNotFoundException e) {
                    String msg = "JDBC Driver class not found: " + jdbcDriverClass;
                    log.error(msg, e);
                    throw new HibernateException(msg, e);
                }
            }
        }

        try {
            Properties druidProps = new Properties();
            // Names the pool after the current data area, as "DataSource-" followed by its name.
            druidProps.put("name", String.format("DataSource-%s", ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea()));
            Iterator keyIterator = props.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                // A key such as "hibernate.druid.maxActive" becomes "maxActive"; on a clash with
                // an unprefixed key a warning is logged, but the prefixed value is still copied.
                if (key.startsWith(druidPropertyPrefix)) {
                    String newKey = key.substring(druidPropertyPrefix.length());
                    if (props.containsKey(newKey)) {
                        // Conflicting both hibernate style and druid style properties have been set
                        warnConflictingProperties(key, newKey);
                    }
                    druidProps.put(newKey, props.get(key));
                }
            }
            // Set after the loop, so these four always win over same-named prefixed keys.
            druidProps.put("driverClassName", jdbcDriverClass);
            druidProps.put("url", jdbcUrl);
            druidProps.put("username", props.get(Environment.USER));
            druidProps.put("password", props.get(Environment.PASS));
            // One value sets both the minimum and the maximum evictable idle time, e.g. 600000
            // sets both to 600000 ms.
            if (StringUtils.isNotBlank(druidProps.getProperty("maxEvictableIdleTimeMillis"))) {
                long maxEvictableIdleTimeMillis = Long.parseLong(druidProps.getProperty("maxEvictableIdleTimeMillis"));
                dataSource.setMinEvictableIdleTimeMillis(maxEvictableIdleTimeMillis);
                dataSource.setMaxEvictableIdleTimeMillis(maxEvictableIdleTimeMillis);
            }
            DruidDataSourceFactory.config(dataSource, druidProps);
        } catch (SQLException e) {
            throw new IllegalArgumentException("config error", e);
        }
        String isolationText = props.getProperty(Environment.ISOLATION);
        if (isolationText == null) {
            isolation = null;
        } else {
            // Expects a JDBC constant such as "2" for TRANSACTION_READ_COMMITTED; text that is not
            // a number throws NumberFormatException.
            isolation = new Integer(isolationText);
        }
    }

    private void warnConflictingProperties(String hibernateStyle, String druidStyle) {
        log.warn("Both hibernate-style property '" + hibernateStyle + "' and druid-style property '" + druidStyle
                + "' have been set in hibernate.properties. Hibernate-style property '" + hibernateStyle + "' will be used and druid-style property '"
                + druidStyle + "' will be ignored!");
    }

    public Connection getConnection() throws SQLException {
        DruidPooledConnection connection = dataSource.getConnection();
        if (isolation != null) {
            connection.setTransactionIsolation(isolation);
        }
        // setAutoCommit is called only when the pooled connection's mode differs, which skips a
        // redundant driver call.
        if (connection.getAutoCommit() != autocommit) {
            connection.setAutoCommit(autocommit);
        }
        return connection;
    }

    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    public void close() throws HibernateException {
        dataSource.close();
    }

    /**
     * false tells Hibernate not to release connections after every statement.
     */
    public boolean supportsAggressiveRelease() {
        return false;
    }

}
