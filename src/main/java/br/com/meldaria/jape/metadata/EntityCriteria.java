/*
 * Gives a single criteria expression string for an entity, in a serializable form.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface EntityCriteria extends Serializable {
    String getExpression();
}
