package dravedor.erp.framework.exception;

/**
 * 通知事务回滚的异常：抛出后由持久化会话回滚当前事务
 */
public class TransactionRollbackNotifyException extends ERPException {

	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException() {
		super(ERPExceptionType.INFO, "事务回滚");
	}
}
