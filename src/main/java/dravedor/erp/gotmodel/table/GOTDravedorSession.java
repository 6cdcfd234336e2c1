/*
 * Tracks which record classes and which individual records are in update mode, tagging each with
 * the transaction nesting level (getTTSLevel) at which it was marked. A mark counts only while the
 * current level is at or deeper than its tag. Committing a level resets that level's tags to
 * Integer.MAX_VALUE, which fails every check. Both maps are emptied when an outermost transaction
 * begins, when a commit returns to level 0, and when a rollback leaves no transaction; the mark
 * methods require an open transaction.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Transaction;

public class GOTDravedorSession extends DravedorSession {

	/**
	 * Keyed by the layer class from LayerClassLocator, so every record class whose name maps to
	 * the same layer class shares one entry.
	 */
	private Map<Class<?>, Integer> classLevels;
	/**
	 * Keyed by the record object through its equals/hashCode.
	 */
	private Map<DravedorRecord, Integer> recordLevels;
	
	public GOTDravedorSession() {
		this.recordLevels = Collections.synchronizedMap(new HashMap<DravedorRecord, Integer>());
		this.classLevels = Collections.synchronizedMap(new HashMap<Class<?>, Integer>());
	}
	
	void markClassForUpdate(Class<?> recordClass) {
		Class<?> layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(recordClass.getName());
		
		if(!existsTransaction()) {
			throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能为对象开启更新模式，即xx.selectForUpdate(true)!");
		}
		// A missing or released (MAX_VALUE) tag takes the current level, a tag at or above the
		// current level is kept, and a deeper tag throws.
		if(!classLevels.containsKey(layeredClass) || classLevels.get(layeredClass) == Integer.MAX_VALUE) {
			//该类在当前会话未标记锁
			classLevels.put(layeredClass, Integer.valueOf(getTTSLevel()));
		} else if(classLevels.get(layeredClass) > getTTSLevel()) {
			throw new ERPException(ERPExceptionType.WARN, "之前注册该类型的事务层次比当前层次更深，这种场景应不存在");
		}
	}
	
	void markClassReadOnly(Class<?> recordClass) {
		Class<?> layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(recordClass.getName());
		
		if(!existsTransaction()) {
			throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能为对象手动开启只读模式，即xx.selectForUpdate(false)!");
		}
		// Only a mark made at exactly the current level is removed; a mark inherited from an outer
		// level stays.
		if(classLevels.containsKey(layeredClass) && classLevels.get(layeredClass) == getTTSLevel()) {
			classLevels.remove(layeredClass);
		}
	}
	
	boolean isClassMarkedForUpdate(Class<?> recordClass) {
		Class<?> layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(recordClass.getName());
		
		if(classLevels.containsKey(layeredClass)) {
			int startLevel = classLevels.get(layeredClass);
			// Example: with a tag of 1 at current level 2 the check is true, while a released tag
			// (MAX_VALUE) is always false.
			if(startLevel <= getTTSLevel()) {
				//该类只处于本次事务以及父事务注册的区间内，才认为该类之前注册过，在当前事务注册才有效，本次事务结束后就失效
				return true;
			}
		}
		return false;
	}
	
	void markRecordForUpdate(DravedorRecord record) {
		if(!existsTransaction()) {
			throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能以更新模式读取记录!");
		}
		if(!recordLevels.containsKey(record) || recordLevels.get(record) == Integer.MAX_VALUE) {
			//该record在当前会话未标记锁
			recordLevels.put(record, Integer.valueOf(getTTSLevel()));
		} else if(recordLevels.get(record) > getTTSLevel()) {
			// Unlike classes, a deeper tag is lowered to the current level here rather than
			// rejected.
			recordLevels.put(record, Integer.valueOf(getTTSLevel()));
		}
	}
	
	boolean isRecordMarkedForUpdate(DravedorRecord record) {
		if(recordLevels.containsKey(record)) {
			//如果之前在当前事务链中标记过并一直持有该record更新锁
			int startLevel = recordLevels.get(record);
			if(startLevel <= getTTSLevel()) {
				//该record只处于本次事务以及父事务注册的区间内，才认为该record之前注册过，在当前事务注册才有效，本次事务结束后就失效
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected synchronized Transaction beginTransaction() {
		Transaction t = super.beginTransaction();
		// Level 1 with a live transaction means an outermost transaction has just started, so tags
		// left from earlier work are dropped.
		if(getTTSLevel() == 1 && getTransaction() != null) {
			recordLevels.clear();
			classLevels.clear();
		}
		return t;
	}
	
	@Override
	protected synchronized Transaction commitTransaction() {
		Transaction t = super.commitTransaction();
		// The committed level is one above the level reported after super.commitTransaction; for
		// example, committing from 2 reports 1 and releases tags equal to 2.
		int level = getTTSLevel() + 1;
		releaseRecordLevel(level);
		releaseClassLevel(level);
		if(getTTSLevel() == 0 && getTransaction() == null) {
			recordLevels.clear();
			classLevels.clear();
		}
		return t;
	}
	
	@Override
	protected synchronized void rollbackTransaction() {
		super.rollbackTransaction();
		if(!existsTransaction()) {
			recordLevels.clear();
			classLevels.clear();
		}
	}
	
	//释放事务结束层的class更新锁
	private void releaseClassLevel(int ttsLevel) {
		// put only replaces values of existing keys, so the keySet being iterated is not
		// structurally changed.
		for(Class<?> cls : classLevels.keySet()) {
			if(classLevels.get(cls) == ttsLevel) {
				classLevels.put(cls, Integer.valueOf(Integer.MAX_VALUE));
			}
		}
	}
	
	//释放事务结束层的record更新锁
	private void releaseRecordLevel(int ttsLevel) {
		for(DravedorRecord record : recordLevels.keySet()) {
			if(recordLevels.get(record) == ttsLevel) {
				recordLevels.put(record, Integer.valueOf(Integer.MAX_VALUE));
			}
		}
	}

}
