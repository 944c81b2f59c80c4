/*
 * Builds the metadata of one entity from an <entity> element in two phases. handleElement reads
 * the attributes and takes the data source, schema, dialect and EJB flag from the parent
 * MetaDataProvider when they are missing. endElement runs after the children have been parsed and
 * gathers the child elements into fields and name-keyed maps. Some getters (batch fetch size,
 * container config, verbosity) consult the parent on every call. The parent is assumed to be a
 * MetaDataProvider throughout, and the casts of getParent rely on that check in handleElement.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityCriteria;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityRuntime;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.ObjectLink;
import br.com.meldaria.jape.metadata.ValueObjectMetaData;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityElement extends AbstractXMLElement implements EntityMetaData {

	private Collection eventListeners;
	private ContainerConfig containerConfig;
	private EntityCriteria criteria;
	private EntityInterface entityInterface;
	private EntityKey entityKey;
	/**
	 * Keyed by object name. Filled by prepareMetaData from the <object> children.
	 */
	private Map entityObjects = new HashMap();
	/**
	 * Keyed by target object rather than by a name.
	 */
	private Map objectLinks;
	/**
	 * A TreeMap, so iteration and toString list the references in name order.
	 */
	private Map references = new TreeMap();
	private Map valueObjects;
	private String dataSource;
	private String databaseSchema;
	private String description;
	private String finderListenerName;
	private String dataTransformerName;
	private String fullName;
	private String mainObject;
	private String name;
	private String pkClassName;
	private String presentationFieldName;
	private boolean readOnly;
	private boolean useEntityBean;
	private boolean verbose;
	/**
	 * 0 means no usable value was given, so getBatchFetchSize defers to the provider.
	 */
	private int batchFetchSize;
	/**
	 * Set only from a ":<timeout>" suffix on commit type D and stored without unit conversion.
	 * Otherwise it stays 0.
	 */
	private int cacheTimeout;
	private int commitType;
	private int dialect;
	private boolean isView;
	
	
    public String getDataTransformerName() {
        return dataTransformerName;
    }
    
    public void setDataTransformerName(String dataFormatterName) {
        this.dataTransformerName = dataFormatterName;
    }

	private String dataSourceForData;


    /**
     * The dialect starts at DEFAULT_DIALECT and is always overwritten in handleElement, either
     * from the attribute or from the provider.
     */
    public EntityElement() {
		objectLinks = new HashMap();
		valueObjects = new HashMap();
		dialect = DEFAULT_DIALECT;
	}

	
    public String getDatasourceForData() {
        return dataSourceForData;
    }
    
    public void setDatasourceForData(String realDatasource) {
        this.dataSourceForData = realDatasource;
    }
	
	
	/**
	 * A second object with the same name replaces the first.
	 */
	public void addEntityObject(EntityObject entityObject) {
		entityObjects.put(entityObject.getName(), entityObject);
	}

	public void addEntityReference(EntityReference reference) {
		references.put(reference.getName(), reference);
	}

	public void addObjectLink(ObjectLink objectLink) {
		// Two links to the same target keep only the last one added.
		objectLinks.put(objectLink.getTargetObject(), objectLink);
	}

	public void addValueObject(ValueObjectMetaData valueObject) {
		valueObjects.put(valueObject.getName(), valueObject);
	}

	/**
	 * Children are available only at this point, so the lookups happen here and not in
	 * handleElement. The listener collection is copied into a new ArrayList before prepareMetaData
	 * fills the key and the maps.
	 */
	public void endElement() {
		criteria = (EntityCriteria)getChildByName("entity-criteria", "entity-criteria");
		eventListeners = new ArrayList(getChildByName("event-listener"));
		entityInterface = (EntityInterface)getChildByName("interface", "interface");
		containerConfig = (ContainerConfig)getChildByName("container-config", "container-config");
		prepareMetaData();
	}

	/**
	 * Example: a missing "batch-fetch-size" leaves the field at 0, so the provider's value is
	 * returned.
	 */
	public int getBatchFetchSize() {
		if (batchFetchSize == 0)
			return ((MetaDataProvider) getParent()).getBatchFetchSize();
		else
			return batchFetchSize;
	}

	public int getCacheTimeout() {
		return cacheTimeout;
	}

	public int getCommitType() {
		return commitType;
	}

	/**
	 * The entity's own <container-config> wins, and the provider's config is used only when there
	 * is none.
	 */
	public ContainerConfig getContainerConfig() {
	    return containerConfig != null?containerConfig:
	        ((MetaDataProvider) getParent()).getContainerConfig();
	}
	
	public String getDataSource() {
		return dataSource;
	}

	public String getDatabaseSchema() {
		return databaseSchema;
	}

	public String getDescription(){
		return description;
	}
	
	public int getDialect() {
		return dialect;
	}

	public EntityCriteria getEntityCriteria() {
		return criteria;
	}

	public EntityInterface getEntityInterface() {
		return entityInterface;
	}

	public EntityKey getEntityKey() {
		return entityKey;
	}

	public EntityObject getEntityObject(String name) {
		return (EntityObject) entityObjects.get(name);
	}

	/**
	 * Returns the live map, so changes made by callers affect this entity.
	 */
	public Map getEntityObjects() {
		return entityObjects;
	}

	public EntityReference getEntityReference(String name) {
		return (EntityReference) references.get(name);
	}

	public Map getEntityReferences() {
		return references;
	}

	public Collection getEventListeners() {
		return eventListeners;
	}

	public String getFinderListenerName() {
		return finderListenerName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getIdentifier() {
		return name;
	}

	public String getMainObject() {
		return mainObject;
	}

	public MetaDataProvider getMetaDataProvider() {
		return (MetaDataProvider) getParent();
	}

	public String getName() {
		return name;
	}

	public ObjectLink getObjectLink(String target) {
		return (ObjectLink) objectLinks.get(target);
	}

	public Map getObjectLinks() {
		return objectLinks;
	}

	public String getPkClassName() {
		return pkClassName;
	}

	public String getPresentationFieldName() {
		return presentationFieldName;
	}

	/**
	 * Looked up from the children on each call and not cached.
	 */
	public EntityRuntime getRuntimeInfo() {
		return (EntityRuntime)getChildByName("runtime", "runtime");
	}

	public ValueObjectMetaData getValueObject(String name) {
		return (ValueObjectMetaData) valueObjects.get(name);
	}

	public Map getValueObjects() {
		return valueObjects;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {

		if (!(parent instanceof MetaDataProvider))
			throw new SAXException("Estrutura de descritor inválida. <entity> deve ser membro de um MetaDataProvider.");
			
		String strCommitType = null;
		// On OC4J the commit type comes from "oc4j-commit-type", elsewhere from "commit-type". The
		// other attribute is not read.
		if (isOC4J()){
			XMLAttributeValidator.validate(atts, "entity", "name,main-object,oc4j-commit-type");
			strCommitType = atts.getValue("oc4j-commit-type");
		}else{			
			XMLAttributeValidator.validate(atts, "entity", "name,main-object,commit-type");
			strCommitType = atts.getValue("commit-type");
		}
		
		name = atts.getValue("name");
		mainObject = atts.getValue("main-object");
		// Boolean.valueOf is true only for "true" in any case, so a missing or other value gives
		// false.
		readOnly = Boolean.valueOf(atts.getValue("read-only")).booleanValue();
		verbose = Boolean.valueOf(atts.getValue("verbose")).booleanValue();
		isView = Boolean.valueOf(atts.getValue("isView")).booleanValue();      
		dataSource = atts.getValue("data-source");
		dataSourceForData = atts.getValue("data-source-for-data");
		databaseSchema = atts.getValue("schema");
		description = atts.getValue("description");
		pkClassName = atts.getValue("pk-class");
		finderListenerName = atts.getValue("finder-listener");
		dataTransformerName = atts.getValue("data-transformer");
		
		String strDialect = atts.getValue("dialect");
		String strBatchFetch = atts.getValue("batch-fetch-size");
		String strUseEJB = atts.getValue("use-ejb");
		
		// An explicit "use-ejb" overrides the provider's setting, including "false".
		if(strUseEJB != null){
			useEntityBean = Boolean.valueOf(strUseEJB).booleanValue();
		}
		else{
			useEntityBean = ((MetaDataProvider)parent).useEntityBean();
		}
		
		batchFetchSize = 0;
		
		// Any failure here, such as a missing or non-numeric value, is swallowed and leaves 0.
		// That 0 sends getBatchFetchSize to the provider.
		try
		{
			batchFetchSize = Integer.parseInt(strBatchFetch);
		}
		catch (Exception ignored) 
		{}

		// dialect codes: 0 = oracle, 1 = mssql
		if ((strDialect == null) || (strDialect.length() == 0)){
			// Both null and "" inherit the provider's dialect. Any other text besides "oracle" or
			// "mssql" fails the parse.
			dialect = ((MetaDataProvider)parent).getDialect();
		}else if (strDialect.equals("oracle")){
			dialect = ORACLE_DIALECT;
		}else if (strDialect.equals("mssql")){
			dialect = MSSQL_DIALECT;
		}else{
			throw new SAXException("Elemento 'entity' com atributo 'dialect' inválido (oracle|mssql): " + strDialect);
		}
		
		if((dataSource == null) || (dataSource.length() == 0))
		{
			// A missing or empty data source is inherited from the provider, and so is the schema
			// below.
			dataSource = ((MetaDataProvider)parent).getDataSourceName();
		}
		
		if ((databaseSchema == null) || (databaseSchema.length() == 0)){
			databaseSchema = ((MetaDataProvider)parent).getDatabaseSchema();
		}
		
		// The system property defaults to "B". Unless it is exactly "X", it replaces the
		// descriptor's commit type, so with the property unset every entity gets type B. For
		// example, "-Djape.experimental.commit-type=D:30" gives type D with cacheTimeout 30.
		String cType = System.getProperty("jape.experimental.commit-type", "B");
		
		if (!"X".equals(cType)) {
			strCommitType = cType;
		}
		
		// commit type codes: A = 0, B = 1, C = 2, D = 3 (D may carry ":<timeout>")
		if (strCommitType.startsWith("A")){
			commitType = COMMIT_TYPE_A;
		}else if (strCommitType.equals("B")){
			commitType = COMMIT_TYPE_B;
		}else if (strCommitType.equals("C")){
			commitType = COMMIT_TYPE_C;
		}else if (strCommitType.startsWith("D")){
			commitType = COMMIT_TYPE_D;
			// For "D:30" the colon is at index 1, the trimmed substring "30" is parsed, and
			// cacheTimeout becomes 30. Non-numeric text throws NumberFormatException.
			int timeoutStart = strCommitType.indexOf(':');
			if (timeoutStart > -1){
				cacheTimeout = Integer.parseInt(strCommitType.substring(timeoutStart + 1).trim());
			}
		}
		
		// Provider "core" and entity "Customer" give "core@Customer".
		fullName = ((MetaDataProvider)parent).getName() + '@' + name; 		
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Verbose if either this entity or its provider says so. The provider is asked on each call.
	 */
	public boolean isVerbose() {
		return verbose || ((MetaDataProvider)getParent()).isVerbose();
	}

	public EntityReference removeEntityReference(String name) {
		return (EntityReference) references.remove(name);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setDescription(String s) {
		this.description = s;
	}
	
	public void setDialect(int dialect) {
		this.dialect = dialect;
	}

	public void setEntityCriteria(EntityCriteria e) {
		criteria = e;
	}

	public void setEntityInterface(EntityInterface i) {
		entityInterface = i;
	}

	public void setEntityKey(EntityKey entityKey) {
		this.entityKey = entityKey;
	}

	public void setEventListeners(Collection c) {
		this.eventListeners = c;
	}

	public void setFinderListenerName(String s) {
		finderListenerName = s;
	}

	public void setMainObject(String s) {
		mainObject = s;
	}

	public void setMetadataProvider(MetaDataProvider provider) {
	}
	
	public void setPresentationFieldName(String presentationFieldName){
		this.presentationFieldName = presentationFieldName;
	}

	/**
	 * The key, objects and references print through their own toString methods.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("****************************************\n");
		buf.append("[EntityMetaData-> name=" 
                + name + ", mainObject=" + mainObject + ",readOnly=" + readOnly);
		buf.append("\n");
		buf.append(entityKey);
		buf.append("\n");
		buf.append(entityObjects);
		buf.append("\n");
		buf.append(references);
		buf.append("\n");
		buf.append("****************************************\n");
		return buf.toString();
	}

	public boolean useEntityBean(){
		return useEntityBean;
	}
	
	public void setView(boolean b) {
		isView = b;
	}

	public boolean isView() {
		return isView;
	}

	/**
	 * Detects OC4J by trying to load one of its startup classes through the context class loader.
	 * Any exception means false. Runs on each handleElement call.
	 */
	private boolean isOC4J()
	{
		boolean result = false;
		try
		{
			ClasspathUtils.getClassFromContextClassLoader("oracle.j2ee.server.OC4JStartup");
			result = true;
		}
		catch (Exception ignored)
		{}
				
		return result;
	}
	
	/**
	 * The key gets its generator attached before it is set, and each object gets its field
	 * children before it is registered. Any exception, including a ClassCastException from an
	 * unexpected child type, is rethrown as an IllegalArgumentException that keeps the original
	 * cause.
	 */
	private void prepareMetaData() {
		try {
			EntityKeyElement entityKeyElement = (EntityKeyElement)getChildByName("entity-key", "entity-key");    	
			Collection entityObjects = getChildByName("object");
			Collection entityReferences = getChildByName("reference");
			Collection objectLinks = getChildByName("object-link");
			Collection valueObjects = getChildByName("value-object");
			
			
			// Without an <entity-key> child, entityKey keeps whatever setEntityKey last stored, or
			// null.
			if (entityKeyElement != null) {
				KeyGeneratorElement keyGeneratorElement = (KeyGeneratorElement)entityKeyElement.getChildByName("key-generator", "key-generator");
				entityKeyElement.setEntityKeyGenerator(keyGeneratorElement);
				setEntityKey(entityKeyElement);
			}
			
			
			
			Iterator objectsIte = entityObjects.iterator();
			
			while(objectsIte.hasNext()){
				ObjectElement objectElement =  (ObjectElement)objectsIte.next();
				// Fields are added in the order the child lookup returns them.
				Collection fields = objectElement.getChildByName("field");
				Iterator fieldsIte = fields.iterator();
				while(fieldsIte.hasNext()){
					FieldElement fieldElement = (FieldElement)fieldsIte.next();
					objectElement.addField(fieldElement);
				}
				addEntityObject(objectElement);
			}
			
			Iterator referencesIte = entityReferences.iterator();
			while(referencesIte.hasNext()){
				ReferenceElement referenceElement = (ReferenceElement)referencesIte.next();
				this.addEntityReference(referenceElement);
			}
			
			Iterator objLinksIte = objectLinks.iterator();
			while(objLinksIte.hasNext()){
				ObjectLinkElement objectLink = (ObjectLinkElement)objLinksIte.next();
				this.addObjectLink(objectLink);
			}
			
			Iterator voIte = valueObjects.iterator();
			while(voIte.hasNext()){
				ValueObjectElement vo = (ValueObjectElement)voIte.next();
				this.addValueObject(vo);
			}

		}catch(Exception e){
			IllegalArgumentException error = new IllegalArgumentException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
}
