/*
 * Builds a metadata provider from an XML document that lists entity descriptors, then registers it
 * in MetaDataProviderFactory. loadMetadataProvider parses the provider document first. It then
 * parses each listed descriptor from the classpath into that same provider and, if entity beans
 * are enabled, matches entities with EJB metadata from the caller's map. After the last descriptor
 * it prepares the provider, notifies its listener, logs a warning if it has no entities, and
 * registers it under its name. Exceptions from these steps reach the caller as
 * MetaDataLoadException.
 */
package br.com.meldaria.jape.metadata.mbean;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.event.MetaDataProviderListener;
import br.com.meldaria.jape.metadata.EJBEntityMetadata;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetaDataException;
import br.com.meldaria.jape.metadata.MetaDataLoadException;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.xml.ContainerConfigElement;
import br.com.meldaria.jape.metadata.xml.DescriptorElement;
import br.com.meldaria.jape.metadata.xml.EntityCriteriaElement;
import br.com.meldaria.jape.metadata.xml.EntityElement;
import br.com.meldaria.jape.metadata.xml.EntityKeyElement;
import br.com.meldaria.jape.metadata.xml.EventListenerElement;
import br.com.meldaria.jape.metadata.xml.FieldElement;
import br.com.meldaria.jape.metadata.xml.InterfaceElement;
import br.com.meldaria.jape.metadata.xml.KeyGeneratorElement;
import br.com.meldaria.jape.metadata.xml.KeyMemberElement;
import br.com.meldaria.jape.metadata.xml.LinkMemberElement;
import br.com.meldaria.jape.metadata.xml.ObjectElement;
import br.com.meldaria.jape.metadata.xml.ObjectLinkElement;
import br.com.meldaria.jape.metadata.xml.ReferenceElement;
import br.com.meldaria.jape.metadata.xml.ReferenceLinkElement;
import br.com.meldaria.jape.metadata.xml.RuntimeElement;
import br.com.meldaria.jape.metadata.xml.ValueObjectElement;
import br.com.meldaria.jape.metadata.xml.XMLMetaDataProvider;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.xml.SimpleSAXParser;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MetaDataLoader{

	public MetaDataProvider loadMetadataProvider(InputStream descriptorsInputStream) throws MetaDataLoadException
    {
        // Uses an empty bean map, so no entity finds EJB metadata, even when the provider enables
        // entity beans.
        return loadMetadataProvider(descriptorsInputStream, new HashMap());
    }
    
	public MetaDataProvider loadMetadataProvider(InputStream descriptorsInputStream, Map deployedBeans) throws MetaDataLoadException{
		try{
			// Uses two parsers: one reads the provider document, and the other is reused for every
			// entity descriptor.
			SimpleSAXParser metadataParser = new SimpleSAXParser();
			SimpleSAXParser entitiesParser = new SimpleSAXParser();
		
			metadataParser.registryXMLElementClass("metadata-provider", XMLMetaDataProvider.class, true);		
			metadataParser.registryXMLElementClass("container-config", ContainerConfigElement.class);		
			metadataParser.registryXMLElementClass("descriptor", DescriptorElement.class, true);		
			// After this parse, getRoot yields the XMLMetaDataProvider that all descriptors are
			// read into.
			metadataParser.parse(descriptorsInputStream);
		
			entitiesParser.registryXMLElementClass("entity", EntityElement.class, true);		
			entitiesParser.registryXMLElementClass("container-config", ContainerConfigElement.class);		
			entitiesParser.registryXMLElementClass("runtime", RuntimeElement.class, true);
			entitiesParser.registryXMLElementClass("interface", InterfaceElement.class);
			entitiesParser.registryXMLElementClass("entity-criteria", EntityCriteriaElement.class);
			entitiesParser.registryXMLElementClass("object", ObjectElement.class);
			entitiesParser.registryXMLElementClass("field", FieldElement.class);
			entitiesParser.registryXMLElementClass("entity-key", EntityKeyElement.class);
			entitiesParser.registryXMLElementClass("key-member", KeyMemberElement.class);
			entitiesParser.registryXMLElementClass("key-generator", KeyGeneratorElement.class);
			entitiesParser.registryXMLElementClass("reference", ReferenceElement.class);
			entitiesParser.registryXMLElementClass("ref-link", ReferenceLinkElement.class);
			entitiesParser.registryXMLElementClass("object-link", ObjectLinkElement.class);
			entitiesParser.registryXMLElementClass("link-member", LinkMemberElement.class);
			entitiesParser.registryXMLElementClass("value-object", ValueObjectElement.class);
			entitiesParser.registryXMLElementClass("event-listener", EventListenerElement.class);			
			// The cast needs metadata-provider as the document root; any other root gives a
			// ClassCastException, which the catch wraps.
			XMLMetaDataProvider metadataProvider = (XMLMetaDataProvider)metadataParser.getRoot();

			Collection descriptorList = metadataProvider.getChildByName("descriptor");

			Iterator            ite = descriptorList.iterator();
			InputStream         descriptorInStream;
			EJBEntityMetadata   ejbMd;
			EntityElement       entityElement; 
			InterfaceElement    iElem;
			DescriptorElement   descriptor;
			 
			while(ite.hasNext()){
				descriptor        = (DescriptorElement)ite.next();
				// getStream throws when the resource is absent, so one missing descriptor stops
				// the whole load and nothing is registered.
				descriptorInStream = getStream(descriptor.getLocation());
				// The provider object is passed along with each descriptor; because the parser is
				// reused, getRoot afterwards returns this descriptor's entity.
				entitiesParser.parse(descriptorInStream, metadataProvider);
				descriptorInStream.close();
                
				// The descriptor root must be an entity element, otherwise the cast fails and the
				// load stops.
				entityElement = (EntityElement)entitiesParser.getRoot();
				
				if(metadataProvider.useEntityBean())
				{
				    // Returns null when no deployed bean matches; in that case neither the commit
				    // check nor the interface default applies.
				    ejbMd = getEntityMetaData(entityElement, metadataProvider, deployedBeans);
					if(ejbMd != null)
					    assertCommitType(ejbMd, entityElement);
					
					//Se não definido e temos bean, setar da definição do bean
					if(entityElement.getEntityInterface() == null && ejbMd != null){
						iElem = new InterfaceElement(ejbMd);
						entityElement.setEntityInterface(iElem);
					}
				}
				
                // A name mismatch only logs a warning and does not stop the load.
                if(!descriptor.getName().equals(entityElement.getName()))
                    log("Aviso: Declaração de descritor com nome diferente de entidade declarada: " + descriptor.getName());
			}

			// Runs once every descriptor is parsed, so the listener and the empty check see the
			// prepared provider.
			metadataProvider.prepareProvider();
			fireProviderEvents(metadataProvider);
			validateMetaData(metadataProvider);
			
			MetaDataProviderFactory factory = MetaDataProviderFactory.getInstance();
			// Registration is the last step, so a provider that failed anywhere above is never
			// registered; a name that is already taken throws PersistenceError here.
			factory.registryProvider(metadataProvider.getName(), metadataProvider);
			
			return metadataProvider;
		}catch(Exception e){
			// MetaDataLoadException and its subtypes, such as MetaDataLoadCanceledException, pass
			// through unchanged; any other exception becomes the cause of a new one.
			if(e instanceof MetaDataLoadException)
				throw (MetaDataLoadException)e;
			else
				throw new MetaDataLoadException(e);
		}
	}

	/**
	 * Only logs a warning when the bean's commit option differs from the entity's commit type. The
	 * switch copies options 0 to 3; any other option leaves 0. So option 5 against commit type 0
	 * gives no warning, while option 2 against commit type 1 logs one.
	 */
	private void assertCommitType(EJBEntityMetadata ejbMd, EntityElement entityElement) {
		int commitOptionFromEJB = 0;
		
		switch (ejbMd.getCommitOption()) {
			case 0:
				commitOptionFromEJB = 0;
				break;
			case 1:
				commitOptionFromEJB = 1;
				break;
			case 2:
				commitOptionFromEJB = 2;
				break;
			case 3:
				commitOptionFromEJB = 3;
				break;
		}
		if (commitOptionFromEJB != entityElement.getCommitType())
			log("AVISO: '" + entityElement.getFullName() + "' usa commit-type diferente da usada na entidade EJB.");
	}

	/**
	 * Calls the provider's listener once, if it has one; exceptions thrown by it are printed and
	 * logged but never stop the load.
	 */
	private void fireProviderEvents(MetaDataProvider provider)
	{
		MetaDataProviderListener listener = provider.getListener();
		if(listener != null)
		try{
			listener.afterLoadProvider(provider);
		}catch(MetaDataLoadException e){
			e.printStackTrace();
			log("MetaDataProviderListener.afterLoadEntity para '" + provider.getName() + "' terminou com erro: " +e.getMessage());
		}catch(Exception e){
			e.printStackTrace();
			log("Erro ao instanciar MetaDataProviderListener para '" + provider.getName() + "': " + e.getMessage());
		}
	}

	/**
	 * Builds the lookup key from the entity name and the provider's pattern, then reads it from
	 * the deployed bean map.
	 */
	private EJBEntityMetadata getEntityMetaData(EntityMetaData entity, MetaDataProvider provider, Map deployedBeans){
		String entityName = entity.getName();
		String pattern    = provider.getEjbNamePattern();
		
		// Replaces every occurrence: pattern "ejb/{entity.name}Bean" with entity "Order" gives the
		// key "ejb/OrderBean".
		if(pattern != null)
			entityName = pattern.replaceAll("\\{entity\\.name\\}", entityName);

		// Returns null when the map has no such key.
		return (EJBEntityMetadata)deployedBeans.get(entityName);
	}

	/**
	 * Opens the first classpath resource found at path, and throws PersistenceError instead of
	 * returning null.
	 */
	private InputStream getStream(String path) throws Exception{
		
        InputStream in = ClasspathUtils.getFirtResourceInputStream(path);
        
		if(in == null)
			throw new PersistenceError("Arquivo de descritor de entidade não encontrado: " + path);
		else
			return in;
	}
	
	private void log(String msg){
		Jape.log(msg);
	}

	/**Valida as definições.
	 * Registra um aviso quando o provedor não possui entidades.
	 */
	private void validateMetaData(MetaDataProvider provider) throws EntityMetaDataException
	{
		// Only emptiness is checked; an empty provider is still registered and returned by the
		// caller.
		Map entities = provider.getEntities();
		if(entities.isEmpty())
		{
			log("Provedor de Metadados vazio: " + provider.getName());
			return;
		}
	}

}
