package demo.layers.app.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorString;

/**
 * Adds no members, so no length check is made in this class.
 */
public class DataType_Text30 extends DravedorString {
}
