/*
 * Carries the data that fills a radio button group: a layout, an optional label and the list of
 * options. addItem, setLayout and setLabel each return this, so calls can be chained.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单选按钮组，设置数据源 参数
 * 包括：布局、标签 和 选项数据
 */
public class RadioSetDataArg implements Serializable {
    private static final long serialVersionUID = 1L;

    public RadioLayout layout;//支持 horizontal(横向排列）和 vertical （纵向排列）
    public String label;//当label为空字符串或者不写的时候，表示不需要设置label
    public List<RadioItem> items;

    /**
     * Defaults to horizontal layout and an empty list so addItem works at once; label stays null.
     */
    public RadioSetDataArg(){
        layout = RadioLayout.horizontal;
        items = new ArrayList<RadioItem>();
    }
    public RadioSetDataArg addItem(String id,String label){
        items.add(new RadioItem(id,label));
        return this;
    }
    public RadioSetDataArg setLayout(RadioLayout layout){this.layout=layout; return this;}
    public RadioSetDataArg setLabel(String label){this.label=label; return this;}

}
