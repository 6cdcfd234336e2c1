package dravedor.erp.framework.exception;

/**
 * 异常处理相关常量
 */
public final class ExceptionConstants {

	/** 服务层异常处理策略名称 */
	public static final String SERVICE_EXCEPTION_POLICY = "ServiceExceptionPolicy";

	/** 文件上传异常处理策略名称 */
	public static final String FILE_UPLOAD_EXCEPTION_POLICY = "FileUploadExceptionPolicy";

	/** 用户会话不存在的错误码 */
	public static final String USER_SESSION_NOT_EXISTS_ERROR_CODE = "UserSessionNotExists";

	private ExceptionConstants() {
	}
}
