/*
 * Management bean that loads every metadata provider listed in a semicolon-separated path, then
 * creates and registers an EntityDAO for each entity of each registered provider.
 * setDescriptorPath must be called before start. stop clears both the provider registry and the
 * DAO locator. The three invalidateCache methods pass to the locator at three scopes: all DAOs,
 * one provider, or one entity.
 */
package br.com.meldaria.jape.metadata.mbean;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class XMLMetaDataPublisher implements XMLMetaDataPublisherMBean {

    /**
     * Semicolon-separated classpath resources of provider documents; if it is null, start fails
     * when the StringTokenizer is created.
     */
    private String descriptorPath;
    
    @Override
    public void invalidateCache(){
        EntityDAOLocator.getSingleton().invalidateDAOSCache();
    }

	@Override
	public void invalidateCache(String providerName){
		EntityDAOLocator.getSingleton().invalidateDAOSCache(providerName);
	}

	@Override
	public void invalidateCache(String providerName, String entityName){
		EntityDAOLocator.getSingleton().invalidateDAOSCache(providerName, entityName);
	}

	@Override
	public void setDescriptorPath(String descriptorPath){
		this.descriptorPath = descriptorPath;
	}

	@Override
	public void start() throws Exception{
		try{
			StringTokenizer tokenizer = new StringTokenizer(descriptorPath, ";");
			long startTime = System.currentTimeMillis();
			String providerPath;
			
			log("Carregando metadados...");
			
			MetaDataLoader loader = new MetaDataLoader();

			while(tokenizer.hasMoreTokens()){
				// Each token is trimmed, and any newline, tab or space inside it is removed; for
				// example, " a/b.xml ;\n c.xml" gives "a/b.xml" and "c.xml".
				providerPath = tokenizer.nextToken().trim();
				StringUtils strUtil = new StringUtils(providerPath);
                strUtil.deleteChars('\n');
                strUtil.deleteChars('\t');
                strUtil.deleteChars(' ');
                providerPath = strUtil.toString();
				log("'" + providerPath + "'...");
				// Each load also registers the provider in MetaDataProviderFactory, so the
				// returned value is not kept here.
				loader.loadMetadataProvider(getStream(providerPath));
			}

			log("Registrando DAOs...");
			MetaDataProvider       provider;
			EntityMetaData beanMetaData;
			EntityDAO dao;
			
			// DAOs are built for every provider in the factory, including any provider registered
			// before this start call.
			MetaDataProviderFactory factory = MetaDataProviderFactory.getInstance();
			Map providers = factory.getMetaDataProviders();

			EntityDAOLocator daoLocator = EntityDAOLocator.getSingleton();

			Iterator ite = providers.entrySet().iterator();
			while(ite.hasNext()){
				provider = (MetaDataProvider)((Map.Entry)ite.next()).getValue();
				Map entities = provider.getEntities();
				Iterator iteEntities = entities.entrySet().iterator();
				
				while(iteEntities.hasNext()){
					beanMetaData = (EntityMetaData)((Map.Entry)iteEntities.next()).getValue();
					  
					dao = new EntityDAO(beanMetaData);
					daoLocator.registryDAO(dao);
				}
			}
			// Runs only after every DAO has been registered.
			daoLocator.initializeDAOs();
			log("Inicialização concluída em " + (System.currentTimeMillis() - startTime) + " ms.");
			
		}catch(Exception e){
			// The exception is printed and then rethrown, so start still fails for its caller.
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void stop() throws Exception{
		// Empties the registry but keeps the factory singleton, unlike
		// MetaDataProviderFactory.stop.
		MetaDataProviderFactory.getInstance().clean();
		EntityDAOLocator.getSingleton().clean();
		log("Serviço finalizado.");
	}

	private InputStream getStream(String path) throws Exception{
		// Resolves the path through the thread context class loader, not ClasspathUtils as
		// MetaDataLoader does for descriptors.
		URL pathURL = Thread.currentThread().getContextClassLoader().getResource(path);
		if(pathURL == null)
			throw new PersistenceError("Arquivo de definição de descritores de entidade não encontrado: " + path);
		URLConnection urlconn = pathURL.openConnection();
		// Turns off URLConnection caching so the document is read fresh rather than from a cached
		// copy.
		urlconn.setUseCaches(false);
		InputStream in = urlconn.getInputStream();
		return in;
	}

	private void log(String msg){
		Jape.log(msg);
	}
	
}
