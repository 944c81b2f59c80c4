/*
 * HashMap-backed DynamicVO that stores values under their property names and resolves lazy
 * placeholders on read. setProperty puts values into the map as given. getProperty splits off the
 * first dotted segment, replaces a ReferenceProxy with its loaded reference, unwraps a FieldProxy
 * and then walks the rest of the path on the nested DynamicVO. Every typed as* accessor goes
 * through getProperty and casts or converts its result, so proxies and paths work the same for all
 * of them. The primary key and element name are plain fields with no link to the map.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.ReferenceProxy;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DynamicVOPojo implements DynamicVO, EntityVO {
    /**
     * Raw values keyed by top-level property name; an entry may be a ReferenceProxy or FieldProxy
     * until it is read through getProperty.
     */
    private Map data = new HashMap();
    private Object pk;
    private String elementName;

    @Override
    public BigDecimal asBigDecimal(String prop) {
        return (BigDecimal) getProperty(prop);
    }

    @Override
    public BigDecimal asBigDecimalOrZero(String prop) {
        // Same cast as asBigDecimal, so a non-BigDecimal value throws ClassCastException before
        // BigDecimalUtil sees it.
        return BigDecimalUtil.getValueOrZero((BigDecimal) getProperty(prop));
    }

    @Override
    public byte[] asBlob(String prop) {
        return (byte[]) getProperty(prop);
    }

    @Override
    public boolean asBoolean(String prop) {
        // Only null and "N", in any case and with surrounding spaces, give false: " n " yields
        // false, while "S", "" or "X" yield true. A non-String value fails the cast in asString.
        String s = asString(prop);
        return s != null && !s.toUpperCase().trim().equals("N");
    }

    @Override
    public char[] asClob(String prop) {
        return (char[]) getProperty(prop);
    }

    @Override
    public Collection asCollection(String prop) {
        return (Collection) getProperty(prop);
    }

    @Override
    public double asDouble(String prop) {
        BigDecimal b = asBigDecimal(prop);
        // A missing or null property reads as 0 instead of throwing.
        return b == null ? 0 : b.doubleValue();
    }

    @Override
    public DynamicVO asDymamicVO(String prop) {
        return (DynamicVO) getProperty(prop);
    }

    @Override
    public int asInt(String prop) {
        BigDecimal b = asBigDecimal(prop);
        // intValue drops the fraction, so 2.9 reads as 2, and keeps only the low 32 bits of values
        // outside the int range.
        return b == null ? 0 : b.intValue();
    }

    @Override
    public long asLong(String prop) {
        BigDecimal b = asBigDecimal(prop);
        return b == null ? 0 : b.longValue();
    }

    @Override
    public String asString(String prop) {
        return (String) getProperty(prop);
    }

    @Override
    public Timestamp asTimestamp(String prop) {
        return (Timestamp) getProperty(prop);
    }

    @Override
    public DynamicVO buildClone() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void clean() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void clearReferences() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public boolean containsProperty(String name) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void copyPersistentPropertiesTo(DynamicVO vo) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public boolean dataEquals(Object o) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public boolean equals(DynamicVO vo) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public Object getPrimaryKey() {
        return pk;
    }

    @Override
    public Object getProperty(String name) {
        // Only the first dot is split here and the remainder goes to the nested object, so "a.b.c"
        // resolves a here and then "b.c" on it.
        int dotIndex = name.indexOf('.');
        String fowardPath = null;
        if (dotIndex > -1) {
            fowardPath = name.substring(dotIndex + 1);
            name = name.substring(0, dotIndex);
        }
        Object result = data.get(name);
        if (result instanceof ReferenceProxy) {
            // The loaded reference is written back over the proxy so later reads skip the load;
            // the map key used is the first segment only.
            result = ((ReferenceProxy) result).getReference(false);
            setProperty(name, result);
        } else if (result instanceof FieldProxy) {
            // A FieldProxy is unwrapped on every read and stays in the map.
            result = ((FieldProxy) result).getValue();
        }
        // A null value at any segment ends the walk and returns null without an error; for
        // example, "cliente.nome" with cliente unset yields null.
        if (result != null && fowardPath != null) {
            if (!(result instanceof DynamicVO)) {
                if (result instanceof Collection) {
                    throw new IllegalStateException("Operação não implementada.");
                } else {
                    if (result instanceof Map) {
                        throw new IllegalStateException("Operação não implementada.");
                    }
                    // Scalars such as String or BigDecimal cannot carry a sub-path, so the
                    // remaining path is rejected with a PersistenceError.
                    throw new PersistenceError("Impossível resolver path para uma não referência em ValueObject: " + name);
                }
            }
            result = ((DynamicVO) result).getProperty(fowardPath);
        }
        return result;
    }

    @Override
    public Object getUserObject() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public String getValueObjectID() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public boolean isDeleted() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public boolean isProxyProperty(String name) {
        Object result = data.get(name);
        // Looks at the raw map entry without splitting dots or resolving anything. A dotted name
        // finds nothing, and a ReferenceProxy reports false once getProperty has replaced it.
        return result instanceof ReferenceProxy || result instanceof FieldProxy;
    }

    @Override
    public Iterator iterator() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void lock(String propertyName) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void resolveProxies() {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void setAceptTransientProperties(boolean b) {
    }

    @Override
    public void setDeleted(boolean deletedStatus) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public void setElementName(String name) {
        this.elementName = name;
    }

    @Override
    public void setPrimaryKey(Object primaryKey) {
        this.pk = primaryKey;
    }

    @Override
    public void setProperty(String name, Object value) {
        // Overwrites any existing entry, proxy included, with no conversion or path handling. A
        // name containing a dot is stored as a literal key that getProperty cannot reach, because
        // it splits on that dot.
        data.put(name, value);
    }

    @Override
    public void setUserObject(Object value) {
        throw new IllegalStateException("Operação não implementada.");
    }

    @Override
    public DynamicVO wrapInterface(Class c) {
        throw new IllegalStateException("Operação não implementada.");
    }
}
