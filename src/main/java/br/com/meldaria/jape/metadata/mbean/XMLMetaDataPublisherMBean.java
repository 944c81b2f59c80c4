/*
 * Management operations of XMLMetaDataPublisher: cache invalidation at three scopes, the
 * descriptor path, and starting and stopping the load.
 */
package br.com.meldaria.jape.metadata.mbean;

public interface XMLMetaDataPublisherMBean{

	public void invalidateCache();

	public void invalidateCache(String providerName);

	public void invalidateCache(String providerName, String entityName);
	
	public void setDescriptorPath(String descriptorPath);

	public void start() throws Exception;

	public void stop() throws Exception;
		
}
