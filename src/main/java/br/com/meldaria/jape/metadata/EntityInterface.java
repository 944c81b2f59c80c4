/*
 * Names the bean class, JNDI name, local home, local object and value-object classes for one
 * entity.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface EntityInterface extends Serializable {

    String getBeanClassName();

    String getJndiName();

    String getLocalHomeName();

    String getLocalObjectName();

    String getValueObjectName();
}
