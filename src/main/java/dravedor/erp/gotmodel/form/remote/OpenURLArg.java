/*
 * Pairs a URL with a parameter string; the one-argument constructor sets parameters to an empty
 * string rather than null.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

public class OpenURLArg implements Serializable {
    public String url;
    public String parameters;
    private static final long serialVersionUID = 1L;
    public OpenURLArg(String url,String parameters){
        this.url= url;
        this.parameters = parameters;
    }
    public OpenURLArg(String url){
        this.url= url;
        this.parameters = "";
    }
}
