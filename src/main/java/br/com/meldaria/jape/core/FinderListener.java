/*
 * Serializable hook whose beforeExecute receives the entity metadata and the FinderWrapper, and
 * may throw any Exception.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

import java.io.Serializable;

public interface FinderListener extends Serializable { 
	public void beforeExecute(EntityMetaData emd, FinderWrapper fw) throws Exception;
}
