/*
 * Chained property setter; T lets set return the concrete builder type.
 */
package br.com.meldaria.jape.wrapper.fluid;

public interface FluidVO<T extends FluidVO<?>> {
    T set(String propertie, Object value);
}
