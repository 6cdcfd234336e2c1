package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.table.DAOHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** SQL text and parameters from a query tree over the demo tables (run through the DAO's native SQL to check them). */
public class SQLQueryBuilderTest {

	/**
	 * Table ids of demo.CustTable and demo.SalesTable.
	 */
	private static final String CUST = "demo.30000001";
	private static final String SALES = "demo.30000002";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		ServiceGuard.ensureFrameworkPolicy("service_test", "dynamic");
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			// In a fresh table the three customers get RecId 1, 2 and 3 in insert order, which the
			// RecId cases rely on.
			s.execute("INSERT INTO `demo$CustTable` (RecVersion, CustId, Name, CustGroup, CreatedDate, CreatedTime) VALUES"
					+ " (1, 'C1', 'Alice', 0, '2024-03-15', '08:30:00'), (1, 'C2', 'Bob', 1, '2024-03-20', '14:00:00'),"
					+ " (1, 'C3', 'Carol', 0, '2023-12-31', '23:14:05')");
			// C2 is left without a city, so City* filters drop it.
			s.execute("UPDATE `demo$CustTable` SET Address_City=CONCAT('City of ', Name) WHERE CustId<>'C2'");
			// S4 refers to C9, which has no customer row: a left join gives it a null name, an
			// inner join drops it.
			s.execute("INSERT INTO `demo$SalesTable` (RecVersion, SalesId, CustId, Amount, SalesDate) VALUES"
					+ " (1, 'S1', 'C1', 1500, '2024-03-15'), (1, 'S2', 'C1', 7, '2024-03-16'), (1, 'S3', 'C2', 50, '2024-02-29'), (1, 'S4', 'C9', 8, NULL)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/** The rows with their columns in name order. */
	private static String run(SQLQueryObject o) {
		// TreeMap sorts each row's columns by name, so the compared text does not depend on the
		// driver's column order.
		List<Map<String, Object>> rows = DravedorSessionTemplate.supply(() -> DAOHelper.sqlQueryToListAliasMap(o.getQueryStatement(), o.getQueryParams()));
		List<Map<String, Object>> sorted = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			sorted.add(new TreeMap<>(row));
		}
		return sorted.toString();
	}

	private static String custIds(QueryTable qt) {
		// Turns "[{custId=C1}, {custId=C2}]" into "[C1, C2]".
		return run(SQLQueryBuilder.createSQLQueryObject(qt)).replaceAll("\\{custId=(\\w+)\\}", "$1");
	}

	private static QueryTable salesWithCustomer(QueryRelationJoinMode mode) {
		QueryTable qt = new QueryTable(SALES);
		qt.addQueryField("SalesId");
		qt.addQueryField("Amount", "amt");
		// "S*" becomes LIKE with S%, and ">5" a comparison; parameters are numbered autoFlag1,
		// autoFlag2 in the order the conditions were added.
		qt.createWhereItem("SalesId").setValue("S*");
		qt.createWhereItem("Amount").setValue(">5");
		QueryTable cust = qt.joinQueryTable("demo.CustTable", QueryRelation1N.ManyToOne, mode);
		cust.setAliasName("custTable");
		cust.createRelationItem("CustId", "CustId");
		cust.addQueryField("Name", "custName");
		qt.createOrderByItem("SalesId").orderBy = QueryOrderByType.DESC;
		return qt;
	}

	@Test
	public void fieldsWhereJoinAndOrderByGiveTheSqlTextAndParameters() {
		SQLQueryObject o = SQLQueryBuilder.createSQLQueryObject(salesWithCustomer(QueryRelationJoinMode.LeftJoin));
		assertEquals("SELECT salesTable.SalesId AS salesId, salesTable.Amount AS amt, custTable.Name AS custName"
				+ " FROM  demo$SalesTable AS salesTable LEFT JOIN demo$CustTable AS custTable ON (salesTable.CustId=custTable.CustId)"
				+ " WHERE (( salesTable.SalesId LIKE :autoFlag1 ) And (salesTable.Amount>:autoFlag2)) ORDER BY salesTable.SalesId DESC", o.getQueryStatement());
		assertEquals("{autoFlag1=S%, autoFlag2=5}", new TreeMap<>(o.getQueryParams()).toString());
		// Sorted by SalesId DESC; S2 (7) and S4 (8) pass Amount>5, and amounts print with two
		// decimals.
		assertEquals("[{amt=8.00, custName=null, salesId=S4}, {amt=50.00, custName=Bob, salesId=S3},"
				+ " {amt=7.00, custName=Alice, salesId=S2}, {amt=1500.00, custName=Alice, salesId=S1}]", run(o));
	}

	@Test
	public void innerExistsAndNotExistsJoins() {
		SQLQueryObject o = SQLQueryBuilder.createSQLQueryObject(salesWithCustomer(QueryRelationJoinMode.InnerJoin));
		// The inner join drops S4, whose customer C9 does not exist.
		assertTrue(o.getQueryStatement(), o.getQueryStatement().contains(" INNER JOIN demo$CustTable AS custTable ON (salesTable.CustId=custTable.CustId) "));
		assertEquals("[{amt=50.00, custName=Bob, salesId=S3}, {amt=7.00, custName=Alice, salesId=S2}, {amt=1500.00, custName=Alice, salesId=S1}]", run(o));

		QueryTable qt = new QueryTable(CUST);
		qt.addQueryField("CustId");
		// An exist join adds no columns; its relation and its where items move into the EXISTS
		// subquery.
		QueryTable sales = qt.joinQueryTable("demo.SalesTable", QueryRelation1N.OneToMany, QueryRelationJoinMode.ExistJoin);
		sales.setAliasName("salesTable");
		sales.createRelationItem("CustId", "CustId");
		sales.createWhereItem("Amount").setValue(">100");
		qt.createOrderByItem("CustId");
		assertEquals("SELECT custTable.CustId AS custId FROM  demo$CustTable AS custTable WHERE  EXISTS ( SELECT * FROM demo$SalesTable AS salesTable"
				+ " WHERE (custTable.CustId=salesTable.CustId) AND ((salesTable.Amount>:autoFlag1))) ORDER BY custTable.CustId ASC",
				SQLQueryBuilder.createSQLQueryObject(qt).getQueryStatement());
		// Only C1 has a sale over 100 (1500); with NOT EXISTS the same tree gives C2 (50) and C3
		// (no sales).
		assertEquals("[C1]", custIds(qt));
		sales.setRelationJoinMode(QueryRelationJoinMode.NotExistJoin);
		assertEquals("[C2, C3]", custIds(qt));
	}

	@Test
	public void bracketsAndOrAndGroupByWithHaving() {
		QueryTable qt = new QueryTable(CUST);
		qt.addQueryField("CustId");
		qt.addWhereItem_LeftBracket();
		qt.createWhereItem("Name").setValue("Alice");
		qt.addWhereItem_Or();
		qt.createWhereItem("Name").setValue("Bob");
		qt.addWhereItem_RightBracket();
		// Items with no Or between them are joined by And.
		qt.createWhereItem("CustGroup").setValue("1");
		assertEquals("SELECT custTable.CustId AS custId FROM  demo$CustTable AS custTable"
				+ " WHERE (((custTable.Name=:autoFlag1) Or (custTable.Name=:autoFlag2)) And (custTable.CustGroup=:autoFlag3))",
				SQLQueryBuilder.createSQLQueryObject(qt).getQueryStatement());
		// Only Bob is in group 1.
		assertEquals("[C2]", custIds(qt));
		qt.getQueryWhere().get(0).setLeftBracket(QueryConditionBracket.None);
		qt.getQueryWhere().get(1).setRightBracket(QueryConditionBracket.None);
		qt.createOrderByItem("CustId");
		// Without brackets And binds tighter: Alice matches alone, Bob matches with group 1,
		// giving C1 and C2.
		assertEquals("[C1, C2]", custIds(qt));

		qt = new QueryTable(SALES);
		qt.addQueryField("CustId");
		qt.addQueryField("SUM(salesTable.Amount)", "total");
		qt.createGroupByItem("CustId");
		// Comma-separated values are ORed: C1 totals 1507 (>100), C9 totals 8 (<10), and C2's 50
		// matches neither.
		qt.addHavingItem("SUM(salesTable.Amount)").setValue(">100, <10");
		qt.createOrderByItem("CustId");
		SQLQueryObject o = SQLQueryBuilder.createSQLQueryObject(qt);
		assertEquals("SELECT salesTable.CustId AS custId, SUM(salesTable.Amount) AS total FROM  demo$SalesTable AS salesTable GROUP BY salesTable.CustId"
				+ " HAVING (SUM(salesTable.Amount)>:autoFlag1 OR SUM(salesTable.Amount)<:autoFlag2) ORDER BY salesTable.CustId ASC", o.getQueryStatement());
		assertEquals("[{custId=C1, total=1507.00}, {custId=C9, total=8.00}]", run(o));
	}

	@Test
	public void eachValueFormGivesItsConditionByFieldType() {
		// Under "*o?", * stands for any run and ? for one character, so Bob and Carol match. A
		// quoted value keeps its comma. The enum label Wholesale stands for C2's group.
		// 240301..240331 covers C1 (03-15) and C2 (03-20). beginMth of 2024-03-20 gives
		// 2024-03-01. <1000 on a time keeps only C1's 08:30.
		String[][] cases = {
				// field, value, SQL condition, rows
				{ "Name", "!=Bob", "custTable.Name!=:autoFlag1", "[C1, C3]" },
				{ "Name", "*o?", " custTable.Name LIKE :autoFlag1 ", "[C2, C3]" },
				{ "Name", "!(A*)", " custTable.Name NOT LIKE :autoFlag1 ", "[C2, C3]" },
				{ "Name", "#like(A%)", " custTable.Name LIKE :autoFlag1 ", "[C1]" },
				{ "Name", "#notLike(%o%)", " custTable.Name NOT LIKE :autoFlag1 ", "[C1]" },
				{ "Name", "#in(Alice,Bob)", " custTable.Name IN (:autoFlag1,:autoFlag2)", "[C1, C2]" },
				{ "Name", "#notIn(Alice)", " custTable.Name NOT IN (:autoFlag1)", "[C2, C3]" },
				{ "Name", "#not(Alice)", "not(custTable.Name=:autoFlag1)", "[C2, C3]" },
				{ "Name", "'Bob, Jr', Carol", "custTable.Name=:autoFlag1 OR custTable.Name=:autoFlag2", "[C3]" },
				{ "Name", "#null", "custTable.Name IS NULL", "[]" },
				{ "Name", "#notNull", "custTable.Name IS NOT NULL", "[C1, C2, C3]" },
				{ "CustGroup", "Wholesale", "custTable.CustGroup=:autoFlag1", "[C2]" },
				{ "RecId", "2..3", "(custTable.RecId BETWEEN :autoFlag1 AND :autoFlag2)", "[C2, C3]" },
				{ "RecId", "!(2..3)", "(custTable.RecId NOT BETWEEN :autoFlag1 AND :autoFlag2)", "[C1]" },
				{ "CreatedDate", "240301..240331", "(custTable.CreatedDate BETWEEN :autoFlag1 AND :autoFlag2)", "[C1, C2]" },
				{ "CreatedDate", ">=#(beginMth,'2024-03-20')", "custTable.CreatedDate>=:autoFlag1", "[C1, C2]" },
				{ "CreatedTime", "<1000", "custTable.CreatedTime<:autoFlag1", "[C1]" },
		};
		for (String[] c : cases) {
			QueryTable qt = new QueryTable(CUST);
			qt.addQueryField("CustId");
			qt.createWhereItem(c[0]).setValue(c[1]);
			qt.createOrderByItem("CustId");
			SQLQueryObject o = SQLQueryBuilder.createSQLQueryObject(qt);
			// The value text is the assertion message, naming the failing case.
			assertEquals(c[1], "SELECT custTable.CustId AS custId FROM  demo$CustTable AS custTable WHERE ((" + c[2] + ")) ORDER BY custTable.CustId ASC", o.getQueryStatement());
			assertEquals(c[1], c[3], custIds(qt));
		}
	}

	@Test
	public void aComponentElementIsSelectedFilteredAndOrderedByItsColumn() {
		QueryTable qt = new QueryTable(CUST);
		// A component element Address.City maps to the column Address_City with the alias
		// address_City.
		qt.addQueryField("Address.City");
		qt.addQueryField("CustId");
		qt.createWhereItem("Address.City").setValue("City*");
		qt.createOrderByItem("Address.City").orderBy = QueryOrderByType.DESC;
		SQLQueryObject o = SQLQueryBuilder.createSQLQueryObject(qt);
		assertEquals("SELECT custTable.Address_City AS address_City, custTable.CustId AS custId FROM  demo$CustTable AS custTable"
				+ " WHERE (( custTable.Address_City LIKE :autoFlag1 )) ORDER BY custTable.Address_City DESC", o.getQueryStatement());
		// C2 has no city, so City* leaves it out.
		assertEquals("[{address_City=City of Carol, custId=C3}, {address_City=City of Alice, custId=C1}]", run(o));
	}

	@Test
	public void unparsableValuesMissingFieldsAndBlankRelationsAreRefused() {
		// Each bad value is refused while building the SQL, with a message that contains the
		// value.
		String[][] cases = {
				{ SALES, "Amount", "abc", "数值格式错误：abc" },
				{ CUST, "CustGroup", "Nobody", "查找枚举值出错:Nobody" },
				{ CUST, "CreatedDate", "2024/03/01", "无法解析为合适的日期：2024/03/01" },
		};
		for (String[] c : cases) {
			QueryTable qt = new QueryTable(c[0]);
			qt.addQueryField("RecId");
			qt.createWhereItem(c[1]).setValue(c[2]);
			try {
				SQLQueryBuilder.createSQLQueryObject(qt);
				fail(c[2]);
			} catch (ERPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[3]));
			}
		}
		try {
			// A table with no query field has nothing to select.
			SQLQueryBuilder.createSQLQueryObject(new QueryTable(CUST));
			fail();
		} catch (ERPException e) {
			assertEquals("no select", e.getMessage());
		}
		QueryTable qt = new QueryTable(CUST);
		qt.addQueryField("CustId");
		// A blank related field name leaves the relation item unrecognised.
		qt.joinQueryTable("demo.SalesTable", QueryRelation1N.OneToMany, QueryRelationJoinMode.InnerJoin).createRelationItem("CustId", "CustId").relatedFieldName = "";
		try {
			SQLQueryBuilder.createSQLQueryObject(qt);
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("无法识别的QueryRelationItem"));
		}
		try {
			// An unknown table id is refused when the QueryTable is constructed.
			new QueryTable("demo.39999999");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("无效的表编号：demo.39999999"));
		}
	}
}
