package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 空日期、空时间、空日期时间（SysDateHelper.dateNull()等）的序列化：输出空字符串
 */
public class DateTimeNullSerializer implements ObjectSerializer {

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        // Writes an empty JSON string for every value passed in, whatever the field type or
        // features.
        serializer.write("");
    }
}
