package dravedor.erp.gotmodel.query;

/**
 * 关联属性，1对N，N对1
 */
public enum QueryRelation1N {
	OneToMany, ManyToOne
}
