/*
 * Backs dynamic proxies of value-object interfaces with one handler that keeps persistent property
 * values in a ValueObjectData slot array, where each property's slot comes from the VOPropertyInfo
 * in the name map given at construction. Every proxy call enters invoke, which remembers the
 * calling proxy. Methods declared by EntityVO or its subtypes go to getter and setter commands
 * cached per class name, and all other methods run reflectively on this handler as a DynamicVO.
 * getProperty and internalSetProperty handle a fixed set of reserved bookkeeping names first, then
 * indexed data, and last an optional transient map.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.ReferenceProxy;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.util.Reflector;

import com.meldaria.util.BigDecimalUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as both the InvocationHandler and the DynamicVO that non-entity calls are routed to, so
 * one instance carries the whole state seen through its proxies.
 */
public class VOInvocationHandler implements InvocationHandler, DynamicVO {

    /**
     * invoke checks the declaring interface against this type to choose between property commands
     * and reflective dispatch.
     */
    private static final Class entityVOClass = EntityVO.class;
    /**
     * A process-wide cache from value-object class name to its command table, shared by all
     * handlers and guarded by synchronizing on the map itself.
     */
    private static final Map voInvocations = new HashMap();

    /**
     * Maps a declared property name to its VOPropertyInfo, whose index selects the slot in data;
     * clones receive the same map reference.
     */
    private Map voProperties;

    private ValueObjectData data;
    private Object key;
    private Object userObject;
    private String elementName;
    private String valueObjectClassName;
    private String valueObjectID;
    private boolean deleted;
    private boolean aceptTransientProperties;
    private Map transientProperties;
    private String name;
    /**
     * This is written on every invoke; buildClone and wrapInterface read the proxy's interfaces,
     * so at least one call must have gone through a proxy before either can be used.
     */
    private transient Object currentCallProxy;
    private Integer sessionVersion;
    private Boolean persistentPropertyWasModified = Boolean.FALSE;
    private Boolean loadedOnThisSession = Boolean.FALSE;
    private Boolean unpluggedVO = Boolean.FALSE;
    private EntityContainer.JapeEntityContext entityContext;
    /**
     * Holds the names of persistent properties set with registry true; it is created lazily and
     * reset to null by clean.
     */
    private Set modifiedPersistentFields;
    /**
     * Only the keys matter: lock stores null values and internalSetProperty tests containsKey.
     */
    private Map lockedProperties;

    /**
     * buildClone uses this constructor and then fills every copied field itself.
     */
    private VOInvocationHandler() {
    }

    /**
     * The slot array is sized to the number of declared properties and bound back to this handler;
     * valueObjectID starts as the class name and can be replaced later.
     */
    public VOInvocationHandler(Class valueObjectClass, Map voProperties) {
        this.voProperties = voProperties;
        this.valueObjectClassName = valueObjectClass.getName();
        this.valueObjectID = valueObjectClass.getName();
        this.data = new ValueObjectData(voProperties.size());
        this.data.setHandler(this);
    }

    public BigDecimal asBigDecimal(String prop) {
        return (BigDecimal) getProperty(prop);
    }

    public BigDecimal asBigDecimalOrZero(String prop) {
        return BigDecimalUtil.getValueOrZero((BigDecimal) getProperty(prop));
    }

    public byte[] asBlob(String prop) {
        return (byte[]) (byte[]) getProperty(prop);
    }

    /**
     * Null gives false, and any other string gives true unless it equals N after trimming and
     * ignoring case; for example " n " gives false and "S" gives true.
     */
    public boolean asBoolean(String prop) {
        String s = asString(prop);
        return s != null && !s.toUpperCase().trim().equals("N");
    }

    public char[] asClob(String prop) {
        return (char[]) (char[]) getProperty(prop);
    }

    public Collection asCollection(String prop) {
        return (Collection) getProperty(prop);
    }

    /**
     * Null maps to 0.0, so an absent value cannot be told apart from a stored zero.
     */
    public double asDouble(String prop) {
        BigDecimal b = asBigDecimal(prop);
        return b == null ? 0.0D : b.doubleValue();
    }

    public DynamicVO asDymamicVO(String prop) {
        return (DynamicVO) getProperty(prop);
    }

    /**
     * Null maps to zero, and other values are narrowed by BigDecimal, so 7.9 gives 7 and the
     * fraction is dropped.
     */
    public int asInt(String prop) {
        BigDecimal b = asBigDecimal(prop);
        return b == null ? 0 : b.intValue();
    }

    public long asLong(String prop) {
        BigDecimal b = asBigDecimal(prop);
        return b == null ? 0L : b.longValue();
    }

    public String asString(String prop) {
        return (String) getProperty(prop);
    }

    public Timestamp asTimestamp(String prop) {
        return (Timestamp) getProperty(prop);
    }

    /**
     * The data array is cloned, while voProperties, transientProperties, modifiedPersistentFields
     * and userObject are copied as references and so are shared with the original. Locks, the
     * entity context and the loaded flag are not copied and start at their defaults.
     */
    public DynamicVO buildClone() {
        try {
            VOInvocationHandler hnd = new VOInvocationHandler();
            hnd.valueObjectClassName = this.valueObjectClassName;
            hnd.valueObjectID = this.valueObjectID;
            hnd.voProperties = this.voProperties;
            hnd.elementName = this.elementName;
            hnd.data = (ValueObjectData) this.data.clone();
            hnd.deleted = this.deleted;
            hnd.userObject = this.userObject;
            hnd.aceptTransientProperties = this.aceptTransientProperties;
            hnd.transientProperties = this.transientProperties;
            hnd.key = this.key;
            hnd.name = this.name;
            hnd.sessionVersion = this.sessionVersion;
            hnd.persistentPropertyWasModified = this.persistentPropertyWasModified;
            hnd.unpluggedVO = this.unpluggedVO;
            hnd.modifiedPersistentFields = this.modifiedPersistentFields;
            // Rebinding points the cloned data at the new handler instead of the original one.
            hnd.data.setHandler(hnd);
            // The new proxy implements the same interfaces as the proxy of the current call,
            // loaded through this class's loader.
            return (DynamicVO) Proxy.newProxyInstance(this.getClass().getClassLoader(), this.currentCallProxy.getClass().getInterfaces(), hnd);
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Clears change tracking and the deleted flag after data.clean; the key, session version and
     * transient values are kept.
     */
    public void clean() {
        this.data.clean();
        this.modifiedPersistentFields = null;
        this.persistentPropertyWasModified = false;
        this.deleted = false;
    }

    public void clearReferences() {
        this.data.clearReferences();
    }

    /**
     * Reserved names are not reported here, and transient names count only while they are accepted
     * and at least one has been stored.
     */
    public boolean containsProperty(String name) {
        boolean result = this.voProperties.containsKey(name);
        if (!result && this.aceptTransientProperties && this.transientProperties != null) {
            result = this.transientProperties.containsKey(name);
        }

        return result;
    }

    /**
     * Raw slot values, including unresolved proxies, are copied for each declared property the
     * target also has. The three reserved names are set last, so this VO's version, modified flag
     * and modified-field set (by reference) replace whatever the target's own setProperty
     * recorded.
     */
    public void copyPersistentPropertiesTo(DynamicVO other) {
        Iterator ite = this.voProperties.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            if (other.containsProperty((String) entry.getKey())) {
                VOPropertyInfo prop = (VOPropertyInfo) entry.getValue();
                other.setProperty((String) entry.getKey(), this.data.get(prop.getIndex()));
            }
        }

        other.setProperty("_$entityVersionOnSession_", this.sessionVersion);
        other.setProperty("_$persistent_fields_modified_flag_", this.persistentPropertyWasModified);
        other.setProperty("_$modified_persistente_fields_", this.modifiedPersistentFields);
    }

    public boolean dataEquals(Object data) {
        return this.data.equals(data);
    }

   public boolean equals(Object o) {
		if (o instanceof DynamicVO) {
			return equals((DynamicVO) o);
		} else {
			return false;
		}
	}
    
    /**
     * The ID must match, and the data comparison itself is made by the other VO's dataEquals.
     */
    public boolean equals(DynamicVO o){
    	if ( (o == null) || !valueObjectID.equals(o.getValueObjectID()) ) return false;
    	return o.dataEquals(data);
    }

    public int hashCode() {
        // Only the value-object ID is hashed, so VOs that are equal always hash alike.
        return this.valueObjectID == null ? 0 : this.valueObjectID.hashCode();
    }

    public Object getCurrentCallProxy() {
        return this.currentCallProxy;
    }

    public String getElementName() {
        return this.elementName;
    }

    public String getName() {
        return this.name;
    }

    public Object getPrimaryKey() {
        return this.key;
    }

    /**
     * Reserved names return the bookkeeping fields and never reach the declared or transient
     * lookup.
     */
    public Object getProperty(String name) {
        if ("_$entityVersionOnSession_".equals(name)) {
            return this.sessionVersion;
        } else if ("_$persistent_fields_modified_flag_".equals(name)) {
            return this.persistentPropertyWasModified;
        } else if ("_$loaded_on_this_session_flag_".equals(name)) {
            return this.loadedOnThisSession;
        } else if ("_$unplugged_vo".equals(name)) {
            return this.unpluggedVO;
        } else if ("_$entity_context_".equals(name)) {
            return this.entityContext;
        } else if ("_$modified_persistente_fields_".equals(name)) {
            return this.modifiedPersistentFields;
        } else {
            // The first character with code 46 splits the name: the head selects the property, and
            // the remainder is applied to that property's value.
            int dotIndex = name.indexOf(46);
            String fowardPath = null;
            if (dotIndex > -1) {
                fowardPath = name.substring(dotIndex + 1);
                name = name.substring(0, dotIndex);
            }

            VOPropertyInfo propertyInfo = (VOPropertyInfo) this.voProperties.get(name);
            if (propertyInfo == null) {
                // A transient value is returned without applying any path remainder.
                if (this.aceptTransientProperties && this.transientProperties != null && this.transientProperties.containsKey(name)) {
                    return this.transientProperties.get(name);
                } else {
                    throw new PersistenceError("Propriedade \'" + name + "\' não existe para o ValueObject \'" + this.valueObjectID + "\'");
                }
            } else {
                Integer index = propertyInfo.getIndex();
                Object result = this.data.get(index);
                // Lazy references are resolved once and stored back directly into the data, so
                // loading them does not mark the VO as modified.
                if (result instanceof ReferenceProxy) {
                    result = ((ReferenceProxy) result).getReference(false);
                    this.data.set(index, result); //evita o registro da propriedade como modificada
                } else if (result instanceof FieldProxy) {
                    // FieldProxy values are unwrapped on each read but left in the slot.
                    result = ((FieldProxy) result).getValue();
                }

                // A null value ends the path and returns null. A nested DynamicVO resolves the
                // remainder itself, which allows further segments, while collections and maps
                // accept one operation.
                if (result != null && fowardPath != null) {
                    if (result instanceof DynamicVO) {
                        result = ((DynamicVO) result).getProperty(fowardPath);
                    } else if (result instanceof Collection) {
                        result = this.collectionOperation((Collection) result, fowardPath);
                    } else {
                        if (!(result instanceof Map)) {
                            throw new PersistenceError("Impossível resolver path para uma não referência no ValueObject \'" + this.valueObjectID + "\': " + name);
                        }

                        result = this.mapOperation((Map) result, fowardPath);
                    }
                }

                return result;
            }
        }
    }

    public Object getUserObject() {
        return this.userObject;
    }

    public String getValueObjectID() {
        return this.valueObjectID;
    }

    /**
     * The proxy is recorded before dispatch so methods reached from here can see which proxy was
     * called.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        this.currentCallProxy = proxy;
        Class invokedInterface = method.getDeclaringClass();
        Object result = null;
        if (entityVOClass.isAssignableFrom(invokedInterface)) {
            result = this.invokeSetterOrGetter(method, args);
        } else {
            // Methods outside EntityVO, such as the DynamicVO methods, are executed against this
            // handler through Reflector.
            result = Reflector.invokeMethod(method, this, args);
        }

        return result;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Only declared properties are accepted; transient names throw just as unknown ones do.
     */
    public boolean isProxyProperty(String name) {
        VOPropertyInfo propertyInfo = (VOPropertyInfo) this.voProperties.get(name);
        if (propertyInfo == null) {
            throw new PersistenceError("Propriedade \'" + name + "\'não existe para o ValueObject \'" + this.valueObjectClassName + "\'");
        } else {
            Integer index = propertyInfo.getIndex();
            Object result = this.data.get(index);
            return result instanceof ReferenceProxy || result instanceof FieldProxy;
        }
    }

    /**
     * The iterator covers declared properties only, yields raw slot values with proxies
     * unresolved, and rejects remove.
     */
    public Iterator iterator() {
        return new VOPropertiesIterator(this.voProperties.entrySet().iterator());
    }

    /**
     * After this, setting the property through the non-reserved path throws; the reserved names
     * are handled before the check and stay writable.
     */
    public void lock(String propertyName) {
        if (this.lockedProperties == null) {
            this.lockedProperties = new HashMap();
        }

        this.lockedProperties.put(propertyName, null);
    }

    public void resolveProxies() {
        this.data.resolveProxies();
    }

    public void setAceptTransientProperties(boolean b) {
        this.aceptTransientProperties = b;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setElementName(String name) {
        this.elementName = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKey(Object primaryKey) {
        this.key = primaryKey;
    }

    /**
     * Public writes always register the change; internalSetProperty with registry false lets
     * values be stored without marking the VO as modified.
     */
    public void setProperty(String name, Object value) {
        this.internalSetProperty(name, value, true);
    }

    public void internalSetProperty(String name, Object value, boolean registry) {
        if ("_$entityVersionOnSession_".equals(name)) {
            this.sessionVersion = (Integer) value;
        } else if ("_$loaded_on_this_session_flag_".equals(name)) {
            this.loadedOnThisSession = (Boolean) value;
        } else if ("_$persistent_fields_modified_flag_".equals(name)) {
            this.persistentPropertyWasModified = (Boolean) value;
        } else if ("_$unplugged_vo".equals(name)) {
            this.unpluggedVO = (Boolean) value;
        } else if ("_$entity_context_".equals(name)) {
            this.entityContext = (EntityContainer.JapeEntityContext) value;
        } else if ("_$modified_persistente_fields_".equals(name)) {
            this.modifiedPersistentFields = (Set) value;
        } else {
            // The lock check comes before both the persistent and the transient path, so locked
            // transient names are blocked too.
            if (this.lockedProperties != null && this.lockedProperties.containsKey(name)) {
                throw new IllegalStateException("Alteração em propriedade bloqueada: " + name);
            }

            VOPropertyInfo propertyInfo = (VOPropertyInfo) this.voProperties.get(name);
            if (propertyInfo != null) {
                this.data.set(propertyInfo.getIndex(), value);
                // A registered write adds the name to the set and raises the modified flag;
                // repeated writes of one name keep a single entry.
                if (registry) {
                    if (this.modifiedPersistentFields == null) {
                        this.modifiedPersistentFields = new HashSet();
                    }

                    this.modifiedPersistentFields.add(name);
                    this.persistentPropertyWasModified = Boolean.TRUE;
                }
            } else {
                // An undeclared name is stored as transient only while transient properties are
                // accepted, and it is never registered as modified.
                if (!this.aceptTransientProperties) {
                    throw new PersistenceError("Propriedade \'" + name + "\' não existe para o ValueObject \'" + this.valueObjectID + "\'");
                }

                this.setTransientProperty(name, value);
            }
        }
    }

    public void setUserObject(Object value) {
        this.userObject = value;
    }

    public void setValueObjectID(String valueObjectID) {
        this.valueObjectID = valueObjectID;
    }

    /**
     * Prints each declared property on its own line, framed by the ID, or by the class name when
     * the ID is null.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("[VO '");
        String id = this.valueObjectID == null ? this.valueObjectClassName : this.valueObjectID;
        buf.append(id);
        buf.append("': \n");
        Iterator ite = this.iterator();

        while (true) {
            while (true) {
                buf.append(ite.next());
                if (!ite.hasNext()) {
                    buf.append("\n").append(id).append(']');
                    return buf.toString();
                }

                buf.append('\n');
            }
        }
    }

    /**
     * If the calling proxy already implements the interface it is returned as is. Otherwise a new
     * proxy is built over this same handler, so both proxies share all state.
     */
    public DynamicVO wrapInterface(Class wrapperInterface) {
        try {
            List interfaces = new ArrayList();
            Class[] vClasses = this.currentCallProxy.getClass().getInterfaces();

            for (int i = 0; i < vClasses.length; ++i) {
                if (vClasses[i].equals(wrapperInterface)) {
                    return (DynamicVO) this.currentCallProxy;
                }

                interfaces.add(vClasses[i]);
            }

            interfaces.add(wrapperInterface);
            // The new proxy is created with the thread context class loader, unlike buildClone.
            return (DynamicVO) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), (Class[]) ((Class[]) interfaces.toArray(new Class[0])), this);
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    private Object collectionOperation(Collection c, String operation) {
        operation = operation.toLowerCase();
        Object result = null;
        if ("size-first-last".indexOf(operation) == -1) {
            throw new PersistenceError("Operação \'" + operation + "\' não disponível em tipo Collection para o VO \'" + this.valueObjectID + "\'");
        } else {
            // size is returned as a BigDecimal; first and last give null on an empty collection,
            // use positions for a List and iteration order otherwise, and last walks every
            // element.
            int size = c.size();
            if ("size".equals(operation)) {
                result = new BigDecimal(size);
            } else if (size > 0) {
                if (c instanceof List) {
                    if ("first".equals(operation)) {
                        result = ((List) c).get(0);
                    } else if ("last".equals(operation)) {
                        result = ((List) c).get(size - 1);
                    }
                } else {
                    Iterator ite = c.iterator();
                    if ("first".equals(operation)) {
                        result = ite.next();
                    } else if ("last".equals(operation)) {
                        while (ite.hasNext()) {
                            result = ite.next();
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * The command table for this class name is created once under the cache lock, and the command
     * then runs outside that lock.
     */
    private Object invokeSetterOrGetter(Method method, Object[] args) {
        ValueObjectInvocation voInvocation = null;
        synchronized (voInvocations) {
            voInvocation = (ValueObjectInvocation) voInvocations.get(this.valueObjectClassName);
            if (voInvocation == null) {
                voInvocation = new ValueObjectInvocation(this.valueObjectClassName);
                voInvocations.put(this.valueObjectClassName, voInvocation);
            }
        }

        InvocationCommand command = voInvocation.getCommand(method, this);
        return command.execute(args, this);
    }

    /**
     * The operation is lowercased before use, so a path of ABC looks up key abc; size always
     * returns the entry count, even when the map has a key named size.
     */
    private Object mapOperation(Map map, String operation) {
        operation = operation.toLowerCase();
        Object result = null;
        if ("size".equals(operation)) {
            result = new BigDecimal(map.size());
        } else {
            result = map.get(operation);
        }

        return result;
    }

    private void setTransientProperty(String name, Object value) {
        if (this.transientProperties == null) {
            this.transientProperties = new HashMap();
        }

        this.transientProperties.put(name, value);
    }

    /**
     * Each command wraps one accessor method and runs against the VO passed in, not a stored
     * handler.
     */
    private interface InvocationCommand {

        Object execute(Object[] args, DynamicVO vo);
    }

    /**
     * If the value read is still a proxy, it is resolved and written back through setProperty,
     * which, unlike getProperty's own write-back, records the property as modified.
     */
    private static class GetterInvocationCommand implements InvocationCommand {

        private final String targetProperty;

        public GetterInvocationCommand(String targetProperty) {
            this.targetProperty = targetProperty;
        }

        public Object execute(Object[] args, DynamicVO vo) {
            Object result = vo.getProperty(this.targetProperty);
            if (result instanceof ReferenceProxy) {
                result = ((ReferenceProxy) result).getReference(false);
                vo.setProperty(this.targetProperty, result);
            } else if (result instanceof FieldProxy) {
                result = ((FieldProxy) result).getValue();
                vo.setProperty(this.targetProperty, result);
            }

            // A getter called with an argument on a map-valued property returns one entry; for
            // example getX("a") returns the map's value for "a".
            if (result instanceof Map && args != null && args.length > 0) {
                result = ((Map) result).get(args[0]);
            }


            return result;
        }
    }

    private static class SetterInvocationCommand implements InvocationCommand {

        private final String targetProperty;

        public SetterInvocationCommand(String targetProperty) {
            this.targetProperty = targetProperty;
        }

        /**
         * Only the first argument is used as the new value, and any others are ignored.
         */
        public Object execute(Object[] args, DynamicVO vo) {
            vo.setProperty(this.targetProperty, args[0]);
            return null;
        }
    }

    /**
     * Holds the commands for one value-object class, keyed by method name only, so overloads with
     * the same name share one command.
     */
    private static class ValueObjectInvocation {

        private Map commands = new HashMap();
        private String name;

        public ValueObjectInvocation(String name) {
            this.name = name;
        }

        /**
         * Names shorter than four characters are rejected because the property name starts after
         * the three-character prefix. A set prefix builds a setter, get builds a getter, anything
         * else throws, and each new command is cached.
         */
        public InvocationCommand getCommand(Method method, VOInvocationHandler hnd) {
            InvocationCommand result;
            synchronized (this.commands) {
                String methodName = method.getName();
                InvocationCommand command = (InvocationCommand) this.commands.get(methodName);
                if (command == null) {
                    if (methodName.length() < 4) {
                        throw new PersistenceError("Nome de método com formato inválido em Value-Object: " + methodName);
                    }

                    String property = this.getPropertyName(methodName, hnd);
                    if (methodName.startsWith("set")) {
                        command = new SetterInvocationCommand(property);
                    } else {
                        if (!methodName.startsWith("get")) {
                            throw new PersistenceError("Somente getters e setters são permitidos em interfaces de Value-Objects: " + this.name);
                        }

                        command = new GetterInvocationCommand(property);
                    }

                    this.commands.put(methodName, command);
                }

                result = command;
            }

            return result;
        }

        /**
         * The three-character prefix is removed and the case is kept if that name is declared;
         * otherwise the first letter is lowercased, so getNome gives Nome when declared and nome
         * if not.
         */
        private String getPropertyName(String methodName, VOInvocationHandler hnd) {
            StringBuffer name = new StringBuffer(methodName.substring(3));
            if (!hnd.voProperties.containsKey(name.toString())) {
                name.setCharAt(0, Character.toLowerCase(name.charAt(0)));
            }

            return name.toString();
        }
    }

    /**
     * Turns each name-to-info entry into a VOProperty that holds the slot's current value and its
     * metadata.
     */
    private class VOPropertiesIterator implements Iterator {

        private Iterator wrappedIterator;

        public VOPropertiesIterator(Iterator wrappedIterator) {
            this.wrappedIterator = wrappedIterator;
        }

        public boolean equals(Object obj) {
            return this.wrappedIterator.equals(obj);
        }

        public boolean hasNext() {
            return this.wrappedIterator.hasNext();
        }

        public int hashCode() {
            return this.wrappedIterator.hashCode();
        }

        /**
         * The value is read from data when next is called, so it reflects the slot at that moment.
         */
        public Object next() {
            Map.Entry entry = (Map.Entry) this.wrappedIterator.next();
            VOPropertyInfo propertyInfo = (VOPropertyInfo) entry.getValue();
            VOProperty property = new VOProperty(entry.getKey().toString(), VOInvocationHandler.this.data.get(propertyInfo.getIndex()));
            property.setPropertyInfo(propertyInfo);
            return property;
        }

        public void remove() {
            throw new PersistenceError("Read-only iterator");
        }

        public String toString() {
            return this.wrappedIterator.toString();
        }
    }
}
