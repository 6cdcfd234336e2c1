/*
 * Turns one JSON request string into one JSON response string. The request is parsed into a
 * Command and run through ServiceDispatcher. A non-null result is serialized with the shared
 * SerializeConfig and compressed when it is longer than the configured threshold. The outcome is
 * wrapped in an envelope with status, msg, result and compress keys. An uncompressed result is
 * spliced in as raw JSON text by wrapResultJson, while compressed results and error envelopes are
 * built as JSONObject and serialized.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ServiceControllerImpl implements ServiceController {
	private static final String STATUS_KEY = "status";
	private static final String MSG_KEY = "msg";
	private static final String COMPRESS_KEY = "compress";
	private static final String RESULT_KEY = "result";

	/**
	 * errorResponse also produces status 3 (STATUS_SESSION_EXPIRED + 1) for the SystemMaintenance
	 * error code, so callers can see 0 to 3.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_FAILURE = 1;
	private static final int STATUS_SESSION_EXPIRED = 2;
	
	private static Logger log = Logger.getLogger(ServiceControllerImpl.class);
	
	@Override
	public String call(String request) {
	    log.debug(String.format("客户端请求的request参数为：%s", request));
		JSONObject response = null;
		boolean compress = false;
		boolean errResponse = false;
		Command cmd = null;
		// The same cached config serializes both the dispatcher result and any JSONObject
		// envelope, so dates and decimals look the same in both.
		SerializeConfig serializeConfig = getSerializeConfig();
		Object result = null;
		try {
			// Parse exceptions are logged and swallowed so cmd stays null, which yields the fixed
			// failure message rather than the exception's message.
			try {
				cmd = FastJsonUtils.parseObject(request, Command.class);
			} catch (Exception e) {
				log.warn(String.format("客户端请求报文解析错误：%s", request), e);
			}
			if (cmd == null) {
				response = this.failureResponse("客户端传入的request数据结构不符合通信规范！");
				errResponse = true;
			} else {
				result = ServiceDispatcher.callWithCommand(cmd);
				if (result != null) {
					// With circular-reference detection off, a repeated object is written out in
					// full each time, and a cycle recurses until it overflows; that overflow is
					// caught below. WriteMapNullValue keeps null map entries in the output.
					String resultstr = JSON.toJSONString(result, serializeConfig, new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue});
					// For example, with a threshold of 4096, a 5000-character result is compressed
					// and a 4000-character one is sent as is; zero or a negative value turns
					// compression off.
					int jsoncompressLength = FrameworkEnvironment.getJsoncompressLength();
					if (jsoncompressLength > 0) {
						if (resultstr.length() > jsoncompressLength) {
							result = ZipUtil.compress(resultstr);
							compress = true;
						} else {
							result = resultstr;
						}
					} else {
						result = resultstr;
					}
				} else {
					// A null result still yields a valid envelope whose result is an empty object.
					result = "{}";
				}
			}
		} catch (Exception e) {
			response = this.errorResponse(e);
			errResponse = true;
		}

		String finalResult = null;
		try {
			// The compressed value goes through a JSONObject so that it is serialized as a JSON
			// value instead of being spliced in as raw text.
			if (compress) {
				response = this.successResponse(result, compress);
				finalResult = JSON.toJSONString(response, serializeConfig, SerializerFeature.DisableCircularReferenceDetect);
			} else {
				// A string here is already JSON text, so it is inserted verbatim rather than
				// quoted again.
				if (result instanceof String) {
					finalResult = wrapResultJson((String)result);
				} else {
					// Outside the error path, an uncompressed result is always a string, so
					// reaching this branch without an error is treated as a failure.
					if (!errResponse) {
						throw new ERPException(ERPExceptionType.WARN, "数据结果未能压缩 但是JSON转移结果不是String");
					} else {
						finalResult = JSON.toJSONString(response, serializeConfig, SerializerFeature.DisableCircularReferenceDetect);
					}
				}
			}
		} catch (StackOverflowError e) {
			throw new ERPException(ERPExceptionType.WARN, "StackOverflowError, 有可能在JSON转译时出现循环引用：\n" + e.getMessage());
		}
		
		log.debug("finalResult为:"+finalResult);
		return finalResult;
	}
	
	/**
	 * Builds the success envelope by concatenation with the keys in the order status, msg, result,
	 * compress; value must itself be valid JSON.
	 */
	private String wrapResultJson(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"").append(STATUS_KEY).append("\"").append(":").append(STATUS_SUCCESS).append(",");
		sb.append("\"").append(MSG_KEY).append("\"").append(":").append("\"").append("Invoke successfully").append("\"").append(",");
		sb.append("\"").append(RESULT_KEY).append("\"").append(":").append(value).append(",");
		sb.append("\"").append(COMPRESS_KEY).append("\"").append(":").append(false);
		sb.append("}");
		return sb.toString();
	}
	
	private JSONObject successResponse(Object result, boolean compress) {
		JSONObject response = new JSONObject();
		response.put(STATUS_KEY, STATUS_SUCCESS);
		response.put(MSG_KEY, "Invoke successfully");
		response.put(RESULT_KEY, result);
		response.put(COMPRESS_KEY, compress);
		
		return response;
	}
	
	/**
	 * A NullPointerException gets a fixed message, and a null message becomes empty. A message
	 * containing the not-logged-in text gives status 2.
	 */
	private JSONObject errorResponse(Exception e) {
		JSONObject response = new JSONObject();
		String message = null;
		if (e instanceof NullPointerException) {
			message = "空指针异常";
		} else {
			message = e.getMessage();
		}
		
		if (message == null) message = "";
		
		boolean isNoLogin = message.contains("用户尚未登录或Session已过期");
		if (e instanceof ERPException && "SystemMaintenance".equals(((ERPException) e).getErrorCode())) {
			response.put(STATUS_KEY, STATUS_SESSION_EXPIRED + 1);
		} else {
			response.put(STATUS_KEY, isNoLogin ? STATUS_SESSION_EXPIRED : STATUS_FAILURE);
		}
		response.put(MSG_KEY, "Invoke failed: " + message);
		
		return response;
	}
	
	/**
	 * Used only when the request cannot be parsed; the envelope carries just status and msg.
	 */
	private JSONObject failureResponse(String errorMsg) {
		JSONObject response = new JSONObject();
		response.put(STATUS_KEY, STATUS_FAILURE);
		response.put(MSG_KEY, errorMsg);
		
		return response;
	}
	
	/**
	 * Static, so one config is shared by every instance and built on first use.
	 */
	private static SerializeConfig cachedSerializeConfig = null;
	/**
	 * 缓存SerializeConfig，首次调用时创建
	 */
	private SerializeConfig getSerializeConfig() {
		if (cachedSerializeConfig == null) {
			cachedSerializeConfig = new SerializeConfig();
			cachedSerializeConfig.setAsmEnable(false);
			// Dates, times and timestamps are written as formatted text, for example a Timestamp
			// becomes "yyyy-MM-dd HH:mm:ss". The classes of the helpers' null values get
			// DateTimeNullSerializer.
			cachedSerializeConfig.put(Date.class,new SimpleDateFormatSerializer("yyyy-MM-dd"));
			cachedSerializeConfig.put(Time.class,new SimpleDateFormatSerializer("HH:mm:ss"));
			cachedSerializeConfig.put(Timestamp.class,new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
			cachedSerializeConfig.put(BigDecimal.class,new DecimalSerializer());
			cachedSerializeConfig.put(SysDateHelper.dateNull().getClass(),new DateTimeNullSerializer());
			cachedSerializeConfig.put(SysTimeHelper.timeNull().getClass(),new DateTimeNullSerializer());
			cachedSerializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(),new DateTimeNullSerializer());
		}
		return cachedSerializeConfig;
	}

}
