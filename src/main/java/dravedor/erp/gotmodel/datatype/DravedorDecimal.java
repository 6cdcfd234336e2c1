package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RoundOff;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 小数类型：按小数位数和舍入方式格式化数值。
 *
 * <pre>
 * 按指定小数位数构造时四舍五入；
 * 作为GOT小数数据类型生成类（DataType_名称）的基类时，按该数据类型的小数位数和舍入方式格式化。
 * </pre>
 */
public class DravedorDecimal {

	private BigDecimal value = BigDecimal.ZERO;

	// 指定的小数位数，为null时取数据类型定义
	private Integer numOfDecimals;

	public DravedorDecimal() {
	}

	public DravedorDecimal(BigDecimal value, String numOfDecimals) {
		this.numOfDecimals = Integer.valueOf(numOfDecimals);
		setValue(value);
	}

	public void setValue(BigDecimal value) {
		BigDecimal decimalValue = value == null ? BigDecimal.ZERO : value;
		int decimals;
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if (numOfDecimals != null) {
			decimals = numOfDecimals;
		} else {
			GOT_DataTypeDecimal dataType = (GOT_DataTypeDecimal) ObjectContainer.getInstance(GOTManager.class)
					.getDataType(GOTHelper.getEntityId(this.getClass()));
			decimals = dataType.getNumOfDecimals();
			roundingMode = toRoundingMode(dataType.getRoundOff());
		}
		this.value = decimals >= 0 ? decimalValue.setScale(decimals, roundingMode) : decimalValue;
	}

	public BigDecimal getValue() {
		return value;
	}

	private static RoundingMode toRoundingMode(GOT_Property_RoundOff roundOff) {
		if (roundOff == GOT_Property_RoundOff.Up) {
			return RoundingMode.UP;
		} else if (roundOff == GOT_Property_RoundOff.Down) {
			return RoundingMode.DOWN;
		}
		return RoundingMode.HALF_UP;
	}
}
