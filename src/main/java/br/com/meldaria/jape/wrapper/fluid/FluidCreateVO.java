/*
 * Fluid builder whose save persists the staged properties as a new row.
 */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;

public interface FluidCreateVO extends FluidVO<FluidCreateVO> {

    DynamicVO save() throws Exception;
}
