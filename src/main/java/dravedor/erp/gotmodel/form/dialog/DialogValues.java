package dravedor.erp.gotmodel.form.dialog;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 客户端对话框返回的输入值，key为输入项名称
 */
public class DialogValues {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public DialogValues(Object argObject) {
        if (argObject instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) argObject).entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (argObject instanceof String && !((String) argObject).trim().isEmpty()) {
            values.putAll(JSON.parseObject((String) argObject));
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
