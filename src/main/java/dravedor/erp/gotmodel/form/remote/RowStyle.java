/*
 * Describes a style for grid rows that meet a record condition: background and text colour, font
 * family, size and weight. Int fields start at -1 and string fields at null until their setter is
 * called, and each setter returns this so calls can be chained.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

public class RowStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	public RecordCondition recordCondition = null;
	public int backgroundColor = -1;  //css background color
	public int color = -1; 			//css color
	public String fontFamily = null;  //css font-family
	public int fontSize = -1; 		//css font-size
	public String fontWeight = null;  //css font-weight
	
	public RowStyle setRecordCondition(RecordCondition recordCondition)
	{
		this.recordCondition = recordCondition;
		return this;
	}
	public RowStyle setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		return this;
	}
	public RowStyle setColor(int color)
	{
		this.color = color;
		return this;
	}
	
	public RowStyle setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
		return this;
	}
	
	public RowStyle setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		return this;
	}
	
	public RowStyle setFontWeight(String fontWeight)
	{
		this.fontWeight = fontWeight;
		return this;
	}


}
