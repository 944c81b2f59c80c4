/*
 * Declares one operation that takes a JDBC connection, an SQL string and export options, and
 * returns a string.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.PersistenceException;

import java.sql.Connection;

public interface AnonymizationOfData {
    /**
     * The three flags are boxed Booleans, so callers can pass null, and implementations must
     * handle that.
     */
    String theWholeDataProtectionPartIsHere(Connection connection, String sql, Boolean isExport, Boolean isExportAll, Boolean isExportSelected, String exportFieldAnonymize) throws PersistenceException;

}
