/*
 * Holds the shared definition of a form item: its child items, injected methods, owning solution
 * name, and a default set of display properties. The package-private setters are called by the
 * builder while it configures the item. The entity id inherited from the base class is the id of
 * the owning form, which getFormId exposes.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

abstract class BaseFormItemDefinition extends InnerNodeDefinitionImpl implements FormItemDefinition {
    protected List<FormItemDefinition> childFormItemDefinitions;
    private List<FormItemMethod> formItemMethods;
    private String solutionName;
    
    /**
     * Every form item starts with the same seven properties. The builder's setProperty can only
     * change names that exist here or are added by a subclass, so removing one makes the matching
     * setter fail. Width, Height and Label start as null, AllowEdit and Visible as "true", and
     * PlaceHolder and SkipTab as "false".
     */
    protected BaseFormItemDefinition(String formId, String formItemId, String formItemName) {
        super(formId, formItemId, formItemName);
        this.childFormItemDefinitions = new ArrayList<>();
        this.formItemMethods = new ArrayList<>();
        
        this.addProperty("Width", null);
        this.addProperty("Height", null);
        this.addProperty("Label", null);
        this.addProperty("AllowEdit", "true");
        this.addProperty("Visible", "true");
        this.addProperty("PlaceHolder", "false");
        this.addProperty("SkipTab", "false");
    }

    @Override
    public List<FormItemDefinition> getChildFormItemDefinitions() {
        return Collections.unmodifiableList(childFormItemDefinitions);
    }
    
    @Override
    public String getFormId() {
        return getEntityId();
    }

    /**
     * Attaching a child sets its parent to this item's id and clears its previous-sibling id. Any
     * earlier location given to the child is overwritten, and children added this way carry no
     * sibling ordering.
     */
    protected void addChildFormItemDefinition(BaseFormItemDefinition formItemDefinition) {
        Objects.requireNonNull(formItemDefinition, "Child FormItemDefinition不允许为空");
        
        childFormItemDefinitions.add(formItemDefinition);
        formItemDefinition.setParentId(this.getId());
        formItemDefinition.setPrevSiblingId(null);
    }

    @Override
    public List<FormItemMethod> getFormItemMethods() {
        return Collections.unmodifiableList(formItemMethods);
    }
    
    /**
     * No duplicate check is made here. The builder's addFormItemMethod performs it before calling
     * this method.
     */
    void addFormItemMethod(FormItemMethod formItemMethod) {
        formItemMethods.add(formItemMethod);
    }

    @Override
    public final String getSolutionName() {
        return solutionName;
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    /**
     * These setters only forward to the protected base setters so that the builder, in the same
     * package, can set the item's location.
     */
    void setParentFormItemId(String parentFormItemId) {
        setParentId(parentFormItemId);
    }

    void setPrevSiblingFormItemId(String prevSiblingFormItemId) {
        setPrevSiblingId(prevSiblingFormItemId);
    }
    
}
