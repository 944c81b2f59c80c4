/*
 * Fluid builder whose update writes the staged properties to an existing row.
 */
package br.com.meldaria.jape.wrapper.fluid;

public interface FluidUpdateVO extends FluidVO<FluidUpdateVO> {
    void update() throws Exception;
}
