/*
 * Interface answering whether the database is SQL Server or Oracle, and returning a name through
 * getDsName.
 */
package br.com.meldaria.jape.core;

public interface ConnectionInfoProvider { 
	public boolean isSqlServer();
	public boolean isOracle();
	public String getDsName();
}
