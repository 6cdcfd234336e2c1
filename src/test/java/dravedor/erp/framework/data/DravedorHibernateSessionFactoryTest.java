package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.dialect.PostgreSQLDialect;
import dravedor.erp.framework.util.ClassUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import static org.junit.Assert.*;

/** The got2ddl update/validate of the demo solution's tables on MariaDB (area dynamic) and PostgreSQL (area pg). */
public class DravedorHibernateSessionFactoryTest {

	private static final String PG_DB = "dravedor_test_pg";
	private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String CUST_COLUMNS = "recid,recversion,custid:20,name:60,custgroup,address_city:30,address_street:30,createdby:60,createddate,createdtime,modifiedby:60,modifieddate,modifiedtime";
	private static final String SALES_COLUMNS = "recid,recversion,salesid:20,custid:20,amount,salesdate";

	@BeforeClass
	public static void start() throws Exception {
		pgAdmin("DROP DATABASE IF EXISTS " + PG_DB + " WITH (FORCE)");
		pgAdmin("CREATE DATABASE " + PG_DB);
		TestServer.start();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("pg", "PostgreSQL", PG_URL + PG_DB, "postgres", "", "org.postgresql.Driver", PostgreSQLDialect.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		pgAdmin("DROP DATABASE IF EXISTS " + PG_DB + " WITH (FORCE)");
	}

	private static void pgAdmin(String sql) throws Exception {
		Properties user = new Properties();
		user.setProperty("user", "postgres");
		// the server's stop deregisters the JDBC drivers
		try (Connection c = new org.postgresql.Driver().connect(PG_URL + "postgres", user); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static Connection connect(String area) throws Exception {
		return area.equals("pg") ? DriverManager.getConnection(PG_URL + PG_DB, "postgres", "") : TestServer.connection();
	}

	private static void sql(String area, String... statements) throws Exception {
		try (Connection c = connect(area); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	/** columns in order (sorted on PostgreSQL, which adds columns at the end), lower case, with the length of character columns; then the indexes (u = unique) */
	private static String schema(String area, String table) throws Exception {
		String schemaName = area.equals("pg") ? "public" : TestServer.DATABASE;
		String tableName = area.equals("pg") ? table.toLowerCase() : table;
		List<String> columns = new ArrayList<>();
		try (Connection c = connect(area); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT column_name, character_maximum_length FROM information_schema.columns WHERE table_schema='" + schemaName + "' AND table_name='" + tableName + "' ORDER BY ordinal_position")) {
			while (rs.next()) {
				columns.add(rs.getString(1).toLowerCase() + (rs.getObject(2) == null ? "" : ":" + rs.getInt(2)));
			}
			try (ResultSet ix = c.getMetaData().getIndexInfo(c.getCatalog(), area.equals("pg") ? "public" : null, tableName, false, false)) {
				List<String> indexes = new ArrayList<>();
				while (ix.next()) {
					String name = ix.getString("INDEX_NAME").toLowerCase();
					if (!name.equals("primary") && !name.endsWith("_pkey")) {
						indexes.add(name + (ix.getBoolean("NON_UNIQUE") ? "" : " u"));
					}
				}
				Collections.sort(indexes);
				if (area.equals("pg")) {
					Collections.sort(columns);
				}
				return String.join(",", columns) + " | " + String.join(",", indexes);
			}
		}
	}

	private static String sorted(String columns) {
		List<String> list = new ArrayList<>(Arrays.asList(columns.split(",")));
		Collections.sort(list);
		return String.join(",", list);
	}

	private static void got2ddl(String area, String strategy) {
		ObjectContainer.getInstance(DataAreaManager.class).getDataArea(area).getConfiguration().getSection("dao-configuration").setProperty("dravedor.framework.data.got2ddl", strategy);
	}

	private static void sync(String area) {
		ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, area).resetSessionFactory();
	}

	@Test
	public void updateCreatesTheSolutionTablesOnMariaDBAndPostgreSQL() throws Exception {
		assertEquals(CUST_COLUMNS + " | custididx u", schema("dynamic", "demo$CustTable"));
		assertEquals(SALES_COLUMNS + " | custidx,salesididx u", schema("dynamic", "demo$SalesTable"));
		assertEquals(sorted(CUST_COLUMNS) + " | demo$custtable_custididx u", schema("pg", "demo$CustTable"));
		assertEquals(sorted(SALES_COLUMNS) + " | demo$salestable_custidx,demo$salestable_salesididx u", schema("pg", "demo$SalesTable"));
	}

	@Test
	public void updateAddsMissingColumnsAndIndexesAndWidensShorterStrings() throws Exception {
		String cust = schema("dynamic", "demo$CustTable"), sales = schema("dynamic", "demo$SalesTable");
		sql("dynamic", "ALTER TABLE demo$SalesTable DROP COLUMN Amount, MODIFY SalesId VARCHAR(10), DROP INDEX CustIdx",
				"ALTER TABLE demo$CustTable DROP COLUMN Address_Street, MODIFY Address_City VARCHAR(5)");
		sync("dynamic");
		assertEquals(cust, schema("dynamic", "demo$CustTable"));
		assertEquals(sales, schema("dynamic", "demo$SalesTable"));

		cust = schema("pg", "demo$CustTable");
		sql("pg", "ALTER TABLE demo$CustTable DROP COLUMN Name", "ALTER TABLE demo$CustTable ALTER COLUMN Address_City TYPE VARCHAR(5)", "DROP INDEX demo$custtable_custididx");
		sync("pg");
		assertEquals(cust, schema("pg", "demo$CustTable"));
	}

	@Test
	public void updateRefusesToShrinkBelowStoredValuesChangeTypesOrAddAUniqueIndexOverDuplicates() throws Exception {
		String sales = schema("dynamic", "demo$SalesTable");
		sql("dynamic", "ALTER TABLE demo$SalesTable MODIFY SalesId VARCHAR(40), MODIFY SalesDate VARCHAR(10), DROP INDEX SalesIdIdx",
				"INSERT INTO demo$SalesTable (RecVersion, SalesId, CustId) VALUES (0, 'S-123456789012345678901234', 'C1'), (0, 'S-123456789012345678901234', 'C2')");
		try {
			sync("dynamic");
			fail();
		} catch (ERPException e) {
			String message = e.getCause().getMessage();
			assertTrue(message, message.contains("表【demo.SalesTable】字段【SalesId】长度缩小【40->20】，当前数据库数据最大长度【26】"));
			assertTrue(message, message.contains("表【demo.SalesTable】字段【SalesDate】GOT与数据库的类型不一致"));
			assertTrue(message, message.contains("表【demo.SalesTable】新增唯一索引【SalesIdIdx】，数据库现有数据无法满足唯一性要求"));
		} finally {
			sql("dynamic", "DELETE FROM demo$SalesTable", "ALTER TABLE demo$SalesTable MODIFY SalesDate DATE");
			sync("dynamic");
		}
		assertEquals(sales, schema("dynamic", "demo$SalesTable"));
	}

	@Test
	public void validateRefusesAMissingTableOrColumn() throws Exception {
		got2ddl("pg", "validate");
		try {
			sql("pg", "DROP TABLE demo$SalesTable", "ALTER TABLE demo$CustTable DROP COLUMN Address_City");
			try {
				sync("pg");
				fail();
			} catch (ERPException e) {
				String message = e.getCause().getMessage();
				assertTrue(message, message.contains("数据库不存在【demo.SalesTable】表"));
				assertTrue(message, message.contains("数据库表【demo$CustTable】字段【Address_City】不存在"));
			}
		} finally {
			got2ddl("pg", "update");
		}
		sync("pg");
		assertEquals(sorted(SALES_COLUMNS) + " | demo$salestable_custidx,demo$salestable_salesididx u", schema("pg", "demo$SalesTable"));
	}
}
