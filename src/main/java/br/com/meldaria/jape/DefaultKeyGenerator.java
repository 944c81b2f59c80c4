/*
 * Key generator that produces no key: generateKey returns null for every event.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.event.KeyGenerateEvent;

public class DefaultKeyGenerator implements KeyGenerator {

    @Override
    public Object generateKey(KeyGenerateEvent event) {
        return null;
    }
}
