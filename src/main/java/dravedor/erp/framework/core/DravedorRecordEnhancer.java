/*
 * Builds at runtime a subclass of a record class, named after it with a "$Proxy" suffix, and
 * defines it in the record class's own class loader. The table metadata for the record class
 * drives two things. For tables created in the "app" layer, it adds a private field with a getter
 * and setter for each field created in the "plg" layer; setters for some data types first pass the
 * value through a formatting method on DravedorRecord. It also overrides init, insert, update and
 * delete so that, unless the table is temporary, a before event and an after event are published
 * around the superclass call. loadEnhanceClass reuses an already loadable proxy and generates one
 * only when loading fails.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.cglib.core.ClassEmitter;
import net.sf.cglib.core.ClassGenerator;
import net.sf.cglib.core.ClassNameReader;
import net.sf.cglib.core.CodeEmitter;
import net.sf.cglib.core.CodeGenerationException;
import net.sf.cglib.core.Constants;
import net.sf.cglib.core.DefaultGeneratorStrategy;
import net.sf.cglib.core.EmitUtils;
import net.sf.cglib.core.Signature;
import net.sf.cglib.core.TypeUtils;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

/**
 * 增强GongqiRecord
 */
public class DravedorRecordEnhancer implements ClassGenerator {

    /**
     * The record class being subclassed; its entity id also keys the table metadata lookup.
     */
    private Class<? extends DravedorRecord> tableClass;

    public DravedorRecordEnhancer(Class<? extends DravedorRecord> tableClass) {
        this.tableClass = tableClass;
    }

    @Override
    public void generateClass(ClassVisitor visitor) throws Exception {
        ClassEmitter ce = new ClassEmitter(visitor);
        // The "$Proxy" suffix is what isEnhanced, loadEnhanceClass and getActualClass rely on; the
        // superclass is the record class itself and no interfaces are added.
        ce.begin_class(Constants.V1_2, Constants.ACC_PUBLIC, tableClass.getName() + "$Proxy", Type.getType(tableClass), null, null);
        // Emits a public no-arg constructor that calls the superclass's no-arg constructor, so the
        // record class must provide one.
        EmitUtils.null_constructor(ce);

        // This metadata is read once here and used both for the plugin fields and for the
        // temporary check around event publishing.
        GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(this.tableClass));

        /**
         * 增加插件层的属性
         */
        if ("app".equals(tableEntity.getCreatedLayer())) {
            // Only fields whose created layer is "plg" get generated members; the other fields are
            // left to the superclass.
            List<GOT_Table.TableField> pluginTableFields = tableEntity.getTableFields().stream().filter(tableField -> "plg".equals(tableField.getCreatedLayer())).collect(Collectors.toList());
            for (GOT_Table.TableField tableField : pluginTableFields) {
                //成员变量
                DravedorDataType dataType = tableField.getDravedorDataType();
                Class<?> javaFieldType;
                if (dataType == DravedorDataType.TypeComponent) {
                    // Component-typed fields take the class that the layer class locator resolves
                    // from the id of the entity they extend.
                    javaFieldType = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(tableField.getExtendsEntity().getId());

                } else {
                    javaFieldType = dataType.getJavaType();
                }
                // An unmapped type stops generation with an ERPException, so no class is defined
                // for this record.
                if (javaFieldType == null) {
                    throw new ERPException(String.format("暂不支持的数据类型：%s", dataType));
                }
                //属性名
                String javaFieldName = tableField.getName();
                //attr.alias
                if (javaFieldName.contains(".")) {
                    String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
                    String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".") + 1);
                    // A dotted name is mapped to a valid Java identifier, e.g. "a.b.c" gives
                    // namespace "a.b" and simple name "c", hence field "a_b$c", getter "getA_b$c"
                    // and setter "setA_b$c".
                    javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
                }
                // The field type is also used as the getter's return type and the setter's
                // parameter type, so all three match.
                ce.declare_field(Constants.ACC_PRIVATE, javaFieldName, Type.getType(javaFieldType), null);
                //get方法
                String property = TypeUtils.upperFirst(javaFieldName);
                Type propertyType = Type.getType(javaFieldType);
                // The getter simply returns the field, with no formatting on read.
                CodeEmitter e = ce.begin_method(Constants.ACC_PUBLIC, new Signature("get" + property, propertyType, Constants.TYPES_EMPTY), null);
                e.load_this();
                e.getfield(javaFieldName);
                e.return_value();
                e.end_method();
                //set方法
                e = ce.begin_method(Constants.ACC_PUBLIC, new Signature("set" + property, Type.VOID_TYPE, new Type[]{propertyType}), null);
                // Pushing this first leaves it under the formatted value, which is the stack order
                // putfield needs after the helper call returns.
                e.load_this();
                if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
                    e.load_this();
                    // The original dotted field name, not the mapped Java name, is passed to
                    // doFormat_String along with the value, and the returned string is what gets
                    // stored.
                    e.push(tableField.getName());
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_String", Type.getType(String.class), new Type[]{Type.getType(String.class), Type.getType(String.class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
                    e.load_this();
                    // Decimal values go through doFormat_Decimal, which also receives the original
                    // field name.
                    e.push(tableField.getName());
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Decimal", Type.getType(BigDecimal.class), new Type[]{Type.getType(String.class), Type.getType(BigDecimal.class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
                    e.load_this();
                    // Date, time, datetime, blob and clob helpers take only the value, not the
                    // field name.
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Date", Type.getType(Date.class), new Type[]{Type.getType(Date.class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
                    e.load_this();
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Time", Type.getType(Time.class), new Type[]{Type.getType(Time.class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
                    e.load_this();
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_DateTime", Type.getType(Timestamp.class), new Type[]{Type.getType(Timestamp.class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeBlob) {
                    e.load_this();
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Blob", Type.getType(byte[].class), new Type[]{Type.getType(byte[].class)}));
                    e.putfield(javaFieldName);
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeClob) {
                    e.load_this();
                    e.load_arg(0);
                    e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Clob", Type.getType(String.class), new Type[]{Type.getType(String.class)}));
                    e.putfield(javaFieldName);
                } else {
                    // Any other type is stored exactly as given.
                    e.load_arg(0);
                    e.putfield(javaFieldName);
                }
                e.return_value();
                e.end_method();
            }
        }

        /**
         * 增强Table实体的init,insert,update,delete方法
         */
        Method[] methods = new Method[]{
                ReflectUtils.findMethod(this.tableClass, "init"),
                ReflectUtils.findMethod(this.tableClass, "insert"),
                ReflectUtils.findMethod(this.tableClass, "update"),
                ReflectUtils.findMethod(this.tableClass, "delete")
        };
        // Each of the four lifecycle methods is overridden the same way; only the event classes
        // differ.
        for (Method method : methods) {
            //init,insert,update,delete方法不允许final
            if (Modifier.isFinal(method.getModifiers())) {
                // The generated subclass overrides these methods, which a final method would not
                // allow, so generation is refused up front.
                throw new IllegalArgumentException(String.format("Table实体%s方法不允许使用final进行修饰", method.getName()));
            }
            // The override is always public, void and without parameters.
            CodeEmitter e = ce.begin_method(Constants.ACC_PUBLIC, new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY), null);
            //增加event
            e.load_this();
            // Event classes are chosen by method name; both remain null for a name outside the
            // four handled here.
            Class<?> beforeEventClass = null;
            Class<?> afterEventClass = null;
            if ("init".equals(method.getName())) {
                beforeEventClass = DravedorRecordBeforeInitEvent.class;
                afterEventClass = DravedorRecordAfterInitEvent.class;
            } else if ("insert".equals(method.getName())) {
                beforeEventClass = DravedorRecordBeforeInsertEvent.class;
                afterEventClass = DravedorRecordAfterInsertEvent.class;
            } else if ("update".equals(method.getName())) {
                beforeEventClass = DravedorRecordBeforeUpdateEvent.class;
                afterEventClass = DravedorRecordAfterUpdateEvent.class;
            } else if ("delete".equals(method.getName())) {
                beforeEventClass = DravedorRecordBeforeDeleteEvent.class;
                afterEventClass = DravedorRecordAfterDeleteEvent.class;
            }
            // Temporary tables publish no events; their overrides only delegate to the superclass.
            if (beforeEventClass != null && !tableEntity.isTemporary()) {
                // new, dup, then the constructor taking the record leaves one event instance on
                // the stack for publishApplicationEvent to consume.
                e.new_instance(Type.getType(beforeEventClass));
                e.dup();
                e.load_this();
                e.invoke_constructor(Type.getType(beforeEventClass), new Signature("<init>", Type.VOID_TYPE, new Type[]{Type.getType(DravedorRecord.class)}));
                e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent", Type.VOID_TYPE, new Type[]{Type.getType(ApplicationEvent.class)}));
            }
            e.load_this();
            // Calls the superclass implementation directly; if it throws, the after event below is
            // never published.
            e.super_invoke(new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY));
            // The after event is built and published the same way as the before event.
            if (afterEventClass != null && !tableEntity.isTemporary()) {
                e.new_instance(Type.getType(afterEventClass));
                e.dup();
                e.load_this();
                e.invoke_constructor(Type.getType(afterEventClass), new Signature("<init>", Type.VOID_TYPE, new Type[]{Type.getType(DravedorRecord.class)}));
                e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent", Type.VOID_TYPE, new Type[]{Type.getType(ApplicationEvent.class)}));
            }
            e.return_value();
            e.end_method();
        }

        // Closes the class definition; the bytes are produced only after this.
        ce.end_class();
    }

    public Class<? extends DravedorRecord> createClass() {
        try {
            // The default strategy calls back into generateClass to produce the class bytes.
            byte[] byteCode = DefaultGeneratorStrategy.INSTANCE.generate(this);
            // Reads the class name from the bytes so the class is defined under the name that was
            // actually emitted.
            String className = ClassNameReader.getClassName(new ClassReader(byteCode));
            // Using the record class's loader lets the proxy resolve its superclass and the
            // framework types it references.
            Class<? extends DravedorRecord> gen = (Class<? extends DravedorRecord>) net.sf.cglib.core.ReflectUtils.defineClass(className, byteCode, tableClass.getClassLoader());
            return gen;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Exception e) {
            throw new CodeGenerationException(e);
        }
    }

    /**
     * 判断类型是否为增强后的代理类
     */
    public static boolean isEnhanced(Class<?> type) {
        // Detection relies only on assignability and the simple-name suffix; null gives false.
        if (type != null && DravedorRecord.class.isAssignableFrom(type) && type.getSimpleName().endsWith("$Proxy")) {
            return true;
        } else {
            return false;
        }
    }

    public static Class<?> loadEnhanceClass(Class<? extends DravedorRecord> recordClass) {
        // A class that is already a proxy is returned as is, so repeated calls never produce a
        // "$Proxy$Proxy" name.
        if (isEnhanced(recordClass)) {
            return recordClass;
        } else {
            String enhanceClassName = recordClass.getName() + "$Proxy";
            // Locking on the enhancer class means only one caller at a time can run the
            // load-or-generate step, so two callers do not define the same class concurrently.
            synchronized (DravedorRecordEnhancer.class) {
                try {
                    // A failed load is taken to mean the proxy has not been generated yet.
                    return ClassUtils.loadClass(enhanceClassName);
                } catch (ClassNotFoundException e) {
                    DravedorRecordEnhancer enhancer = new DravedorRecordEnhancer(recordClass);
                    return enhancer.createClass();
                }
            }
        }
    }

    public static Class<?> getActualClass(Class<?> enhanceRecordClass) {
        // For example, Foo$Proxy maps back to Foo; null and classes that are not proxies are
        // returned unchanged.
        if ((enhanceRecordClass != null) && (DravedorRecord.class.isAssignableFrom(enhanceRecordClass)) && (isEnhanced(enhanceRecordClass))) {
            return enhanceRecordClass.getSuperclass();
        } else return enhanceRecordClass;
    }

    public byte[] createClassBytes() throws Exception {
        // Produces the same bytes as createClass without defining a class, and regenerates them on
        // every call.
        return DefaultGeneratorStrategy.INSTANCE.generate(this);
    }

}
