package dravedor.erp.gotmodel.table;

/**
 * 临时表记录的RecId分配（每个账套一个实例）
 */
public interface RecIdManagerForTmp {

	public long getNextRecId();
}
