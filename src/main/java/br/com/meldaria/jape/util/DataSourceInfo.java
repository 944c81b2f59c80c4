/*
 * Gives callers a data source's name without the rest of the DataSource API.
 */
package br.com.meldaria.jape.util;

public interface DataSourceInfo {
	String getName ();
}
