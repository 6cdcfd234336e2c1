package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GOT名称与数据库（及HQL别名）名称的转换：名称空间中的"."转换为"_"，与简单名称之间以"$"连接
 */
public class DatabaseHelper {

	private static final Logger logger = Logger.getLogger(DatabaseHelper.class);

	private static final Set<String> schemaReady = ConcurrentHashMap.newKeySet();

	private DatabaseHelper() {
	}

	/**
	 * 表名称：a.b.C -> a_b$C，无名称空间时不变
	 */
	public static String getTableName(String name) {
		return toDatabaseName(name);
	}

	/**
	 * 字段名称：a.b.F -> a_b$F，无名称空间时不变
	 */
	public static String getFieldName(String name) {
		return toDatabaseName(name);
	}

	private static String toDatabaseName(String name) {
		if (name == null || !name.contains(".")) {
			return name;
		}
		String namespace = name.substring(0, name.lastIndexOf("."));
		String simpleName = name.substring(name.lastIndexOf(".") + 1);
		return namespace.replace(".", "_") + "$" + simpleName;
	}

	/**
	 * 程序自带的数据表（用户账号、用户设置、权限、编号序列等）：首次在当前数据区使用时，
	 * 执行与实现类同名的类路径资源<实现类>.sql建立表结构（每个数据区仅执行一次）
	 */
	public static void ensureSchema(Class<?> owner) {
		String key = DataAreaHelper.getCurrentDataArea() + "#" + owner.getName();
		if (schemaReady.contains(key)) {
			return;
		}
		synchronized (schemaReady) {
			if (schemaReady.contains(key)) {
				return;
			}
			String resource = owner.getSimpleName() + ".sql";
			StringBuilder script = new StringBuilder();
			try (InputStream in = owner.getResourceAsStream(resource)) {
				if (in == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("表结构脚本不存在：%s", resource));
				}
				for (String line : IOUtils.toString(in, StandardCharsets.UTF_8).split("\n")) {
					if (!line.trim().startsWith("--")) {
						script.append(line).append('\n');
					}
				}
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("表结构脚本读取错误：%s", resource), e);
			}
			DravedorSession.ttsbegin();
			for (String statement : script.toString().split(";")) {
				if (StringUtils.isNotBlank(statement)) {
					DAOHelper.sqlExecuteUpdate(statement.trim());
				}
			}
			DravedorSession.ttscommit();
			logger.info(String.format("表结构%s已就绪：%s", resource, key));
			schemaReady.add(key);
		}
	}
}
