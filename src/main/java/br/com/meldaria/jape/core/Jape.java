/*
 * Boots a persistence layer from jape-cfg.xml descriptors, both those found on the classpath by
 * initialize and those inside EJB jars announced by the JBoss EJB deployer after start. Each
 * descriptor's parameters go into a shared map and may install a session lifecycle listener, and
 * each provider element names a metadata file that becomes a MetaDataProvider. A provider with a
 * parent is queued in waitingByParent until a provider of that parent name is initialized, and is
 * then initialized right after it. Initializing a provider builds and registers one EntityDAO per
 * entity, then drives every DAO through initializeDAO, japeInitialized and, unless jape.lazy.init
 * is "true", lazyInitialization.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.ejbcontainer.EntityCacheResizer;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.metadata.EJBEntityMetadata;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.mbean.MetaDataLoader;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.metadata.ApplicationMetaData;
import org.jboss.metadata.BeanMetaData;
import org.jboss.mx.util.MBeanServerLocator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Jape implements JapeMBean
{
	/**
	 * Set by the constructor itself, so any construction replaces the instance getSingleton
	 * returns; stop sets it back to null.
	 */
	private static Jape singleton;

	/**
	 * Provider name to provider, filled only after that provider's DAOs have gone through
	 * initialization; child providers check it to decide whether they can start now.
	 */
	private Map initializedProviders = new HashMap();
	/**
	 * Parent provider name to the providers waiting for it; initializeProvider drains a list but
	 * leaves it in the map.
	 */
	private Map waitingByParent = new HashMap();
	/**
	 * Parameters from every descriptor read so far, name to trimmed text; a later descriptor with
	 * the same name overwrites the earlier value.
	 */
	private Map params = new HashMap();
	
	private ObjectName ejbDeployerName;
	private EJBModuleCreatedListener eJBModuleCreatedListener;
	private EJBModuleCreatedFilter eJBModuleCreatedFilter;
	private JapeSessionLifeCycle sessionLifeCycle;

	public Jape()
	{
		// Assigned before the start-up calls below, so getSingleton already returns this instance
		// while they run.
		singleton = this;
		
		initBSH();
		EntityCacheResizer.startTask();
		SessionManager.startTasks();
		JDBCResourcesMonitor.startTasks();
	}

	/**
	 * Synchronized on the class and a no-op once an instance exists, so concurrent first callers
	 * build the instance and scan the classpath only once; any exception goes to
	 * PersistenceError.throwMe.
	 */
	public synchronized static void initialize()
	{
		try
		{
			if (singleton!=null)
				return;
			new Jape();
			singleton.loadMetadataProvidersByClassPath();
		}
		catch (Exception e)
		{
			PersistenceError.throwMe(e);
		}
	}
	
	public static Jape getSingleton()
	{
		// This null check is unsynchronized; two callers may both reach initialize, whose own
		// check makes the second return without building again.
		if (singleton==null)
			initialize();
		return singleton;
	}
	
	public JapeSessionLifeCycle getSessionLifeCycle()
	{
		// Null unless a session.lifecycle.listener parameter named a class that loaded and
		// instantiated.
		return sessionLifeCycle;
	}
	
	public String getParameter(String name)
	{
		// Returns the last value read for name across all descriptors so far, or null if none set
		// it.
		return (String)params.get(name);
	}
	
	public void invalidateCache()
	{
		EntityDAOLocator.getSingleton().invalidateDAOSCache();
	}

	public void invalidateCache(String providerName)
	{
		EntityDAOLocator.getSingleton().invalidateDAOSCache(providerName);
	}

	public void invalidateCache(String providerName, String entityName)
	{
		EntityDAOLocator.getSingleton().invalidateDAOSCache(providerName, entityName);
	}

	public static void log(String s)
	{
		System.out.println("[JAPE] "+s);
	}
	
	/**
	 * Subscribes to the EJBDeployer so each started EJB jar goes through EJBModuleCreatedListener;
	 * failures are only logged, so the service still starts without the listener.
	 */
	public void start()
	{
		try
		{
			log("inicializando integração com JBoss");
			// Providers recorded earlier are forgotten, so a child loaded after this waits until
			// its parent is initialized again.
			initializedProviders.clear();
			waitingByParent.clear();
			MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
			ejbDeployerName = new ObjectName("jboss.ejb:service=EJBDeployer");
			eJBModuleCreatedListener = new EJBModuleCreatedListener();
			eJBModuleCreatedFilter = new EJBModuleCreatedFilter();
			mbeanServer.addNotificationListener(ejbDeployerName, eJBModuleCreatedListener, eJBModuleCreatedFilter, null);
			
			log("EDL - 'EJBModule Deployment Listener' inicializado.");
		}
		catch (Exception e)
		{
			log("Inicialização falhou!");
			e.printStackTrace();
		}
	}

	/**
	 * Undoes the constructor and start, and clears the static instances so the next getSingleton
	 * builds everything anew; if removing the listener throws, the remaining steps are skipped.
	 */
	public void stop()
	{
		try
		{
			log("Finalizando...");
			MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
			mbeanServer.removeNotificationListener(ejbDeployerName, eJBModuleCreatedListener, eJBModuleCreatedFilter, null);
			EntityCacheResizer.endTask();
			SessionManager.endTasks();
			JDBCResourcesMonitor.endTasks();
			singleton = null;
			EntityDAOLocator.clearSingleton();
			MetaDataProviderFactory.stop();
			log("Finalização concluída!");
		}
		catch (Exception e)
		{
			log("Erro ao finalizar");
			e.printStackTrace();
		}
	}

	private InputStream getStream(String path) throws Exception
	{
		// A missing resource becomes a PersistenceError, which loadProviders catches and logs for
		// that provider alone.
		InputStream in = ClasspathUtils.getFirtResourceInputStream(path);
		if (in == null)
			throw new PersistenceError("Arquivo de definição de descritores de entidade não encontrado: " + path);
		return in;
	}
	
	private void initBSH()
	{
		log("Inicializando interpretador BeanShell compartilhado");
		BSHScriptlet.getSharedInstance().init();
	}

	/**
	 * Works in separate passes over one DAO list, so every DAO of the provider is registered in
	 * the locator before any initializeDAO runs, and every initializeDAO runs before any
	 * japeInitialized. A failure in one DAO is logged and skipped for that pass only; a DAO whose
	 * initializeDAO failed still gets the later passes.
	 */
	private void initializeProvider(MetaDataProvider provider) throws Exception
	{
		log("inicializando " + provider.getName() + "...");
		Collection daos = new ArrayList();
		Map entities = provider.getEntities();
		EntityDAOLocator daoLocator = EntityDAOLocator.getSingleton();

		// EntityDAO é responsável pelos dados de cada entidade
		Iterator iteEntities = entities.entrySet().iterator();
		while (iteEntities.hasNext())
		{
			// Only the map values are used; the keys are ignored.
			EntityMetaData beanMetaData = (EntityMetaData) (((Map.Entry) iteEntities.next()).getValue());
			try
			{
				EntityDAO dao = new EntityDAO(beanMetaData);
				daoLocator.registryDAO(dao);
				daos.add(dao);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log("Erro ao criar DAO para '" + beanMetaData.getName() + "': " + e.getMessage());
			}
		}

		Iterator ite = daos.iterator();
		while (ite.hasNext())
		{
			EntityDAO dao = (EntityDAO) ite.next();
			try
			{
				dao.initializeDAO();
			}
			catch (Exception e)
			{
				log("Erro ao inicializar DAO para '" + dao.getEntity().getName() + "': " + e.getMessage());
			}
		}

		Iterator ite1 = daos.iterator();
		while (ite1.hasNext())
		{
			EntityDAO dao = (EntityDAO) ite1.next();
			try
			{
				dao.japeInitialized();
			}
			catch (Exception e)
			{
				log("Erro ao enviar evento de preparação para '" + dao.getEntity().getName() + "': " + e.getMessage());
			}
		}

		// Recorded before the waiting children run, so nested loads naming this provider as parent
		// initialize directly instead of queueing.
		initializedProviders.put(provider.getName(), provider);

		// executa a inicialização tardia já aqui, a menos que jape.lazy.init seja "true"
		if (!"true".equalsIgnoreCase(System.getProperty("jape.lazy.init")))
		{
			Iterator ite2 = daos.iterator();
			while (ite2.hasNext())
			{
				EntityDAO dao = (EntityDAO) ite2.next();
				try
				{
					dao.lazyInitialization();
				}
				catch (Exception e)
				{
					log("Erro EntityDAO.lazyInitialization() para '" + dao.getEntity().getName() + "': " + e.getMessage());
				}
			}
		}
		
		// Children waiting on this name are initialized recursively, depth first, so a grandchild
		// waiting on one of them is released in turn.
		Collection waitingList = (Collection)waitingByParent.get(provider.getName());
		if (waitingList!=null)
		{
			Iterator ite2 = waitingList.iterator();
			while (ite2.hasNext())
			{
				initializeProvider((MetaDataProvider)ite2.next());
			}
		}
	}

	/**
	 * Each jape-cfg.xml on the classpath is parsed with external entities disabled; its parameters
	 * are applied before its providers load, and the providers get an empty EJB map since no
	 * deployment is involved.
	 */
	private void loadMetadataProvidersByClassPath() throws Exception
	{
		List<InputStream> resourceInputStream = ClasspathUtils.getResourceInputStream("META-INF/jape-cfg.xml");
		for (InputStream inputStream : resourceInputStream)
		{
			log("Lendo descritor de 'jape-cfg.xml'");
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document japeCfg = saxBuilder.build(inputStream);
			inputStream.close();
			Element providers = japeCfg.getRootElement().getChild("providers");
			List providersList = providers.getChildren("provider");
			
			initParams(japeCfg.getRootElement());
			
			loadProviders(providersList, Collections.EMPTY_MAP);
		}
	}
	
	/**
	 * Merges into params, and calls parametersLoaded even when there is no parameters element, so
	 * the listener setting from earlier descriptors is re-applied.
	 */
	private void initParams(Element japeElem)
	{
		Element parameters = japeElem.getChild("parameters");
		if (parameters!=null)
		{
			List paramList = parameters.getChildren("param");
			Iterator ite = paramList.iterator();
			while (ite.hasNext())
			{
				Element parElem = (Element)ite.next();
				params.put(parElem.getAttributeValue("name"), parElem.getTextTrim());
			}
		}
		parametersLoaded();
	}
	
	/**
	 * Each call builds a fresh listener from the current session.lifecycle.listener value through
	 * the context class loader; on failure the previous sessionLifeCycle stays in place.
	 */
	private void parametersLoaded()
	{
		String sessionLifeCycleClassName = (String)params.get("session.lifecycle.listener");
		try
		{
			if (sessionLifeCycleClassName!=null)
				sessionLifeCycle = (JapeSessionLifeCycle)ClasspathUtils.getClassFromContextClassLoader(sessionLifeCycleClassName).newInstance();
		}
		catch (Exception e)
		{
			log("Erro ao carregar 'session.lifecycle.listener' :"+sessionLifeCycleClassName);
			e.printStackTrace();
		}
	}
	
	/**
	 * One MetaDataLoader serves every element of the list. A provider with no parent, or whose
	 * parent is already in initializedProviders, initializes at once; otherwise it is queued under
	 * the parent name. Example: a child listed before its parent in one file is queued, then the
	 * parent initializes and releases it. An exception in one provider is logged and the loop
	 * moves to the next.
	 */
	private void loadProviders(List providerElements, Map beans) throws Exception
	{
		MetaDataLoader loader = new MetaDataLoader();

		Iterator ite = providerElements.iterator();
		while (ite.hasNext())
		{
			Element providerEntry = (Element) ite.next();
			// The location attribute is a classpath resource path, opened through getStream.
			String name = providerEntry.getAttributeValue("location");
			log("carregando provider em " + name);
			try
			{
				InputStream in = getStream(name);
				MetaDataProvider provider = loader.loadMetadataProvider(in, beans);
				
				if (provider.getParentName()!=null)
				{
					if (initializedProviders.containsKey(provider.getParentName()))
						initializeProvider(provider);
					else
					{
						Collection waitingList = (Collection)waitingByParent.get(provider.getParentName());
						if (waitingList==null)
						{
							waitingList = new ArrayList();
							waitingByParent.put(provider.getParentName(), waitingList);
						}
						log("Provider '"+provider.getName()+"' vai esperar por '"+provider.getParentName()+"'.");
						waitingList.add(provider);
					}
				}
					
				else
					initializeProvider(provider);
				
			}
			catch (Exception e)
			{
				log("Erro ao carregar provider em '" + name + "': " + e.getMessage());
			}
		}
	}
	
	private class EJBModuleCreatedFilter implements NotificationFilter
	{
		public boolean isNotificationEnabled(Notification notification)
		{
			// Passes only SubDeployer start notifications; the EJB deployer's other notification
			// types are dropped before the listener runs.
			return notification.getType().equals("org.jboss.deployment.SubDeployer.start");
		}
	}
	
	private class EJBModuleCreatedListener implements NotificationListener
	{
		/**
		 * The context loader is swapped to this class's loader for the whole handling and restored
		 * in finally, even on failure. Only deployments whose URL file ends in .jar and that
		 * contain META-INF/jape-cfg.xml are processed; any Throwable is rethrown as an
		 * IllegalStateException carrying it as cause.
		 */
		public void handleNotification(Notification notification, Object handBack)
		{
			ClassLoader currentCtxClassLoader = Thread.currentThread().getContextClassLoader();
			try
			{
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				DeploymentInfo info = (DeploymentInfo) notification.getUserData();
				if (info.url.getFile().endsWith(".jar")) // JAR somente
				{
					// The trailing "!/" addresses the archive root, letting JarURLConnection hand
					// back the JarFile.
					URL jarUrl = new URL("jar:" + info.url + "!/");
					JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
					JarFile jfile = conn.getJarFile();
					ZipEntry entry = jfile.getEntry("META-INF/jape-cfg.xml");
					if (entry != null)
					{
						// The deployment's entity beans are collected first and handed to
						// loadProviders for every provider of this descriptor.
						Map beans = buildEJBsMetadata(info);
						SAXBuilder saxBuilder = new SAXBuilder();
						saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document japeCfg = saxBuilder.build(jfile.getInputStream(entry));
						
						// Parameters are applied before providers load, as in the classpath scan.
						initParams(japeCfg.getRootElement());
						
						Element providers = japeCfg.getRootElement().getChild("providers");
						List providersList = providers.getChildren("provider");
						loadProviders(providersList, beans);
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				IllegalStateException error = new IllegalStateException(e.getMessage());
				error.initCause(e);
				throw error;
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(currentCtxClassLoader);
			}
		}
		/**
		 * Keeps only entity beans, keyed by EJB name, copying local interfaces, bean class, local
		 * JNDI name and commit option from the JBoss metadata.
		 */
		private Map buildEJBsMetadata(DeploymentInfo info)
		{
			ApplicationMetaData md = (ApplicationMetaData)info.metaData;
			Map m = new HashMap();
			Iterator ite = md.getEnterpriseBeans();
			while (ite.hasNext())
			{
				BeanMetaData bmd = (BeanMetaData)ite.next();
				if (bmd.isEntity())
				{
					org.jboss.metadata.EntityMetaData emd = (org.jboss.metadata.EntityMetaData)bmd;
					EJBEntityMetadata ejbmd = new EJBEntityMetadata(emd.getEjbName(), emd.getLocal(), emd.getLocalHome(), emd.getEjbClass(), emd.getLocalJndiName(), emd.getContainerConfiguration().getCommitOption());
					m.put(ejbmd.getName(), ejbmd);
				}
			}
			return m;
		}
	}
}
