/*
 * Sets up Hibernate connections that join Seata XA transactions. configure runs the parent Druid
 * setup, requires the application id and transaction service group properties, starts the Seata TM
 * and RM clients, then wraps the inherited dataSource in an XA proxy. getConnection draws from
 * that proxy and applies the configured isolation, so configure must run first.
 */
package dravedor.erp.framework.hibernate.connection;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.seata.rm.RMClient;
import org.apache.seata.rm.datasource.xa.DataSourceProxyXA;
import org.apache.seata.tm.TMClient;
import org.hibernate.HibernateException;

public class SeataXADruidConnectionProvider extends DruidConnectionProvider {

    /**
     * Null until configure completes; getConnection takes every connection from it.
     */
    private DataSource proxyDataSource;

    @Override
    public void configure(Properties props) throws HibernateException {
        super.configure(props);

        String applicationId = (String) props.get("seata.applicationId");
        // A blank or missing value stops configuration with an ERPException before either Seata
        // client is started.
        if (StringUtils.isBlank(applicationId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("未配置事务应用编号：%s", "seata.applicationId"));
        }
        String transactionServiceGroup = props.getProperty("seata.transactionServiceGroup");
        if (StringUtils.isBlank(transactionServiceGroup)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("未配置事务分组：%s", "seata.transactionServiceGroup"));
        }
        TMClient.init(applicationId, transactionServiceGroup);
        RMClient.init(applicationId, transactionServiceGroup);
        proxyDataSource = new DataSourceProxyXA(dataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = proxyDataSource.getConnection();
        // When no isolation is set, the connection keeps its existing level.
        if (isolation != null) {
            connection.setTransactionIsolation(isolation);
        }
        return connection;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public void close() throws HibernateException {
        super.close();
    }

}
