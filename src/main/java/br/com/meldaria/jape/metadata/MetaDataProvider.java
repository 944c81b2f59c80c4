/*
 * Gives access to a named set of entity metadata, plus the database and container settings that go
 * with it. MetaDataProviderFactory keys providers by getName, and MetaDataLoader reads
 * useEntityBean, getEjbNamePattern and getListener while it builds a provider.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.MetaDataProviderListener;

import java.io.Serializable;
import java.util.Map;

public interface MetaDataProvider extends Serializable{

	public ContainerConfig getContainerConfig();

	public void addEntity(EntityMetaData entity);

	/**
	 * When true, MetaDataLoader tries to match each entity with deployed EJB metadata.
	 */
	public boolean useEntityBean();

	/**
	 * Any {entity.name} in the pattern is replaced with the entity name to form the EJB lookup
	 * key; when it is null, the plain entity name is used.
	 */
	public String getEjbNamePattern();

	public Map getEntities();

	public void entityLazyInitialized(EntityMetaData entity);

	public EntityMetaData getEntity(String entityName);

	public String getDataSourceName();

	public int getDialect();

	public String getFinderListenerName();

	public void setFinderListenerName(String name);

	public int getBatchFetchSize();

	public MetaDataProviderListener getListener();

	public String getName();

	public String getDatabaseSchema();

	public void removeEntity(String name);

	public boolean isVerbose();

	public String getParentName();

}
