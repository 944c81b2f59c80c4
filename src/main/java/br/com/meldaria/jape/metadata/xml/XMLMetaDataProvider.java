/*
 * Keeps the settings of a metadata-provider element and the entity metadata that belongs to it.
 * handleElement first copies the attributes into fields, applies defaults, maps the dialect name
 * and creates the optional event listener. prepareProvider must run next, because it builds the
 * name-keyed entities map. addEntity, removeEntity, getEntity and getEntities all work on that map
 * and fail with a null map before it exists. Entities report lazy initialization back through
 * entityLazyInitialized, which forwards them to the listener.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.event.MetaDataProviderListener;
import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Classe que implementa a interface <code>MetaDataProvider</code>.
 * Representa o <code>meta-data-provider</code> do descritor XML, ou seja, representa
 * o "provedor" de meta dados para uma "base" de informações.</p>
 * 
 */
public class XMLMetaDataProvider extends AbstractXMLElement implements MetaDataProvider {
    /**
     * Entity metadata keyed by entity name; null until prepareProvider builds it.
     */
    private Map entities;
    /**
     * Optional; created in handleElement from the event-listener class name, otherwise null.
     */
    private MetaDataProviderListener listener;

    private String dataSourceName;
    private String databaseSchema;
    private String ejbNamePattern;
    private String finderListenerName;
    private String name;
    private String parentName;
    private boolean useEntityBean;
    private boolean verbose;
    private int batchFetchSize = 0;
    /**
     * Stays at the int default when the element has no dialect attribute.
     */
    private int dialect;


    /**
     * @see br.com.meldaria.jape.metadata.MetaDataProvider#addEntity(EntityMetaData)
     */
    public void addEntity(EntityMetaData entity) {
        // An entity with the same name replaces the earlier one, and the back-reference ties the
        // entity to this provider.
        entities.put(entity.getName(), entity);
        entity.setMetadataProvider(this);
    }

    /**
     * @see br.com.meldaria.jape.metadata.MetaDataProvider#entityLazyInitialized(EntityMetaData)
     */
    public void entityLazyInitialized(EntityMetaData entity) {
        // Does nothing when no listener is configured; any exception from the listener is rethrown
        // through PersistenceError.throwMe.
        try {
            if (listener != null) {
                listener.afterLoadEntity(entity);
            }
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }

    public int getBatchFetchSize() {
        return batchFetchSize;
    }

    public ContainerConfig getContainerConfig() {
        // Looked up among the child elements on every call instead of being cached.
        return (ContainerConfig) getChildByName("container-config", "container-config");
    }

    /**
     * @return String com o nome do datasource utilizado por esta base.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public int getDialect() {
        return dialect;
    }

    public String getEjbNamePattern() {
        return ejbNamePattern;
    }

    /**
     * @return Entidades definidas para esta base.
     */
    public Map getEntities() {
        return entities;
    }

    /**
     * @param entityName
     * @return Especificação de meta dados para a entidade de nome <code>entityName</code>
     */
    public EntityMetaData getEntity(String entityName) {
        return (EntityMetaData) entities.get(entityName);
    }

    /**
     * @return Nome da classe do listener para finder
     * @see br.com.meldaria.jape.metadata.MetaDataProvider#getFinderListenerName()
     */
    public String getFinderListenerName() {
        return finderListenerName;
    }

    /**
     * @see com.meldaria.util.xml.XMLElement#getIdentifier()
     */
    public String getIdentifier() {
        return name;
    }

    public MetaDataProviderListener getListener() {
        return listener;
    }

    /**
     * @return String com o nome desta base
     */
    public String getName() {
        return name;
    }

    /**
     * @return String com o nome de outra base da qual esta é extensão.
     */
    public String getParentName() {
        return parentName;
    }

    /**
     * @see com.meldaria.util.xml.XMLElement#handleElement(Attributes, AbstractXMLElement)
     */
    public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
        XMLAttributeValidator.validate(atts, "metadata-provider", "name,data-source");

        dataSourceName = atts.getValue("data-source");
        databaseSchema = atts.getValue("schema");
        name = atts.getValue("name");
        parentName = atts.getValue("parent");
        ejbNamePattern = atts.getValue("ejbname-pattern");
        finderListenerName = atts.getValue("finder-listener");

        // An absent use-ejb defaults to true; a present value is true only when it reads true in
        // any letter case.
        final String strUseEntityBean = atts.getValue("use-ejb");
        if (strUseEntityBean != null) {
            useEntityBean = Boolean.valueOf(strUseEntityBean).booleanValue();
        } else {
            useEntityBean = true;
        }

        final String strDialect = atts.getValue("dialect");
        // A null or unrecognized verbose value gives false.
        verbose = new Boolean(atts.getValue("verbose")).booleanValue();

        final String listenerClass = atts.getValue("event-listener");

        // The class is loaded through the context class loader and built with its no-argument
        // constructor. Any failure surfaces as an IllegalArgumentException carrying the cause, not
        // as a SAXException.
        if (listenerClass != null) {
            try {
                listener = (MetaDataProviderListener) ClasspathUtils.getClassFromContextClassLoader(listenerClass).newInstance();
            } catch (Exception e) {
                IllegalArgumentException error = new IllegalArgumentException("Erro ao iniciar listener para provider '" + name + "'.");
                error.initCause(e);
                throw error;
            }
        }

        // A missing, non-numeric or zero batch-fetch-size falls back to 500: "250" gives 250,
        // while "abc" or "0" gives 500. Negative numbers are kept as given.
        final String strBatchFetch = atts.getValue("batch-fetch-size");
        batchFetchSize = 0;
        try {
            batchFetchSize = Integer.parseInt(strBatchFetch);
        } catch (Exception ignored) {}
        if (batchFetchSize == 0) {
            batchFetchSize = 500;
        }

        // The two accepted names are compared exactly and case-sensitively; any other value
        // rejects the element.
        if (strDialect != null) {
            if (strDialect.equals("oracle")) {
                dialect = EntityMetaData.ORACLE_DIALECT;
            } else if (strDialect.equals("mssql")) {
                dialect = EntityMetaData.MSSQL_DIALECT;
            } else {
                throw new SAXException("Elemento 'metadata-provider' com atributo 'dialect' inválido: " + strDialect);
            }
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void prepareProvider() throws Exception {
        // Each child entity element is keyed by its getName value. The map is replaced on every
        // call, so entities added earlier with addEntity are dropped.
        entities = ReflectUtils.buildMapFromCollection(getChildByName("entity"), EntityMetaData.class, "getName");
    }

    /**
     * @see br.com.meldaria.jape.metadata.MetaDataProvider#removeEntity(String)
     */
    public void removeEntity(String entityName) {
        // Removing a name that is not in the map leaves the map unchanged.
        entities.remove(entityName);
    }

    /**
     * @see br.com.meldaria.jape.metadata.MetaDataProvider#setFinderListenerName(String)
     */
    public void setFinderListenerName(String name) {
        // Overrides the value read from the finder-listener attribute.
        finderListenerName = name;
    }

    /**
     * @return boolean Indica se o provider usa EJBs ou não.
     */
    public boolean useEntityBean() {
        return useEntityBean;
    }
}
