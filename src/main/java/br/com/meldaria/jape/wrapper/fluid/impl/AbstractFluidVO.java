/*
 * Collects property values from chained set calls and copies them onto an entity VO when a
 * subclass saves or updates. Subclasses return themselves from getFluid so set keeps the concrete
 * type. The primary key is null for creation and set for updates.
 */
package br.com.meldaria.jape.wrapper.fluid.impl;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.fluid.FluidVO;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFluidVO<T extends FluidVO<?>> implements FluidVO<T> {

    /**
     * A HashMap, so setting the same name twice keeps the last value, and values are copied in
     * hash order, not in call order.
     */
    private final Map<String, Object> properties;

    protected final String entityName;

    protected final EntityPrimaryKey primaryKey;

    protected AbstractFluidVO(String entityName) {
        this(entityName, null);
    }

    protected AbstractFluidVO(String entityName, EntityPrimaryKey primaryKey) {
        this.entityName = entityName;
        this.properties = new HashMap<>();
        this.primaryKey = primaryKey;
    }

    @Override
    public T set(String propertie, Object value) {
        properties.put(propertie, value);
        return getFluid();
    }

    /**
     * The VO must be a DynamicVO or the cast throws ClassCastException; staged values overwrite
     * whatever the VO already holds.
     */
    protected void setPropertiesIntoVo(EntityVO entityVO) {
        DynamicVO dynamicVO = (DynamicVO) entityVO;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            dynamicVO.setProperty(entry.getKey(), entry.getValue());
        }
    }

    protected abstract T getFluid();
}
