package dravedor.erp.gotmodel.table;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 临时表记录的RecId分配：内存中的递增计数器
 */
public class RecIdManagerForTmpImpl implements RecIdManagerForTmp {
	private final AtomicLong counter = new AtomicLong();

	public RecIdManagerForTmpImpl() {
	}

	@Override
	public long getNextRecId() {
		return counter.incrementAndGet();
	}
}
