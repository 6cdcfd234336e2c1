/*
 * Replaces fastjson's handling of values declared as plain Object by checking the next field of
 * the JSON object for a type hint. A "0" key naming a java.util class, or a "remoteClass" key
 * naming Map, HashMap or a class under dravedor.erp. or a .layers. package, selects the target
 * type. That class is loaded through the context class loader and handed to the parent
 * deserializer, while Map hints go to MapDeserializer. The lexer's private position fields are
 * read and written by reflection so the lexer can be rewound or repositioned around these checks.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexerBase;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DravedorObjectDeserializer extends JavaObjectDeserializer {

    /**
     * Key and value types used whenever a hint names Map or HashMap.
     */
    private final static ParameterizedType stringObjectMapType = new ParameterizedTypeImpl(new Type[] {String.class, Object.class}, null, Map.class);

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONLexerBase lexer = (JSONLexerBase) parser.lexer;
        lexer.skipWhitespace();
        String field = "\"remoteClass\":";
        // The lexer position is saved before any match so the "0" branch can rewind; it stays -1
        // if reflection fails, which turns the rewind off.
        int bp = -1;
        char ch = ' ';
        try {
            if (lexer instanceof JSONLexerBase) {
                bp = (int) getLexerField("bp", lexer);
                ch = (char) getLexerField("ch", lexer);
            }
        } catch (Exception e) {
            //ignore
        }
        // On a match the key is consumed, and stringVal reads the value after it.
        if (lexer.matchField("\"0\":".toCharArray())) {
            try {
                String remoteClass = lexer.stringVal();
                if (StringUtils.isNotBlank(remoteClass) && (remoteClass.startsWith("java.util."))) {
                    if (("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass))) {
                        // Marks the object as just opened so the entries that follow are read into
                        // a Map<String,Object>.
                        lexer.setToken(JSONToken.LBRACE);
                        return (T) MapDeserializer.instance.deserialze(parser, stringObjectMapType, fieldName);
                    } else {
                        type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
                        lexer.nextToken();
                    }
                } else {
                    // restore the lexer position saved before the field match
                    if (bp != -1) {
                        setLexerField("bp", bp, lexer);
                        setLexerField("ch", ch, lexer);
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
        // Runs even after the "0" branch, so a later "remoteClass" key can still replace the type.
        if (lexer.matchField(field.toCharArray())) {
            try {
                String remoteClass = lexer.stringVal();
                if (StringUtils.isNotBlank(remoteClass)) {
                    if (("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass))) {
                        lexer.setToken(JSONToken.LBRACE);
                        return (T) MapDeserializer.instance.deserialze(parser, stringObjectMapType, fieldName);
                    } else if (remoteClass.startsWith("dravedor.erp.") || remoteClass.contains(".layers.")) {
                        type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
                        lexer.nextToken();
                        // A comma means more fields follow, so the token is reset to LBRACE and
                        // the parent reads them as the body of the loaded type.
                        if (lexer.token() == JSONToken.COMMA) {
                            lexer.setToken(JSONToken.LBRACE);
                        } else if (lexer.token() == JSONToken.RBRACE) {
                            bp = (int) getLexerField("bp", lexer);
                            bp = bp - 1;
                            setLexerField("bp", bp, lexer);
                            setLexerField("ch", '}', lexer);
                            lexer.setToken(JSONToken.LBRACE);
                        } else if (lexer.token() == JSONToken.RBRACKET) {
                            bp = (int) getLexerField("bp", lexer);
                            bp = bp - 1;
                            setLexerField("bp", bp, lexer);
                            setLexerField("ch", ']', lexer);
                            lexer.setToken(JSONToken.LBRACKET);
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return super.deserialze(parser, type, fieldName);
    }

    /**
     * The field is looked up on JSONLexerBase itself, so it is found on any subclass instance.
     */
    private Object getLexerField(String fieldName, Object obj) throws Exception {
        Field field;
        field = JSONLexerBase.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    private void setLexerField(String fieldName, Object value, Object obj) throws Exception {
        Field field = JSONLexerBase.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

}
