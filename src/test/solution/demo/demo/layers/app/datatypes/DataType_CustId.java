package demo.layers.app.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorString;

/**
 * Declares no members of its own; it is DravedorString under this name.
 */
public class DataType_CustId extends DravedorString {
}
