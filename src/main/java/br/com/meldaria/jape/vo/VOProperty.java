/*
 * Holds one property's name together with the value it had when created, plus optional
 * VOPropertyInfo metadata, as a serializable unit.
 */
package br.com.meldaria.jape.vo;

import java.io.Serializable;
import java.util.Collection;

public class VOProperty implements Serializable {

    private Object value;
    private String name;
    private VOPropertyInfo propertyInfo;

    public VOProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public VOPropertyInfo getPropertyInfo() {
        return this.propertyInfo;
    }

    public Object getValue() {
        return this.value;
    }

    public void setPropertyInfo(VOPropertyInfo propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    /**
     * A nested VO prints as a fixed tag and a collection prints only its size, for example
     * items=<Collection of 3 elements>.
     */
    public String toString() {
        String asString = null;
        if (this.value instanceof DynamicVO) {
            asString = "<dynamicVO>";
        } else if (this.value instanceof Collection) {
            asString = "<Collection of " + ((Collection) this.value).size() + " elements>";
        } else {
            asString = this.value == null ? "null" : this.value.toString();
        }

        return this.name + "=" + asString;
    }
}
