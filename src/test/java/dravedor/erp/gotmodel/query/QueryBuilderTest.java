package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DravedorRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** HQL from a query tree over the demo tables, run through the data area's DAO. */
public class QueryBuilderTest {

	private static final String CUST = "demo.30000001";
	private static final String SALES = "demo.30000002";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		ServiceGuard.ensureFrameworkPolicy("service_test", "dynamic");
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			// C1 and C2 were made in March 2024. C3 was made at 23:14:05 on the last day of 2023
			// and is the only one with CreatedBy and a city. S4 points at C9, which has no
			// customer row, and has a null date. X5 is the only sales id not starting with S.
			s.execute("INSERT INTO `demo$CustTable` (RecVersion, CustId, Name, CustGroup, CreatedDate, CreatedTime) VALUES"
					+ " (1, 'C1', 'Alice', 0, '2024-03-15', '08:30:00'), (1, 'C2', 'Bob', 1, '2024-03-20', '14:00:00'),"
					+ " (1, 'C3', 'Carol', 0, '2023-12-31', '23:14:05')");
			s.execute("UPDATE `demo$CustTable` SET CreatedBy='test', Address_City='Paris' WHERE CustId='C3'");
			s.execute("INSERT INTO `demo$SalesTable` (RecVersion, SalesId, CustId, Amount, SalesDate) VALUES"
					+ " (1, 'S1', 'C1', 1500, '2024-03-15'), (1, 'S2', 'C1', 7, '2024-03-16'), (1, 'S3', 'C2', 50, '2024-02-29'),"
					+ " (1, 'S4', 'C9', 8, NULL), (1, 'X5', 'C3', 2000, '2024-01-02')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Output and Open status are needed on the root table: with no output table the builder
	 * refuses the query.
	 */
	private static QueryTable table(String tableId, String tableName, String alias) {
		QueryTable qt = new QueryTable();
		qt.tableId = tableId;
		qt.tableName = tableName;
		qt.aliasName = alias;
		qt.output = true;
		qt.status = QueryTableStatus.Open;
		return qt;
	}

	private static QueryTable join(QueryTable parent, String tableName, String alias, QueryRelationJoinMode mode) {
		QueryTable qt = parent.joinQueryTable(tableName, QueryRelation1N.OneToMany, mode);
		qt.aliasName = alias;
		// Every join in these tests relates CustId on both sides.
		qt.createRelationItem("CustId", "CustId");
		return qt;
	}

	/** The rows as "key" (one record) or "key/key" (records of a join, "-" for a missing one). */
	private static List<String> run(QueryHqlObject qho, String... keyFields) {
		List<?> list = DravedorSessionTemplate.supply(() -> DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(qho.hql, qho.params));
		List<String> rows = new ArrayList<>();
		for (Object row : list) {
			// A query with one output entity returns the record itself; a join returns an Object[]
			// with one entry per output alias. keyFields needs an entry for each.
			Object[] records = row instanceof Object[] ? (Object[]) row : new Object[] { row };
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < records.length; i++) {
				b.append(i > 0 ? "/" : "").append(records[i] == null ? "-" : ((DravedorRecord) records[i]).getFieldValue(keyFields[i]));
			}
			rows.add(b.toString());
		}
		return rows;
	}

	private static List<String> run(QueryTable qt, String... keyFields) {
		return run(QueryBuilder.createQueryHqlObject(qt), keyFields);
	}

	private static String sorted(Map<String, Object> params) {
		// Sorted by key so the parameter string compares the same whatever the map's order.
		return new TreeMap<>(params).toString();
	}

	private static String sortedRows(List<Map<String, Object>> rows) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			list.add(new TreeMap<>(row));
		}
		return list.toString();
	}

	@Test
	public void whereWithWildcardRangeAndComparisonOrderedGivesHqlParamsAndRows() {
		QueryTable qt = table(SALES, "demo.SalesTable", "salesTable");
		qt.createWhereItem("SalesId").setValue("S*");
		// The comma values of one item are ORed inside one bracket and ANDed with the other items.
		// Amount parameters are BigDecimal.
		qt.createWhereItem("Amount").setValue(">1000, 5..10");
		qt.createOrderByItem("SalesId").orderBy = QueryOrderByType.DESC;
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT salesTable FROM demo_SalesTable AS salesTable WHERE (salesTable.SalesId LIKE :autoFlag0"
				+ " And (salesTable.Amount>:autoFlag1 OR (salesTable.Amount BETWEEN :autoFlag2 AND :autoFlag3))) ORDER BY salesTable.SalesId DESC", qho.hql);
		assertEquals("{autoFlag0=S%%, autoFlag1=1000, autoFlag2=5, autoFlag3=10}", sorted(qho.params));
		assertEquals(BigDecimal.class, qho.params.get("autoFlag1").getClass());
		assertEquals(QueryType.Records, qho.queryType);
		assertEquals("[salesTable]", qho.getOutEntityAliasNames().toString());
		// S1 (1500) passes >1000, and S2 (7) and S4 (8) fall in 5..10. S3 (50) is left out. DESC
		// gives S4, S2, S1.
		assertEquals("[S4, S2, S1]", run(qho, "SalesId").toString());

		// the comma values of one item are bracketed: X* And (<100 or 1000..2000) keeps S1 (1500) out
		qt = table(SALES, "demo.SalesTable", "salesTable");
		qt.createWhereItem("SalesId").setValue("X*");
		qt.createWhereItem("Amount").setValue("<100, 1000..2000");
		assertEquals("[X5]", run(qt, "SalesId").toString());
	}

	@Test
	public void existsAndNotExistsJoinsFilterTheRootByTheRelatedRows() {
		QueryTable qt = table(CUST, "demo.CustTable", "custTable");
		QueryTable sales = join(qt, "demo.SalesTable", "salesTable", QueryRelationJoinMode.ExistJoin);
		sales.createWhereItem("Amount").setValue(">100");
		// "#..(CustId)" refers to the parent's CustId. C1 has S1 (1500) and C3 has X5 (2000), but
		// C2's only sale, S3 (50), is not over 100.
		sales.createWhereItem("CustId").setValue("#..(CustId)");
		qt.createOrderByItem("CustId");
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT custTable FROM demo_CustTable AS custTable WHERE  exists(from demo_SalesTable AS salesTable"
				+ " WHERE (custTable.CustId=salesTable.CustId) AND (salesTable.Amount>:autoFlag0 And salesTable.CustId=custTable.CustId))"
				+ " ORDER BY custTable.CustId ASC", qho.hql);
		assertEquals("[C1, C3]", run(qho, "CustId").toString());

		// a relation to a parent data field without a value gives no query at all
		QueryRelationItem parentField = sales.queryRelations.get(0);
		parentField.dataField = "CustId";
		parentField.fieldValue = "#null#";
		// The marker comes back as the HQL itself, so a caller must check for it rather than run
		// it.
		assertEquals("#null#", QueryBuilder.createQueryHqlObject(qt).hql);

		qt = table(CUST, "demo.CustTable", "custTable");
		qt.createWhereItem("CustId").setValue("C*");
		join(qt, "demo.SalesTable", "salesTable", QueryRelationJoinMode.NotExistJoin).createWhereItem("Amount").setValue(">100");
		// C2 is the only C* customer with no sale over 100.
		assertEquals("[C2]", run(qt, "CustId").toString());
	}

	@Test
	public void leftInnerAndPlainJoinsByEntityNameReturnTheJoinedRecords() {
		QueryTable qt = table(SALES, "demo.SalesTable", "salesTable");
		QueryTable cust = join(qt, "demo.CustTable", "custTable", QueryRelationJoinMode.LeftJoin);
		cust.output = true;
		qt.createOrderByItem("SalesId");
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT salesTable, custTable FROM demo_SalesTable AS salesTable left join demo_CustTable AS custTable"
				+ " with (salesTable.CustId=custTable.CustId) ORDER BY salesTable.SalesId ASC", qho.hql);
		assertEquals("[salesTable, custTable]", qho.getOutEntityAliasNames().toString());
		// The left join keeps S4, whose customer C9 does not exist, shown as "-".
		assertEquals("[S1/C1, S2/C1, S3/C2, S4/-, X5/C3]", run(qho, "SalesId", "CustId").toString());

		// a valued relation item goes into the join condition with a parameter, ahead of the where's own parameter in the SQL
		QueryRelationItem retail = cust.createRelationItem("CustGroup", "CustId");
		// With no related field, the relation compares CustGroup to the constant "Retail". Its
		// parameter is numbered after the where's autoFlag0, though it comes first in the HQL.
		retail.relatedFieldName = "";
		retail.fieldValue = "Retail";
		qt.createWhereItem("SalesId").setValue("S*");
		qho = QueryBuilder.createQueryHqlObject(qt);
		assertTrue(qho.hql, qho.hql.contains(" with (salesTable.CustId=custTable.CustId AND custTable.CustGroup=:autoFlag1) WHERE (salesTable.SalesId LIKE :autoFlag0)"));
		// C1 (group 0) keeps its customer, but C2 (group 1, Wholesale in the cases below) does
		// not, so S3 shows "-". X5 is gone through S*.
		assertEquals("[S1/C1, S2/C1, S3/-, S4/-]", run(qho, "SalesId", "CustId").toString());

		cust.relationJoinMode = QueryRelationJoinMode.InnerJoin;
		cust.queryRelations.remove(retail);
		cust.createWhereItem("Name").setValue("Alice,Bob");
		// The inner join drops S4, which has no customer; Alice and Bob cover C1 and C2.
		assertEquals("[S1/C1, S2/C1, S3/C2]", run(qt, "SalesId", "CustId").toString());

		// With no join mode the table goes into FROM and its relation into WHERE; with output off
		// it is left out of SELECT.
		cust.relationJoinMode = QueryRelationJoinMode.None;
		cust.output = false;
		qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT salesTable FROM demo_SalesTable AS salesTable, demo_CustTable AS custTable WHERE (salesTable.SalesId LIKE :autoFlag0)"
				+ " AND (salesTable.CustId=custTable.CustId) AND ((custTable.Name=:autoFlag1 OR custTable.Name=:autoFlag2)) ORDER BY salesTable.SalesId ASC", qho.hql);
		assertEquals("[S1, S2, S3]", run(qho, "SalesId").toString());
	}

	@Test
	public void dateAndTimeShorthandAndConditionMethodsBecomeTypedParameters() {
		QueryTable qt = table(CUST, "demo.CustTable", "custTable");
		// yymmdd dates, and "<1000" read as hhmm becomes 10:00:00. C1 (08:30) passes, but C2
		// (14:00) is too late.
		qt.createWhereItem("CreatedDate").setValue("240301..240331");
		qt.createWhereItem("CreatedTime").setValue("<1000");
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("{autoFlag0=2024-03-01, autoFlag1=2024-03-31, autoFlag2=10:00:00}", sorted(qho.params));
		assertEquals(java.sql.Date.class, qho.params.get("autoFlag0").getClass());
		assertEquals(java.sql.Time.class, qho.params.get("autoFlag2").getClass());
		assertEquals("[C1]", run(qho, "CustId").toString());

		qt = table(CUST, "demo.CustTable", "custTable");
		// beginMth of 2024-03-20 gives 2024-03-01 and the nested concat gives "C2". Only C2 meets
		// both conditions.
		qt.createWhereItem("CreatedDate").setValue(">=#(beginMth,'2024-03-20')");
		qt.createWhereItem("CustId").setValue("#(concat,'C',#(concat,'','2'))");
		assertEquals("{autoFlag0=2024-03-01, autoFlag1=C2}", sorted(QueryBuilder.createQueryHqlObject(qt).params));
		assertEquals("[C2]", run(qt, "CustId").toString());

		qt = table(CUST, "demo.CustTable", "custTable");
		// C3 is the only row with a CreatedBy value and a time within 23:14..23:59:59, so
		// currentUser gives "test" in this session.
		qt.createWhereItem("CreatedBy").setValue("#(currentUser)");
		qt.createWhereItem("CreatedTime").setValue("2314..235959");
		assertEquals("[C3]", run(qt, "CustId").toString());
	}

	@Test
	public void eachValueFormGivesItsConditionByFieldType() {
		// #in() gives 1=1 and #notIn() gives 1=0. A quoted value keeps its comma. On the numeric
		// RecId, "3*" gives an equality, not LIKE.
		String[][] cases = {
				// field, value, HQL condition, rows
				{ "Name", "B?b", "custTable.Name LIKE :autoFlag0", "[C2]" },
				{ "Name", "!(*o*)", "custTable.Name NOT LIKE :autoFlag0", "[C1]" },
				{ "Name", "#like(%l%)", "custTable.Name LIKE :autoFlag0", "[C1, C3]" },
				{ "Name", "#in(Alice,Carol)", "custTable.Name IN(:autoFlag0,:autoFlag1)", "[C1, C3]" },
				{ "Name", "#notIn(Alice,Carol)", "custTable.Name NOT IN(:autoFlag0,:autoFlag1)", "[C2]" },
				{ "Name", "#in()", "1=1", "[C1, C2, C3]" },
				{ "Name", "Bob,#notIn()", "(custTable.Name=:autoFlag0 OR 1=0)", "[C2]" },
				{ "Name", "#not(Bob)", "not(custTable.Name=:autoFlag0)", "[C1, C3]" },
				{ "Name", "'Bob, Jr', Carol", "(custTable.Name=:autoFlag0 OR custTable.Name=:autoFlag1)", "[C3]" },
				{ "Name", "#null", "custTable.Name IS NULL", "[]" },
				{ "Name", "#notNull", "custTable.Name IS NOT NULL", "[C1, C2, C3]" },
				{ "Address.City", "Par*", "custTable.Address.City LIKE :autoFlag0", "[C3]" },
				{ "CustGroup", "Wholesale", "custTable.CustGroup=:autoFlag0", "[C2]" },
				{ "CustGroup", "0", "custTable.CustGroup=:autoFlag0", "[C1, C3]" },
				{ "RecId", "!(2..3)", "(custTable.RecId NOT BETWEEN :autoFlag0 AND :autoFlag1)", "[C1]" },
				{ "RecId", "<>''", "custTable.RecId<>:autoFlag0", "[C1, C2, C3]" },
				{ "RecId", "3*", "custTable.RecId=:autoFlag0", "[]" },
				{ "CreatedDate", "!(231231..240315)", "(custTable.CreatedDate NOT BETWEEN :autoFlag0 AND :autoFlag1)", "[C2]" },
				{ "CreatedDate", "''", "custTable.CreatedDate=:autoFlag0", "[]" },
		};
		for (String[] c : cases) {
			QueryTable qt = table(CUST, "demo.CustTable", "custTable");
			qt.createWhereItem(c[0]).setValue(c[1]);
			qt.createOrderByItem("CustId");
			QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
			assertEquals(c[1], "SELECT custTable FROM demo_CustTable AS custTable WHERE (" + c[2] + ") ORDER BY custTable.CustId ASC", qho.hql);
			assertEquals(c[1], c[3], run(qho, "CustId").toString());
		}
	}

	@Test
	public void bracketsGroupAndOrItemsAndExpressionsGoInAsWritten() {
		QueryTable qt = table(CUST, "demo.CustTable", "custTable");
		qt.addWhereItem_LeftBracket();
		qt.createWhereItem("Name").setValue("Alice");
		qt.addWhereItem_Or();
		qt.createWhereItem("Name").setValue("Bob");
		qt.addWhereItem_RightBracket();
		qt.createWhereItem("CustGroup").setValue("1");
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT custTable FROM demo_CustTable AS custTable WHERE ((custTable.Name=:autoFlag0 Or custTable.Name=:autoFlag1) And custTable.CustGroup=:autoFlag2)", qho.hql);
		assertEquals("[C2]", run(qho, "CustId").toString());

		// Without the brackets, And binds before Or: Alice, or Bob in group 1, gives C1 and C2.
		qt.queryWhere.get(0).leftBracket = QueryWhereLeftBracket.None;
		qt.queryWhere.get(1).rightBracket = QueryWhereRightBracket.None;
		assertEquals("[C1, C2]", run(qt, "CustId").toString());

		qt = table(CUST, "demo.CustTable", "custTable");
		// An expression item goes into the HQL as written, and the Name item with an empty value
		// adds no condition.
		qt.createWhereItem("").expression = "custTable.Name like 'C%'";
		qt.addWhereItem_Or();
		qt.createWhereItem("CustId").setValue("C1");
		qt.createWhereItem("Name").setValue("");
		qt.createOrderByItem("CustId").orderBy = QueryOrderByType.DESC;
		assertEquals("SELECT custTable FROM demo_CustTable AS custTable WHERE (custTable.Name like 'C%' Or custTable.CustId=:autoFlag0) ORDER BY custTable.CustId DESC",
				QueryBuilder.createQueryHqlObject(qt).hql);
		assertEquals("[C3, C1]", run(qt, "CustId").toString());
	}

	@Test
	public void dateAndTimeParsersExpandTheShorthand() {
		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = String.format("%02d", now.get(Calendar.MONTH) + 1);
		QueryDateParser dates = QueryDateParser.getDateParser();
		assertEquals(String.format("%s-%s-%02d", year, month, now.get(Calendar.DAY_OF_MONTH)), dates.parser("t"));
		// "0" means today, the same as "t".
		assertEquals(dates.parser("t"), dates.parser("0"));
		assertEquals(year + "-" + month + "-12", dates.parser("12"));
		assertEquals(year + "-03-15", dates.parser("0315"));
		assertEquals("2024-03-15", dates.parser("240315"));
		// An out-of-range month is clamped to 12, and day 31 is clamped to the month's last day:
		// 29 in 2024 and 28 in 2023.
		assertEquals("2024-12-15", dates.parser("241315"));
		assertEquals("2024-02-29", dates.parser("240231"));
		assertEquals("2023-02-28", dates.parser("20230231"));
		assertEquals("2024-02-05", dates.parser("24-2-5"));
		assertEquals("", dates.parser("''"));

		QueryTimeParser times = QueryTimeParser.getTimeParser();
		assertEquals("08:00:00", times.parser("8"));
		assertEquals("02:04:00", times.parser("204"));
		assertEquals("23:14:00", times.parser("2314"));
		// Minutes over 59 are clamped to 59, and hour 24 becomes 00:00:00.
		assertEquals("23:59:00", times.parser("2399"));
		assertEquals("00:00:00", times.parser("24"));
		assertEquals("23:14:05", times.parser("231405"));
		assertEquals("23:14:05", times.parser("23:14:05"));
		assertTrue(times.parser("t").matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void unparsableValuesAndQueriesWithoutOutputAreRefused() {
		String[][] cases = {
				{ SALES, "Amount", "abc", "数值格式错误：abc" },
				{ CUST, "CustGroup", "Nobody", "查找枚举值出错:Nobody" },
				{ CUST, "CreatedDate", "2024/03/01", "无法解析为合适的日期：2024/03/01" },
				{ CUST, "CreatedTime", "8h", "无法解析为合适的时间：8h" },
		};
		for (String[] c : cases) {
			QueryTable qt = table(c[0], c[0].equals(CUST) ? "demo.CustTable" : "demo.SalesTable", "t");
			qt.createWhereItem(c[1]).setValue(c[2]);
			try {
				QueryBuilder.createQueryHqlObject(qt);
				fail(c[2]);
			} catch (ERPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[3]));
			}
		}
		QueryTable qt = table(CUST, "demo.CustTable", "custTable");
		qt.output = false;
		try {
			QueryBuilder.createQueryHqlObject(qt);
			fail();
		} catch (ERPException e) {
			// A query with no output table is refused with this message.
			assertEquals("no select", e.getMessage());
		}
		try {
			table(CUST, "demo.CustTable", "custTable").createWhereItem("Nothing");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Field不存在:demo.CustTable.Nothing"));
		}
	}

	@Test
	public void groupByAndAggregatesGiveAPropertiesQuery() {
		QueryTable qt = table(SALES, "demo.SalesTable", "salesTable");
		qt.createGroupByItem("CustId");
		// setHaving2 joins its condition to the first with Or. Count gives COUNT(*) whichever
		// field is named.
		qt.createAggregationItem(QueryAggregationType.Sum, "Amount").setHaving(">1000").setHaving2(QueryWhereAndOr.Or, "<10");
		qt.createAggregationItem(QueryAggregationType.Count, "RecId");
		qt.createOrderByItem("CustId");
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT  salesTable.CustId as custId,SUM(salesTable.Amount) as salesTable_Aggregate_Sum_Amount,COUNT(*) as salesTable_Aggregate_Count_RecId"
				+ " FROM demo_SalesTable AS salesTable GROUP BY salesTable.CustId HAVING (SUM(salesTable.Amount)>1000 Or SUM(salesTable.Amount)<10)"
				+ " ORDER BY salesTable.CustId ASC", qho.hql);
		assertEquals(QueryType.Properties, qho.queryType);
		List<Map<String, Object>> rows = DravedorSessionTemplate.supply(() -> DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getPropertiesListAliasMap(qho.hql, qho.params));
		// C1 sums 1500 + 7 = 1507. C2's 50 is neither over 1000 nor under 10, so it is left out,
		// while C9's 8 is kept.
		assertEquals("[{custId=C1, salesTable_Aggregate_Count_RecId=2, salesTable_Aggregate_Sum_Amount=1507.00},"
				+ " {custId=C3, salesTable_Aggregate_Count_RecId=1, salesTable_Aggregate_Sum_Amount=2000.00},"
				+ " {custId=C9, salesTable_Aggregate_Count_RecId=1, salesTable_Aggregate_Sum_Amount=8.00}]", sortedRows(rows));

		qt = table(CUST, "demo.CustTable", "custTable");
		// Explicit query fields replace the record select and make this a Properties query of
		// those expressions.
		qt.queryFields.add(new QueryField("custTable.Address.City", "city"));
		qt.queryFields.add(new QueryField("upper(custTable.Name)", "name"));
		qt.createWhereItem("CustId").setValue("C3");
		QueryHqlObject fields = QueryBuilder.createQueryHqlObject(qt);
		assertEquals("SELECT custTable.Address.City as city,upper(custTable.Name) as name FROM demo_CustTable AS custTable WHERE (custTable.CustId=:autoFlag0)", fields.hql);
		assertEquals(QueryType.Properties, fields.queryType);
		assertEquals("[{city=Paris, name=CAROL}]", sortedRows(DravedorSessionTemplate.supply(() -> DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getPropertiesListAliasMap(fields.hql, fields.params))));
	}
}
