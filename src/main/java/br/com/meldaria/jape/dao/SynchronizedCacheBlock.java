/*
 * Callback that runs work against a BMP entity, returns a result, and exposes an errorOnNotFound
 * flag to its caller.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

public interface SynchronizedCacheBlock {
    boolean errorOnNotFound();
    Object run(AbstractBMPEntity bmp) throws Exception;
}
