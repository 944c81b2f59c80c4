/*
 * Contract for producing a key from a KeyGenerateEvent; implementations must be serializable.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.event.KeyGenerateEvent;

import java.io.Serializable;

public interface KeyGenerator extends Serializable {

    public Object generateKey(KeyGenerateEvent event) throws PersistenceException;
}
