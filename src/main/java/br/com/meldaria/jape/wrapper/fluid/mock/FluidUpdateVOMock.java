/*
 * Update only copies the staged properties onto the VO passed to the constructor.
 */
package br.com.meldaria.jape.wrapper.fluid.mock;

import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

public class FluidUpdateVOMock extends AbstractFluidVOMock<FluidUpdateVO> implements FluidUpdateVO {

    public FluidUpdateVOMock(EntityVO entityVO) {
        super(entityVO);
    }

    @Override
    public void update() throws Exception {
        setPropertiesIntoVo(entityVO);
    }

    @Override
    protected FluidUpdateVO getFluid() {
        return this;
    }
}
