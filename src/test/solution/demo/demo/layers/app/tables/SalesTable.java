package demo.layers.app.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

public class SalesTable extends DravedorRecord {

	private static final long serialVersionUID = 1L;

	private String SalesId;

	private String CustId;

	/**
	 * Amount and SalesDate start null; only cast or a setter fills them.
	 */
	private BigDecimal Amount;

	private Date SalesDate;

	public String getSalesId() {
		return SalesId;
	}

	public void setSalesId(String salesId) {
		this.SalesId = doFormat_String("SalesId", salesId);
	}

	public String getCustId() {
		return CustId;
	}

	public void setCustId(String custId) {
		this.CustId = doFormat_String("CustId", custId);
	}

	public BigDecimal getAmount() {
		return Amount;
	}

	public void setAmount(BigDecimal amount) {
		// Amount is formatted per field, keyed by its name, like the strings.
		this.Amount = doFormat_Decimal("Amount", amount);
	}

	public Date getSalesDate() {
		return SalesDate;
	}

	public void setSalesDate(Date salesDate) {
		// Unlike the other formatters, doFormat_Date takes no field name.
		this.SalesDate = doFormat_Date(salesDate);
	}

	/** As the designer generates it: the base class casts the system fields, the table its own. */
	@Override
	public void cast(Map<String, Object> map) {
		super.cast(map);
		setSalesId(DravedorRecordHelper.castString(map, "salesId"));
		setCustId(DravedorRecordHelper.castString(map, "custId"));
		setAmount(DravedorRecordHelper.castDecimal(map, "amount"));
		// Each value goes through its setter, so cast input is formatted the same way as a direct
		// set.
		setSalesDate(DravedorRecordHelper.castDate(map, "salesDate"));
	}
}
