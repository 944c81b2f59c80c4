/*
 * Map-backed, mutable EntityMetaData that is filled through setters and add methods while metadata
 * is being loaded. Entity objects, value objects and references are keyed by their own names, and
 * object links by their target object. Adding a second item with the same key replaces the first.
 * Container config and data source fall back to the MetaDataProvider when not set locally, and the
 * full name is built from the provider's name. The provider must therefore be set before those
 * getters are called. Collections are returned as the live internal instances, so changes to them
 * change this metadata.
 */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EntityMetadataImpl implements EntityMetaData
{
    /**
     * Starts as an empty ArrayList. setEventListeners replaces the whole collection, not its
     * contents.
     */
    private Collection eventListeners;
    /**
     * Optional local override. When it is null, getContainerConfig asks the provider.
     */
    private ContainerConfig containerConfig;
    private EntityCriteria criteria;
    private EntityInterface entityInterface;
    private EntityKey entityKey;
    private EntityRuntime runtime;
    private Map entityObjects;
    private Map objectLinks;
    /**
     * Held in a TreeMap, so getEntityReferences iterates in ascending name order. The other maps
     * are HashMaps with no set order.
     */
    private Map references;
    private Map valueObjects;
    private MetaDataProvider provider;
    /**
     * Optional local override. When it is null, getDataSource returns the provider's data source
     * name.
     */
    private String dataSource;
    /**
     * Kept apart from dataSource and never falls back to the provider, so it stays null until it
     * is set.
     */
    private String dataSourceForData;
    private String databaseSchema;
    private String description;
    private String finderListenerName;
    /**
     * Cache for getFullName. It is filled on the first call and never cleared.
     */
    private String fullName;
    private String mainObject;
    private String name;
    private String pkClassName;
    private String presentationFieldName;
    private String dataTransformerName;
    private boolean readOnly;
    private boolean useEntityBean;
    private boolean verbose;
    private boolean isView;
    private int batchFetchSize;
    private int cacheTimeout;
    private int commitType;
    private int dialect;

    /**
     * Only the name is required. Defaults are a batch fetch size of 300 and DEFAULT_DIALECT.
     * Commit type, cache timeout and the flags keep the Java defaults of 0 and false, so the
     * commit type starts as COMMIT_TYPE_A.
     */
    public EntityMetadataImpl(final String name)
    {
        this.name = name;
        eventListeners = new ArrayList();
        entityObjects = new HashMap();
        objectLinks = new HashMap();
        references = new TreeMap();
        valueObjects = new HashMap();
        batchFetchSize = 300;
        dialect = DEFAULT_DIALECT;
    }

    @Override
    public void addEntityObject(final EntityObject entityObject)
    {
        // Keyed by the object's name, so a later object with the same name replaces the earlier
        // one.
        entityObjects.put(entityObject.getName(), entityObject);
    }

    @Override
    public void addEntityReference(final EntityReference reference)
    {
        references.put(reference.getName(), reference);
    }

    @Override
    public void addObjectLink(final ObjectLink objectLink)
    {
        // Keyed by target object rather than by link name, which allows one link for each target.
        objectLinks.put(objectLink.getTargetObject(), objectLink);
    }

    @Override
    public void addValueObject(final ValueObjectMetaData valueObject)
    {
        valueObjects.put(valueObject.getName(), valueObject);
    }

    @Override
    public int getBatchFetchSize()
    {
        return batchFetchSize;
    }

    @Override
    public int getCacheTimeout()
    {
        return cacheTimeout;
    }

    @Override
    public int getCommitType()
    {
        return commitType;
    }

    @Override
    public ContainerConfig getContainerConfig()
    {
        // The provider is used only when no local config was set. If both are absent, this call
        // fails with a NullPointerException.
        return containerConfig != null ? containerConfig : provider.getContainerConfig();
    }

    @Override
    public String getDataSource()
    {
        // Same fallback rule as getContainerConfig, using the provider's data source name.
        return dataSource != null ? dataSource : provider.getDataSourceName();
    }

    @Override
    public String getDatabaseSchema()
    {
        return databaseSchema;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public int getDialect()
    {
        return dialect;
    }

    @Override
    public EntityCriteria getEntityCriteria()
    {
        return criteria;
    }

    @Override
    public EntityInterface getEntityInterface()
    {
        return entityInterface;
    }

    @Override
    public EntityKey getEntityKey()
    {
        return entityKey;
    }

    @Override
    public EntityObject getEntityObject(final String name)
    {
        return (EntityObject)entityObjects.get(name);
    }

    @Override
    public Map getEntityObjects()
    {
        return entityObjects;
    }

    @Override
    public EntityReference getEntityReference(final String name)
    {
        return (EntityReference)references.get(name);
    }

    @Override
    public Map getEntityReferences()
    {
        return references;
    }

    @Override
    public Collection getEventListeners()
    {
        return eventListeners;
    }

    @Override
    public String getFinderListenerName()
    {
        return finderListenerName;
    }

    @Override
    public String getFullName()
    {
        final String result;
        // The name is built on the first call as provider name, '@', entity name; for example a
        // provider "app" and an entity "Order" give "app@Order". Later calls return that cached
        // text even if the provider changes afterwards.
        if (this.fullName == null) {
            this.fullName = result = this.provider.getName() + '@' + this.name;
        }
        else {
            result = this.fullName;
        }
        return result;
    }

    @Override
    public String getMainObject()
    {
        return mainObject;
    }

    @Override
    public MetaDataProvider getMetaDataProvider()
    {
        return provider;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ObjectLink getObjectLink(final String target)
    {
        return (ObjectLink)objectLinks.get(target);
    }

    @Override
    public Map getObjectLinks()
    {
        return objectLinks;
    }

    @Override
    public String getPkClassName()
    {
        return pkClassName;
    }

    @Override
    public String getPresentationFieldName()
    {
        return presentationFieldName;
    }

    @Override
    public EntityRuntime getRuntimeInfo()
    {
        return runtime;
    }

    @Override
    public ValueObjectMetaData getValueObject(final String name)
    {
        return (ValueObjectMetaData)valueObjects.get(name);
    }

    @Override
    public Map getValueObjects()
    {
        return valueObjects;
    }

    @Override
    public boolean isReadOnly()
    {
        return readOnly;
    }

    @Override
    public boolean isVerbose()
    {
        return verbose;
    }

    @Override
    public EntityReference removeEntityReference(final String name)
    {
        return (EntityReference)references.remove(name);
    }

    /**
     * No range check is made, so any int, including zero or a negative value, is stored as given.
     */
    public void setBatchFetchSize(final int value)
    {
        this.batchFetchSize = value;
    }

    public void setCacheTimeout(final int timeout)
    {
        cacheTimeout = timeout;
    }

    /**
     * Expected to hold one of the COMMIT_TYPE_* codes, but the value is not checked.
     */
    public void setCommitType(final int commitType)
    {
        this.commitType = commitType;
    }

    public void setContainerConfig(final ContainerConfig config)
    {
        containerConfig = config;
    }

    public void setDataSource(final String dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setDatabaseSchema(final String databaseSchema)
    {
        this.databaseSchema = databaseSchema;
    }

    @Override
    public void setDescription(final String description)
    {
        this.description = description;
    }

    /**
     * Expected to hold one of the *_DIALECT codes, but the value is not checked.
     */
    public void setDialect(final int dialect)
    {
        this.dialect = dialect;
    }

    @Override
    public void setEntityCriteria(final EntityCriteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public void setEntityInterface(final EntityInterface entityInterface)
    {
        this.entityInterface = entityInterface;
    }

    @Override
    public void setEntityKey(final EntityKey entityKey)
    {
        this.entityKey = entityKey;
    }

    @Override
    public void setEventListeners(final Collection eventListeners)
    {
        this.eventListeners = eventListeners;
    }

    @Override
    public void setFinderListenerName(final String finderListenerName)
    {
        this.finderListenerName = finderListenerName;
    }

    @Override
    public void setMainObject(final String mainObject)
    {
        this.mainObject = mainObject;
    }

    /**
     * Also supplies the fallbacks and the full-name prefix, so it must be set before
     * getContainerConfig, getDataSource or getFullName is used without local values.
     */
    @Override
    public void setMetadataProvider(final MetaDataProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public void setPresentationFieldName(final String presentationFieldName)
    {
        this.presentationFieldName = presentationFieldName;
    }

    public void setReadOnly(final boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public void setRuntime(final EntityRuntime runtime)
    {
        this.runtime = runtime;
    }

    public void setUseEntityBean(final boolean useEntityBean)
    {
        this.useEntityBean = useEntityBean;
    }

    public void setVerbose(final boolean verbose)
    {
        this.verbose = verbose;
    }

    @Override
    public boolean useEntityBean()
    {
        return useEntityBean;
    }

    @Override
    public boolean isView()
    {
        return isView;
    }

    @Override
    public void setView(final boolean view)
    {
        isView = view;
    }

    @Override
    public String getDataTransformerName()
    {
        return dataTransformerName;
    }

    @Override
    public void setDataTransformerName(final String dataTransformerName)
    {
        this.dataTransformerName = dataTransformerName;
    }

    @Override
    public String getDatasourceForData() {
        return dataSourceForData;
    }

    @Override
    public void setDatasourceForData(final String datasource) {
        dataSourceForData = datasource;
    }
}
