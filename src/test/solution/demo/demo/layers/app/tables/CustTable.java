package demo.layers.app.tables;

import demo.layers.app.datatypes.DataType_Address;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.Map;

public class CustTable extends DravedorRecord {

	private static final long serialVersionUID = 1L;

	private String CustId;

	private String Name;

	private int CustGroup;

	/**
	 * Address starts non-null, and cast never sets it, so a cast keeps the existing address.
	 */
	private DataType_Address Address = new DataType_Address();

	public String getCustId() {
		return CustId;
	}

	public void setCustId(String custId) {
		this.CustId = doFormat_String("CustId", custId);
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = doFormat_String("Name", name);
	}

	public int getCustGroup() {
		return CustGroup;
	}

	public void setCustGroup(int custGroup) {
		// Unlike the string setters, no formatting is applied to the group.
		this.CustGroup = custGroup;
	}

	public DataType_Address getAddress() {
		return Address;
	}

	public void setAddress(DataType_Address address) {
		this.Address = address;
	}

	/** As the designer generates it: the base class casts the system fields, the table its own. */
	@Override
	public void cast(Map<String, Object> map) {
		super.cast(map);
		// Map keys are lower camel case, unlike the capitalised field names.
		setCustId(DravedorRecordHelper.castString(map, "custId"));
		setName(DravedorRecordHelper.castString(map, "name"));
		// castEnum's result goes to an int setter, so the group is kept as a number.
		setCustGroup(DravedorRecordHelper.castEnum(map, "custGroup"));
	}
}
