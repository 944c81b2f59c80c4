/*
 * Name-keyed property bag for entity data. Values are stored and read with getProperty and
 * setProperty, and each as* method returns the same property cast or converted to one Java type.
 * Each object also carries a primary key, an element name and a user object. It can be cloned,
 * compared with another object, iterated and locked per property.
 */
package br.com.meldaria.jape.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public interface DynamicVO extends Serializable {
    /**
     * Every constant here begins with "_$", so these keys stay apart from the ordinary field names
     * stored in the same property bag.
     */
    public static final String PROPERTY_VERSION_ON_SESSION = "_$entityVersionOnSession_";
    public static final String PROPERTY_PERSISTENT_FIELDS_MODIFIED = "_$persistent_fields_modified_flag_";

    public static final String PROPERTY_LOADED_ON_THIS_SESSION = "_$loaded_on_this_session_flag_";
    public static final String PROPERTY_UNPLUGGED_VO = "_$unplugged_vo";
    public static final String PROPERTY_ENTITY_CONTEXT = "_$entity_context_";
    public static final String PROPERTY_MODIFIED_PERSISTENT_FIELDS = "_$modified_persistente_fields_";

    public BigDecimal asBigDecimal(String name);

    public BigDecimal asBigDecimalOrZero(String name);

    public byte[] asBlob(String name);

    public boolean asBoolean(String name);

    public char[] asClob(String name);

    public Collection asCollection(String name);

    public double asDouble(String name);

    public DynamicVO asDymamicVO(String name);

    public int asInt(String name);

    public long asLong(String name);

    public String asString(String name);

    public Timestamp asTimestamp(String name);

    public DynamicVO buildClone();

    public void clean();

    public void clearReferences();

    public boolean containsProperty(String name);

    public void copyPersistentPropertiesTo(DynamicVO vo);

    public boolean dataEquals(Object o);

    public boolean equals(DynamicVO vo);

    public String getElementName();

    public Object getPrimaryKey();

    /**
     * Implementations may accept dotted paths; DynamicVOPojo resolves "a.b" by reading a and then
     * reading b on the nested object.
     */
    public Object getProperty(String name);

    public Object getUserObject();

    public String getValueObjectID();

    public boolean isDeleted();

    /**
     * Tells whether the stored entry is a lazy placeholder rather than a resolved value;
     * DynamicVOPojo checks for ReferenceProxy or FieldProxy.
     */
    public boolean isProxyProperty(String name);

    public Iterator iterator();

    public void lock(String name);

    public void resolveProxies();

    public void setAceptTransientProperties(boolean aceptTransient);

    public void setDeleted(boolean deleted);

    public void setElementName(String elementName);

    public void setPrimaryKey(Object pk);

    public void setProperty(String name, Object value);

    public void setUserObject(Object obj);

    public DynamicVO wrapInterface(Class jInterface);
}
