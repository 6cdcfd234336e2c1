/*
 * Holds one named property of a dynamic node as a string value, plus optional reference and inner
 * ids that the setters can attach after construction. The name is fixed at construction and cannot
 * be null. The value and the three ids may be null and can be changed later.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.Objects;

public class GOTProperty {
    private String name;
    private String value;
    private String refEntityId;
    private String refInnerId;
    private String innerId;

    /**
     * Only the name is checked. A null value is allowed, and the builder's defaults use it for
     * properties such as Width and Label.
     */
    public GOTProperty(String name, String value) {
        Objects.requireNonNull(name, "Property属性name不允许为空");
        
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public String getRefEntitytId() {
        return refEntityId;
    }

    public void setRefEntitytId(String refEntitytId) {
        this.refEntityId = refEntitytId;
    }

    public String getRefInnerId() {
        return refInnerId;
    }

    public void setRefInnerId(String refInnerId) {
        this.refInnerId = refInnerId;
    }

    public String getInnerId() {
        return innerId;
    }

    public void setInnerId(String innerId) {
        this.innerId = innerId;
    }

    @Override
    public String toString() {
        return "FormItemProperty [name=" + name + ", value=" + value + ", refEntitytId=" + refEntityId + ", refInnerId="
                + refInnerId + ", innerId=" + innerId + "]";
    }
}
