/*
 * Callback contract for a JDBC Connection and its ConnectionInfoProvider, with one hook afterOpen
 * and one beforeClose.
 */
package br.com.meldaria.jape.core;

import java.sql.Connection;

public interface ConnectionLifeCycleListener {
	public void afterOpen(Connection conn, ConnectionInfoProvider connInfo);
	public void beforeClose(Connection conn, ConnectionInfoProvider connInfo);
}
