/*
 * Parser configuration that hands every request for a plain Object deserializer to one
 * DravedorObjectDeserializer and leaves all other types to ParserConfig.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

public class DravedorParserConfig extends ParserConfig {

    /**
     * One instance per config is reused for all calls; it holds no fields of its own.
     */
    private DravedorObjectDeserializer objectDeserializer = new DravedorObjectDeserializer();

    @Override
    public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
        if (clazz == Object.class) {
            return objectDeserializer;
        }
        return super.getDeserializer(clazz, type);
    }

    @Override
    public ObjectDeserializer getDeserializer(Type type) {
        if (type == Object.class) {
            return objectDeserializer;
        }
        return super.getDeserializer(type);
    }

}
