/*
 * Serializable holder pairing a name with an XML string in public fields.
 */
package dravedor.erp.gotmodel.form.userset;

import java.io.Serializable;

public class UserSetKeyValue implements Serializable{
	private static final long serialVersionUID = 1L;
	public String name;
	public String xml;
}
