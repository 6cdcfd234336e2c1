/*
 * Finds the public methods of the object the container holds for a given interface that return
 * String and take only String parameters, records them by method name, and calls them reflectively
 * by that name with text arguments. Before a call each argument is rewritten: a quoted value loses
 * its quotes, "null" becomes null, and #(name,args...) is replaced by the result of calling that
 * method, recursively. The default instance scans QueryConditionMethod once, lazily, under a class
 * lock.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

/**
 * 管理自定义条件方法，按方法名找到对应的调用类及javaMethodName
 * <br/>----参数常量:
 * <li>'...'：去掉单引号后的字符串
 * <li>null：null
 * <li>#(方法名,参数...)：嵌套方法的返回值
 *
 */
public class QueryConditionMethodManager {
	private static Logger logger = Logger.getLogger(QueryConditionMethodManager.class);
	
	
	/**
	 * methodName and javaMethodName are always set to the same Java method name; paramCount is
	 * used to rebuild the all-String signature at call time.
	 */
	private class QueryWhereMethodDefinition{
		private String methodName;
		private Class<?> methodClass;
		private String javaMethodName;
		private int paramCount;
	}
	
	private static QueryConditionMethodManager instance;
	/**methodName/QueryWhereMethodDefinition*/
	private Map<String,QueryWhereMethodDefinition> methodDefinitions;
	
	/**创建QueryWhereMethodManager管理对象*/
	private QueryConditionMethodManager(){
		this(QueryConditionMethod.class);
	}

	/**按容器中为指定接口注册的实现类创建管理对象（query.QueryWhereMethodManager按QueryWhereMethod共用）*/
	public QueryConditionMethodManager(Class<?> methodInterface){
		// The scan runs once here, so an implementation registered in the container later is not
		// picked up by this manager.
		methodDefinitions=scanConditionMethods(methodInterface);
	}

	/**获取QueryWhereMethodManager管理对象*/
	public synchronized static QueryConditionMethodManager getInstance(){
		if(instance==null){
			instance=new QueryConditionMethodManager();
		}
		return instance;
	}
	
	/**扫描自定义条件方法*/
	private Map<String,QueryWhereMethodDefinition> scanConditionMethods(Class<?> methodInterface) {
		Map<String,QueryWhereMethodDefinition> map=new HashMap<String,QueryWhereMethodDefinition>();
		Object queryWhereMethod = ObjectContainer.getInstance(methodInterface);
		// With no implementation registered the map stays empty, so every invokeConditionMethod
		// call then returns null.
		if(queryWhereMethod==null){
			Log.warn("未注册QueryWhereMethod实现类");
			return map;
		}
		Class<?> queryWhereMethodClass = queryWhereMethod.getClass();
		Method[] methods=queryWhereMethodClass.getMethods();
		logger.info(String.format("容器中为QueryWhereMethod接口注册的实现类为：%s",queryWhereMethodClass.getName()));
		if(methods==null || methods.length==0){
			return map;
		}
		for (Method method : methods) {
			boolean meetMethod=true;
			// Methods inherited from Object, non-public methods and non-String return types are
			// skipped.
			if (method.getDeclaringClass()==Object.class 
					|| !Modifier.isPublic(method.getModifiers())
					|| method.getReturnType()!=String.class){
				meetMethod=false;
			}else{
				Class<?>[] parameterTypes = method.getParameterTypes();
				// A method with no parameters passes this check and is registered with paramCount
				// 0.
				if (parameterTypes!=null && parameterTypes.length>0){
					for (Class<?> paramsClass : parameterTypes){
						if (paramsClass!=String.class){
							meetMethod=false;
							break;
						}
					}
				}
			}
			if(meetMethod){
				QueryWhereMethodDefinition conditionMethod=new QueryWhereMethodDefinition();
				conditionMethod.methodName=method.getName();
				conditionMethod.methodClass=queryWhereMethodClass;
				conditionMethod.javaMethodName=method.getName();
				conditionMethod.paramCount=method.getParameterTypes().length;
				// Keyed by name only, so of several same-named methods the last one returned by
				// getMethods is kept.
				map.put(conditionMethod.methodName, conditionMethod);
				logger.info(String.format("在QueryWhereMethodManager中注册自定义方法：%s", conditionMethod.methodName));
			}
		}
		return map;
	}
	
	/**调用指定的条件方法，并返回条件值**/
	@SuppressWarnings({ "unchecked","rawtypes"})
	public String invokeConditionMethod(String methodId,String[] methodParams)
	{
		if(methodDefinitions==null){
			return "";
		}
		QueryWhereMethodDefinition method = methodDefinitions.get(methodId);
		String result = null;
		// An unknown name or a wrong argument count yields null, unlike a failed call, which
		// yields an empty string; the count is checked before any argument is rewritten.
		if (method == null || methodParams.length!=method.paramCount){
			return result;
		}
		try {
			//特殊处理：如果参数中有#(...)或'...'字符，需要处理成条件值的形式
			for(int i=0;i<methodParams.length;i++){
				// For example 'abc' becomes abc; note that methodParams is changed in place, so
				// the caller's array is modified.
				if(methodParams[i].startsWith("'") && methodParams[i].endsWith("'")){
					methodParams[i] = methodParams[i].substring(1,methodParams[i].length()-1);
				}else if("null".equals(methodParams[i])){
					methodParams[i] = null;
				}else if(methodParams[i].startsWith("#(") && methodParams[i].endsWith(")")){
					//嵌套方法,拆分为方法名和参数名两部分解决
					String nestMethod = methodParams[i].substring(2,methodParams[i].length()-1);
					String nestMethodName="";
					String nestMethodArgText="";
					if(nestMethod.indexOf(",") != -1){
						nestMethodName = nestMethod.substring(0, nestMethod.indexOf(",")).trim();
						nestMethodArgText = nestMethod.substring(nestMethod.indexOf(",") + 1);
					}else{
						nestMethodName = nestMethod.trim();
						nestMethodArgText = "";
					}
					List<String> argsList = SQLQueryBuilder.splitConditionValue(nestMethodArgText);
					// The nested result, which may be null or an empty string on failure, replaces
					// this argument.
					methodParams[i]=invokeConditionMethod(nestMethodName,
							argsList.toArray(new String[argsList.size()]));
				}
			}
			
			
			//获取当前方法的参数定义列表，全为String类型
			List<Class> paramsType = new ArrayList<Class>();
			for(int i=0;i<method.paramCount;i++){
				paramsType.add(String.class);
			}
			
			//调用方法并以String方式返回
			result = (String)method.methodClass.getMethod(
					method.javaMethodName, 
					paramsType.toArray(new Class[paramsType.size()])
					).invoke(method.methodClass.newInstance(),(Object[])methodParams);
		} catch (Exception e) {
			// Any reflection or method failure is logged at info level and reported to the caller
			// as an empty string.
			logger.info(String.format("调用自定义条件方法%s失败：%s", methodId, e));
			return "";
		}
		return result;

	}

	
}
