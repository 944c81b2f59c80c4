/*
 * Configures key generation: the generator class name, a ready instance and the key member it
 * fills.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.KeyGenerator;

import java.io.Serializable;

public interface EntityKeyGenerator extends Serializable {
    String getGeneratorClass();

    KeyGenerator getGeneratorInstance();

    String getKeyMember();
}
