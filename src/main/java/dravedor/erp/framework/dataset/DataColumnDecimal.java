/*
 * A decimal column that holds the formatting choices for numbers: precision, display precision,
 * zero display, thousand separators, currency kind and symbol, and percentage. The constructor
 * sets the defaults, rejects a negative precision, then right-aligns the column and sets its width
 * to 11. Its default value is BigDecimal.ZERO.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

import java.math.BigDecimal;

public class DataColumnDecimal extends DataColumn {
    /**
     * These are plain markers with no behaviour. Both fields start at None.
     */
    public enum CurrencyType {
        None,
        Currency,
        Account
    }

    public enum CurrencySymbol {
        None,
        RMB,
        Dollar
    }

    private boolean showZero;

    private boolean thousandSeperator;

    /**
     * This and displayDecimals both start at the constructor argument, but their setters change
     * each one on its own.
     */
    private int numOfDecimals;

    private int displayDecimals;

    private CurrencyType currencyType;

    private CurrencySymbol currencySymbol;

    private boolean percentage;

    DataColumnDecimal(String name, int numOfDecimals) {
        // super runs first, so a blank name throws before the decimal count is checked.
        super(name);

        currencyType = CurrencyType.None;
        currencySymbol = CurrencySymbol.None;
        percentage = false;

        // A count of 0 is allowed, as in integer-like amounts. Passing -1 throws an ERPException
        // whose message contains -1.
        if (numOfDecimals < 0) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("无效的小数位数：%s", numOfDecimals));
        }

        this.numOfDecimals = numOfDecimals;
        // A column built with 2 decimals therefore also displays 2 until setDisplayDecimals is
        // called.
        this.displayDecimals = numOfDecimals;
        // Zeros are shown by default here, while DataColumnLong leaves showZero false.
        showZero = true;

        super.setAlignment(Alignment.Right);
        super.setDisplayLength(11);
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public boolean isThousandSeperator() {
        return thousandSeperator;
    }

    public void setThousandSeperator(boolean thousandSeperator) {
        this.thousandSeperator = thousandSeperator;
    }

    public int getNumOfDecimals() {
        return numOfDecimals;
    }

    public void setNumOfDecimals(int numOfDecimals) {
        this.numOfDecimals = numOfDecimals;
    }

    public int getDisplayDecimals() {
        return displayDecimals;
    }

    public void setDisplayDecimals(int displayDecimals) {
        this.displayDecimals = displayDecimals;
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(CurrencyType currencyType) {
        this.currencyType = currencyType;
    }

    public CurrencySymbol getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(CurrencySymbol currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeDecimal;
    }

    @Override
    public Object getDefaultValue() {
        // This has a scale of 0 whatever numOfDecimals is.
        return BigDecimal.ZERO;
    }
}
