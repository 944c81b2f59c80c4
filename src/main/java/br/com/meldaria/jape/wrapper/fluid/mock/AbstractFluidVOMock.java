/*
 * Collects chained set values in memory and copies them onto one EntityVO held from construction,
 * with no facade or database access. The create and update subclasses build on this to act on that
 * VO directly.
 */
package br.com.meldaria.jape.wrapper.fluid.mock;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.fluid.FluidVO;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFluidVOMock<T extends FluidVO<?>> implements FluidVO<T> {

    private final Map<String, Object> properties;

    protected final EntityVO entityVO;

    public AbstractFluidVOMock(EntityVO entityVO) {
        this.entityVO = entityVO;
        this.properties = new HashMap<>();
    }

    /**
     * The values are written into the entityVO field, which must be a DynamicVO; the vo argument
     * is not read.
     */
    protected void setPropertiesIntoVo(EntityVO vo) {
        DynamicVO dynamicVO = (DynamicVO) entityVO;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            dynamicVO.setProperty(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public T set(String propertie, Object value) {
        this.properties.put(propertie, value);
        return getFluid();
    }

    protected abstract T getFluid();
}
