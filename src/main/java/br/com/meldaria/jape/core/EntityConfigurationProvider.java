/*
 * Hooks that, for a connection and an entity's metadata, decide whether queries use a stored
 * procedure and whether entities are reloaded after writes, and that configure an EntityDAO.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;

import java.sql.Connection;

public interface EntityConfigurationProvider {
	public boolean useStoredProcedureToQuery(Connection conn, EntityMetaData emd);
	public boolean reloadEntityAfterWrite(Connection conn, EntityMetaData emd);
	public void configureDAO(Connection conn, EntityDAO edao);
}
