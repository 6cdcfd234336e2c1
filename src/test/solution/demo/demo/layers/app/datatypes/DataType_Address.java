package demo.layers.app.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorComponent;

public class DataType_Address extends DravedorComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start non-null, so a new address reads empty, not null, until set.
	 */
	private String City = "";

	private String Street = "";

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		this.City = city;
	}

	public String getStreet() {
		return Street;
	}

	public void setStreet(String street) {
		this.Street = street;
	}
}
