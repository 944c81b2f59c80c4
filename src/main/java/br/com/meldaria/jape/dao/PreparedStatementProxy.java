/*
 * A single-method interface for switching SQL error reporting on or off for a statement.
 */
package br.com.meldaria.jape.dao;

public interface PreparedStatementProxy {
	public void setReportSQLErros(boolean reportErros);
}
