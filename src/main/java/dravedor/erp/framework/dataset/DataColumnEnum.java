package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataColumnEnum extends DataColumn {
    private Map<String, Integer> enumItems;

    DataColumnEnum(String name, Map<String, Integer> enumItems) {
        super(name);
        this.enumItems = enumItems == null ? new LinkedHashMap<String, Integer>() : new LinkedHashMap<String, Integer>(enumItems);

        super.setDisplayLength(10);
    }

    /**
     * 枚举项：枚举项标签 -> 枚举值
     */
    public Map<String, Integer> getEnumItems() {
        return Collections.unmodifiableMap(enumItems);
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeEnum;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
