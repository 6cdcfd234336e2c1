/*
 * Holds the identity, property list and tree position (parent and previous sibling) shared by
 * inner node definitions. Subclasses fill the property list through addProperty, which keeps at
 * most one property per name. Callers outside the hierarchy read the list through a read-only
 * view, but the GOTProperty objects in it can still be changed with setValue.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class InnerNodeDefinitionImpl implements InnerNodeDefinition {
    private String entityId;
    private String innerId;
    private String name;
    /**
     * The list is protected, so subclasses can change it directly without going through
     * addProperty's replace-by-name rule.
     */
    protected List<GOTProperty> properties;
    private String parentId;
    private String prevSiblingId;

    public InnerNodeDefinitionImpl(String entityId, String innerId, String name) {
        this.properties = new ArrayList<>();
        this.entityId = entityId;
        this.innerId = innerId;
        this.name = name;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getId() {
        return innerId;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public List<GOTProperty> getProperties() {
        // The wrapper blocks adding and removing entries, but it still reflects later changes made
        // through addProperty.
        return Collections.unmodifiableList(properties);
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    /**
     * Parent and sibling ids are only set through these protected setters, so placement is
     * controlled by subclasses such as the form item definitions.
     */
    protected void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getPrevSiblingId() {
        return prevSiblingId;
    }

    protected void setPrevSiblingId(String prevSiblingId) {
        this.prevSiblingId = prevSiblingId;
    }

    /**
     * Any property that getProperty returns for this name is removed first, so the fresh property
     * goes to the end of the list. Re-adding "Label" therefore moves it behind the properties
     * added after it.
     */
    protected GOTProperty addProperty(String name, String value) {
        GOTProperty property = this.getProperty(name);
        if (property != null) {
            properties.remove(property);
        }
        
        property = new GOTProperty(name, value);
        properties.add(property);
        return property;
    }
    
}
