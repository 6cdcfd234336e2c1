package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * editor 的样式，满足值条件时生效
 */
public class EditorStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	public ValueCondition valueCondition = null;
	public int backgroundColor = -1;  //css background color
	public int color = -1; 			//css color
	public String fontFamily = null;  //css font-family
	public int fontSize = -1; 		//css font-size
	public String fontWeight = null;  //css font-weight

	public EditorStyle setValueCondition(ValueCondition valueCondition)
	{
		this.valueCondition = valueCondition;
		return this;
	}
	public EditorStyle setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		return this;
	}
	public EditorStyle setColor(int color)
	{
		this.color = color;
		return this;
	}
	public EditorStyle setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
		return this;
	}
	public EditorStyle setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		return this;
	}
	public EditorStyle setFontWeight(String fontWeight)
	{
		this.fontWeight = fontWeight;
		return this;
	}
}
