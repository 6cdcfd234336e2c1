/*
 * Defines two int lock-mode constants with distinct single-bit values, 0x1 and 0x2.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 锁定类型.
 */
public class LockModeType implements Serializable {
    private static final long serialVersionUID = 1L;
    /**锁定添加、保存、删除操作*/
    public static final int LockAddSaveDelete = 0x1;
    /**锁定保存、删除操作*/
    public static final int LockSaveDelete = 0x2;
}
