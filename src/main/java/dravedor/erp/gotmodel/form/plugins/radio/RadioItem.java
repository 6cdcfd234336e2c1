/*
 * Holds one option of a radio button group as a serializable pair of an identifier and the label
 * text shown for it.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

/**
 * 单选按钮组 --ITEM（单个选项）
 */
public class RadioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;//唯一标识，比如为 "item1"等


    public String label;

    public RadioItem(String id,String label){
        this.id = id;
        this.label = label;
    }

}
