/*
 * Plain holder for one dependency on a GOT model entity, given by its layer, EntityType, id and
 * name, exposed through getters and setters with no checks.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案版本GOT依赖
 */
public class SolutionGOTDependency {
	private String layer;
	private EntityType gotType;
	private String gotId;
	private String gotName;
	
	public String getLayer() {
		return layer;
	}
	public void setLayer(String layer) {
		this.layer = layer;
	}
	public EntityType getGOTType() {
		return gotType;
	}
	public void setGOTType(EntityType gotType) {
		this.gotType = gotType;
	}
	public String getGOTId() {
		return gotId;
	}
	public void setGOTId(String gotId) {
		this.gotId = gotId;
	}
	public String getGOTName() {
		return gotName;
	}
	public void setGOTName(String gotName) {
		this.gotName = gotName;
	}	
}
