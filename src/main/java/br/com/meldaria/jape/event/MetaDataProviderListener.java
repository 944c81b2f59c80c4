/*
 * Receives one call after a metadata provider loads and one call per loaded entity; either call
 * may abort loading with MetaDataLoadException.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataLoadException;
import br.com.meldaria.jape.metadata.MetaDataProvider;

import java.io.Serializable;

public interface MetaDataProviderListener extends Serializable {
    void afterLoadProvider(MetaDataProvider provider) throws MetaDataLoadException;

    void afterLoadEntity(EntityMetaData entity) throws MetaDataLoadException;
}
