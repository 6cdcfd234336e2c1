package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** In-memory data sets with typed columns, rows with defaults, partition keys section$column. */
public class DataSetTest {

	@Test
	public void generalTableTypedColumnsAndRowsWithDefaults() {
		DataSet dataSet = new DataSet();
		GeneralDataTable table = dataSet.createSimpleDateTable("Orders");
		assertEquals("Orders", table.getLabel());
		assertSame(table, dataSet.getDataTable("Orders").get());
		Map<String, Integer> status = new LinkedHashMap<String, Integer>();
		status.put("Open", 0);
		status.put("Closed", 1);
		table.createStringDataColumn("Id", "Order", 10);
		table.createLongDataColumn("Qty", "Quantity");
		assertEquals(2, table.createDecimalDataColumn("Amount", "Amount", 2).getNumOfDecimals());
		table.createDateDataColumn("Day", "Day");
		table.createTimeDataColumn("At", "At");
		table.createDateTimeDataColumn("Stamp", "Stamp");
		table.createBooleanDataColumn("Paid", "Paid");
		assertEquals(DravedorDataType.TypeEnum, table.createEnumDataColumn("Status", "Status", status).getDataType());
		assertEquals(8, table.getDataColumns().size());

		GeneralDataRow row = table.createDataRow(Collections.<String, Object>singletonMap("Id", "SO-1"));
		assertEquals("SO-1", row.getCellValue("Id").get());
		assertEquals(0L, ((Number) row.getCellValue("Qty").get()).longValue());
		assertEquals(BigDecimal.ZERO, row.getCellValue("Amount").get());
		assertSame(SysDateHelper.dateNull(), row.getCellValue("Day").get());
		assertSame(SysTimeHelper.timeNull(), row.getCellValue("At").get());
		assertSame(SysDateTimeHelper.dateTimeNull(), row.getCellValue("Stamp").get());
		assertEquals(Boolean.FALSE, row.getCellValue("Paid").get());
		assertEquals(0, row.getCellValue("Status").get());
		row.setCellValue("Amount", new BigDecimal("12.50"));
		row.setCellValue("Id", null);
		assertEquals(new BigDecimal("12.50"), row.getCellValue("Amount").get());
		assertFalse(row.getCellValue("Id").isPresent());
		assertEquals(8, row.getDataCells().size());
		assertEquals(1, table.getDataRows().size());
	}

	@Test
	public void aLongColumnDefaultsToALongZero() {
		GeneralDataTable table = new DataSet().createSimpleDateTable("T");
		table.createLongDataColumn("Qty", "Quantity");
		assertEquals(0L, table.createDataRow().getCellValue("Qty").get());
	}

	@Test
	public void aRemovedColumnLeavesTheRowsItHadFilled() {
		GeneralDataTable table = new DataSet().createSimpleDateTable("T");
		table.createStringDataColumn("Id", "Id", 10);
		table.createStringDataColumn("Note", "Note", 10);
		GeneralDataRow row = table.createDataRow(Collections.<String, Object>singletonMap("Note", "old"));
		table.removeDataColumn("Note");
		row.getDataCells().forEach(cell -> assertEquals("Id", cell.getDataColumn().getName()));
		table.createStringDataColumn("Note", "Note", 10);
		assertFalse(row.getCellValue("Note").isPresent());
	}

	@Test
	public void partitionTableKeysAreSectionDollarColumn() {
		PartitionDataTable table = new DataSet().createSimplePartitionDataTable("Report");
		PartitionDataSection head = table.createDataSection("Head");
		head.createStringDataColumn("Title", "Title", 30);
		PartitionDataSection lines = table.createDataSection("Lines");
		lines.createLongDataColumn("Count", "Count");
		lines.createDecimalDataColumn("Sum", "Sum", 2);

		PartitionDataRow row = table.createDataRow();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Count", 3L);
		row.setCellValues("Lines", values);
		row.setCellValue("Head", "Title", "Q1");
		assertEquals(3L, row.getCellValue("Lines", "Count"));
		assertEquals(BigDecimal.ZERO, row.getCellValue("Lines", "Sum"));
		Map<String, Object> all = row.getCellValues();
		assertEquals("[Head$Title, Lines$Count, Lines$Sum]", all.keySet().toString());
		assertEquals("Q1", all.get("Head$Title"));
		assertEquals("{Count=3, Sum=0}", row.getCellValues("Lines").toString());
	}

	@Test
	public void refusesDuplicatesUnknownColumnsAndDollarNames() {
		DataSet dataSet = new DataSet();
		GeneralDataTable table = dataSet.createSimpleDateTable("T");
		table.createStringDataColumn("A", "A", 5);
		assertRefused(() -> dataSet.createSimpleDateTable("T"));
		assertRefused(() -> dataSet.createSimplePartitionDataTable("T"));
		assertRefused(() -> table.createLongDataColumn("A", "A"));
		assertRefused(() -> table.createDataRow().setCellValue("B", 1));
		assertRefused(() -> table.createDecimalDataColumn("D", "D", -1));
		assertRefused(() -> dataSet.createSimplePartitionDataTable("P$"));
		PartitionDataTable partition = dataSet.createSimplePartitionDataTable("P");
		assertRefused(() -> partition.createDataSection("S$1"));
		partition.createDataSection("S").createStringDataColumn("A", "A", 5);
		assertRefused(() -> partition.createDataSection("S"));
		assertRefused(() -> partition.getDataSection("S").get().createLongDataColumn("A", "A"));
		assertRefused(() -> partition.createDataRow().setCellValue("X", "A", ""));
		assertRefused(() -> partition.createDataRow().setCellValue("S", "B", ""));
	}

	private static void assertRefused(Runnable action) {
		try {
			action.run();
			fail("expected an ERPException");
		} catch (ERPException expected) {
		}
	}
}
