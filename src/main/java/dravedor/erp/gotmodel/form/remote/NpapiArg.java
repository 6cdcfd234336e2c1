/*
 * Holds a function name, its argument array and the name of a return method for an NPAPI function
 * call.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * NPAPI函数参数.
 */
public class NpapiArg implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 调用的函数名字. */
    public String functionName;

    /** 调用的来的参数. */
    public Object[] args;

    /** 返回的方法. */
    public String returnMethod;
}
