/*
 * Static helpers that parse JSON with the custom parser configuration, so Object-typed values
 * honour type hints, and write JSON with fixed formats. SQL dates, times and timestamps use date
 * patterns, BigDecimal goes through DecimalSerializer, and the classes of the null date, time and
 * datetime values go through DateTimeNullSerializer.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public final class FastJsonUtils {

    private static final DravedorParserConfig parserConfig = new DravedorParserConfig();
    private static final SerializeConfig serializeConfig = new SerializeConfig();

    static {
        serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
        serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
        serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
        serializeConfig.put(BigDecimal.class, new DecimalSerializer());

        // Registered by the runtime class of each helper's null value, so every instance of that
        // class uses the null serializer.
        serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
    }

    public static <T> T parseObject(String jsonText, Class<T> type) {
        return JSONObject.parseObject(jsonText, type, parserConfig);
    }

    public static String toJSONString(Object object) {
        // Repeated objects are written out in full instead of as references, and null values are
        // still written as keys.
        SerializerFeature[] features = new SerializerFeature[] {
                SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue
        };
        return JSONObject.toJSONString(object, serializeConfig, features);
    }

    /**
     * Takes the filters but not the two features of the other overload.
     */
    public static String toJSONString(Object object, SerializeFilter[] serializeFilters) {
        return JSONObject.toJSONString(object, serializeConfig, serializeFilters);
    }

}
