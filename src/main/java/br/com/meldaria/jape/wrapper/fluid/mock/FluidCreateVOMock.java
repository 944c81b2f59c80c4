/*
 * Save copies the staged properties onto the VO passed to the constructor and returns that same
 * instance.
 */
package br.com.meldaria.jape.wrapper.fluid.mock;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;

public class FluidCreateVOMock extends AbstractFluidVOMock<FluidCreateVO> implements FluidCreateVO {

    public FluidCreateVOMock(EntityVO entityVO) {
        super(entityVO);
    }

    @Override
    public DynamicVO save()  {
        setPropertiesIntoVo(entityVO);
        return (DynamicVO) entityVO;
    }

    @Override
    protected FluidCreateVO getFluid() {
        return this;
    }
}
