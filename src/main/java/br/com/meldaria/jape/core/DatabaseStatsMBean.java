/*
 * Management interface that DatabaseStats exposes through StandardMBean.
 */
package br.com.meldaria.jape.core;

public interface DatabaseStatsMBean {
	public String listKeyGenStats(String table);
	public void resetKeyGenStats();
}
