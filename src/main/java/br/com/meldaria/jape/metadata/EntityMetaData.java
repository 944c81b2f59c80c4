/*
 * Describes a whole persistent entity. It holds its tables as entity objects, its references to
 * other entities, its object links, its value objects and its key. It also carries settings such
 * as data source, dialect, commit type, caching and runtime limits. The add methods register child
 * metadata by name, and the get methods look it up again. The provider set with
 * setMetadataProvider is the entity's owner, and implementations may fall back to it for shared
 * settings.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface EntityMetaData extends Serializable
{
    /**
     * Commit types are plain codes from 0 to 3, not bit flags.
     */
    int COMMIT_TYPE_A = 0;
    int COMMIT_TYPE_B = 1;
    int COMMIT_TYPE_C = 2;
    int COMMIT_TYPE_D = 3;
    /**
     * Dialect codes: -1 means no specific dialect is chosen. 0 and 1 select Oracle and SQL Server.
     */
    int DEFAULT_DIALECT = -1;
    int MSSQL_DIALECT = 1;
    int ORACLE_DIALECT = 0;

    void addEntityObject(EntityObject entityObject);

    void addEntityReference(EntityReference reference);

    void addObjectLink(ObjectLink objectLink);

    void addValueObject(ValueObjectMetaData valueObject);

    int getBatchFetchSize();

    int getCacheTimeout();

    int getCommitType();

    ContainerConfig getContainerConfig();

    String getDataSource();

    String getDatabaseSchema();

    String getDescription();

    int getDialect();

    EntityCriteria getEntityCriteria();

    EntityInterface getEntityInterface();

    EntityKey getEntityKey();

    EntityObject getEntityObject(String name);

    Map getEntityObjects();

    EntityReference getEntityReference(String name);

    Map getEntityReferences();

    Collection getEventListeners();

    String getFinderListenerName();

    String getFullName();

    String getMainObject();

    MetaDataProvider getMetaDataProvider();

    String getName();

    /**
     * Looks up a link by the name of its target object, the key it was stored under.
     */
    ObjectLink getObjectLink(String target);

    Map getObjectLinks();

    String getPkClassName();

    String getPresentationFieldName();

    EntityRuntime getRuntimeInfo();

    ValueObjectMetaData getValueObject(String name);

    Map getValueObjects();

    boolean isReadOnly();

    boolean isVerbose();

    /**
     * Returns the removed reference, or null when none was registered under that name.
     */
    EntityReference removeEntityReference(String name);

    void setDescription(String description);

    void setEntityCriteria(EntityCriteria criteria);

    void setEntityInterface(EntityInterface entityInterface);

    void setEntityKey(EntityKey entityKey);

    void setEventListeners(Collection eventListeners);

    void setFinderListenerName(String finderListenerName);

    void setMainObject(String mainObject);

    void setMetadataProvider(MetaDataProvider provider);

    void setPresentationFieldName(String presentationFieldName);

    boolean useEntityBean();

    boolean isView();

    void setView(boolean view);

    String getDataTransformerName();

    void setDataTransformerName(String dataTransformerName);

    void setDatasourceForData(String string);

    String getDatasourceForData();
}
