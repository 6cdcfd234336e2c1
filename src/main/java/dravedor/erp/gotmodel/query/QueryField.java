/*
 * Holds one query output column as an expression and the alias it is selected under; the
 * no-argument constructor leaves both null for the setters to fill.
 */
package dravedor.erp.gotmodel.query;

public class QueryField {
	public QueryField(){}
	public QueryField(String expression, String aliseName){
		this.expression = expression;
		this.aliseName = aliseName;
	}
  private String expression;
  private String aliseName;

  public String getExpression()  {
    return expression;
  }
  public void setExpression(String expression)  {
    this.expression=expression;
  }
  public String getAliseName()  {
    return aliseName;
  }
  public void setAliseName(String aliseName)  {
    this.aliseName=aliseName;
  }
}
