/*
 * Management interface exposing cache invalidation at three scopes (all, one provider, one entity)
 * plus service start and stop.
 */
package br.com.meldaria.jape.core;

import java.io.Serializable;

public interface JapeMBean extends Serializable
{
	void invalidateCache();
	
	void invalidateCache(String providerName);
	
	void invalidateCache(String providerName, String entityName);

	public void start() throws Exception;
	
	public void stop() throws Exception;
}
