/*
 * Holds metadata providers in one registry for the whole process, keyed by name and reached lazily
 * through getInstance. A name can be registered only once while the map holds a non-null provider
 * for it; stop drops the singleton, so the next getInstance starts with an empty map.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.PersistenceError;

import java.util.HashMap;
import java.util.Map;

/**
 * Armazena e gerencia os provedores de dados de metadados.
 * 
 */
public class MetaDataProviderFactory{

    private static MetaDataProviderFactory singletonInstance = null;
    
	/**
	 * The same map object is returned by getMetaDataProviders, so callers see every later
	 * registration.
	 */
	private Map providers = new HashMap();

	private MetaDataProviderFactory(){};

    public static MetaDataProviderFactory getInstance()
    {
        if(singletonInstance == null)
          singletonInstance = new MetaDataProviderFactory();
        return singletonInstance;
    }

    public static void stop()
    {
        if(singletonInstance != null)
          singletonInstance = null;
    }
	
	/**Remove todos os provedores registrados.
	 */
	public void clean(){
		providers.clear();
	}

	public MetaDataProvider getMetaDataProvider(String providerName){
		return (MetaDataProvider)providers.get(providerName);
	}
	
	public Map getMetaDataProviders(){
		return providers;
	}
	
	public void registryProvider(String providerName, MetaDataProvider provider){
		// A name already mapped to a non-null provider is rejected with PersistenceError; a name
		// mapped to null can be registered again.
		if(providers.get(providerName) == null) 
			providers.put(providerName, provider);
		else
			throw new PersistenceError("JAPE: Provedor de dados já existe: " + providerName);
	}	

}
