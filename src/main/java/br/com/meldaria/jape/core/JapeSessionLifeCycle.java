/*
 * Callbacks around a JapeSession's opening and closing, plus a supplier of the current user ID.
 */
package br.com.meldaria.jape.core;

public interface JapeSessionLifeCycle
{
	public String getUserID();
	
	public void onOpen(JapeSession session);
	
	public void beforeClose(JapeSession session);
	
	public void afterClose(JapeSession session);
}
