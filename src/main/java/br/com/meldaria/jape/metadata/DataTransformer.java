/*
 * Hook that receives a persistence event and may change its data, throwing any Exception.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEvent;

public interface DataTransformer
{
    int TRANSFORM = 4;

    void transform(PersistenceEvent event) throws Exception;
}
