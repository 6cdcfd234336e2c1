package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeClob extends GOT_DataType {

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeClob;
	}

}
