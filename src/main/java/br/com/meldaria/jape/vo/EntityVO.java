/*
 * Serializable base type for value objects, defining NEW_VALUE as 1 and OLD_VALUE as 0.
 */
package br.com.meldaria.jape.vo;

import java.io.Serializable;

public interface EntityVO extends Serializable {
    int NEW_VALUE = 1;

    int OLD_VALUE = 0;
}
