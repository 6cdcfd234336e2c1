/*
 * Collects text style attributes into one map keyed by attribute name, where each setter stores a
 * single entry and returns the same instance so calls can be chained. Setting a key again replaces
 * its earlier value.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TextStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are boxed Integers or Strings from the typed setters, or any object passed to
     * setStyle.
     */
    public Map<String, Object> map = new HashMap<>();


    public TextStyle setBackgroundColor(int backgroundColor) {
        map.put("backgroundColor", backgroundColor);
        return this;
    }

    public TextStyle setColor(int color) {
        map.put("color", color);
        return this;
    }

    public TextStyle setFontFamily(String fontFamily) {
        map.put("fontFamily", fontFamily);
        return this;
    }

    public TextStyle setFontSize(int fontSize) {
        map.put("fontSize", fontSize);
        return this;
    }

    public TextStyle setFontWeight(String fontWeight) {
        map.put("fontWeight", fontWeight);
        return this;
    }


    /**
     * attribute name value such as backgroundColor,fontWeight or such as fontSize,fontFamily.etc
     * @param styleName style attribute name
     * @param value style attribute value
     * @return this
     */
    public TextStyle setStyle(String styleName,Object  value) {
        // May reuse a key the typed setters write, such as "color", overwriting that entry.
        map.put(styleName,value);
        return this;
    }
}
