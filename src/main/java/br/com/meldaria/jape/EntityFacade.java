package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bmp.PersistentLocalHomeEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.LocalServiceLocator;
import br.com.meldaria.jape.util.Reflector;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

import com.meldaria.util.ClasspathUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * Classe que funciona como fachada para os servicos de persistencia do Jape.
 * <p>
 * Esta classe tem como objetivo fornecer uma interface mais comoda
 * para o objetos que querem transacionar com o servico de persistencia
 * do Jape.
 * 
 * Para utilizar esta classe basta o desenvolvedor instancia-la referenciando
 * um Meta Data Provider.
 */
public class EntityFacade implements Serializable {
    /**
     * Created lazily by getSingleton without locking, so two threads calling it first may each
     * build an instance.
     */
    private static transient EntityFacade singleton;
    /**
     * Transient, so it is null after deserialization; getInvocation recreates it on demand.
     */
    private transient Map invocations = new HashMap();
    /**
     * Null means no provider: entity names are then looked up unqualified, and provider-only
     * operations fail.
     */
    private String providerName;

    /**
     * Constroi uma instancia sem definir um Provider especifico.
     */
    public EntityFacade() {
        this((String) null);
    }

    /**
     * Constroi uma instancia associada a um Meta Data Provider especifico.
     * 
     * @param provider nome do Meta Data Provider associado a essa fachada.
     */
    public EntityFacade(String provider) {
        providerName = provider;
        // Every construction calls Jape.initialize, including each getInstance call, which never
        // reuses instances.
        Jape.initialize();
    }

    public static EntityFacade getInstance(String provider) {
        return new EntityFacade(provider);
    }

    public static EntityFacade getSingleton() {
        if (singleton == null) {
            singleton = new EntityFacade();
        }

        return singleton;
    }

    /**
     * Cria um <code>{@link JdbcWrapper}</code> para outro BD dado o nome do DataSource.
     * <p>
     * Obtem um JdbcWrapper válido para o data source especificado.
     * <p>
     * Se o nome não começar com <code>java:/</code>, esse prefixo é adicionado.
     * @param dsName Nome absoluto ou relativo do datasource
     * @return JdbcWrapper a instancia de JdbcWrapper.
     * 
     * @throws Exception  Se ocorrer algum problema na inicialização do JdbcWrapper.
     */
    public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String dsName) throws Exception {
    	try {
    		// "mydb" becomes "java:/mydb"; a name already starting with "java:/" is kept as is.
    		String jndiName = !dsName.startsWith("java:/")?("java:/" + dsName):dsName;
                
            // A null dsName throws NullPointerException inside the try, so it is reported as the
            // wrapped configuration error.
            DataSourceDescriptor dsDescriptor = new DataSourceDescriptor(new DataSourceWrapper(jndiName), jndiName, 0);            
            return new JdbcWrapper(dsDescriptor, 0, 0);
        } catch (Exception e) {
            Exception error = new Exception("Erro ao iniciar fonte de dados de outro BD. Verifique se o DataSource está corretamente configurado: " + dsName);
            error.initCause(e);
            throw error;
		}
    }

    /**
     * Limpa o cache de uma entidade da sessão atual.
     * <p>
     * Cuidado ao utilizar esse método, pois utilizar esse método
     * pode (e deve) afetar a integridade do cache de entidades da implmentação
     * da persistência Jape.
     * @param entityName nome da entidade.
     * @throws Exception
     */
    public void clearSessionCache(String entityName) throws Exception {
        EntityDAO dao = getDao(entityName);
        dao.getEntityContainer().cleanSessionCache();
    }

    /**
     * Cria uma nova instancia de uma entidade no contexto do Provider associado à fachada.
     * 
     * @param entityName String nome da entidade (já deve estar devidamente associada com o provider).
     * @param vo Objeto VO contendo os dados da entidade criada.
     * @return PersistentLocalEntity objeto da entidade criada.
     * 
     * @throws Exception
     */
    public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
        EntityInvocation invocation = getInvocation(entityName);
        Method mi = invocation.getCreateEntityMethod();

        // The home object is fetched on every call, not cached with the reflected method.
        return (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[] { vo });
    }

    /**
     * Obtém uma coleção de entidades através de um Filtro.
     * <p>
     * Esse método usa o finder padrão dynamicFilter para encontrar um conjunto de entidades.
     * @param entityName Nome da entidade a ser persistida.
     * @param filter String filtro de dados.
     * 
     * @return Collection de objetos PersistentLocalEntity.
     * @throws Exception
     */
    public Collection findByDynamicFilter(String entityName, String filter) throws Exception {
        EntityInvocation invocation = getInvocation(entityName);
        Method mi = invocation.getFindByDynamicFilterMethod();

        return (Collection) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[] { filter });
    }

    /**
     * Obtém uma coleção a partir de um objeto FinderWrapper.
     * <p>
     * Esse método usa o finder padrão dynamicFinder para encontrar um conjunto de entidades
     * através das informações contidas em um objeto FinderWrapper.
     * @param entityName String nome da entidade a ser persistida.
     * @param finder FinderWraper o objeto que contém as informações da consulta ao banco de dados.
     * @return Collection coleção de objetos PersistentLocalEntity.
     * @throws Exception
     * @see FinderWrapper
     */
    public Collection findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
        EntityInvocation invocation = getInvocation(entityName);
        Method mi = invocation.getFindByDynamicFinderMethod();

        return (Collection) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[] { finder });
    }

    /**
     * Obtém uma coleção a partir de um objeto FinderWrapper.
     * <p>
     * Esse método usa o finder padrão dynamicFinder para encontrar um conjunto de entidades
     * através das informações contidas em um objeto FinderWrapper. 
     * Neste caso o finder já leva o nome da entidade informado através da propriedade "Entity"; 
     * diferente da versão "com dois argumentos" que o nome da entidade é informado como parâmetro.
     * @param finder FinderWraper o objeto que contém as informações da consulta ao banco.
     * @return Collection coleção de objetos PersistentLocalEntity.
     * @throws Exception
     * 
     * @see FinderWrapper
     */
    public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
        // The entity name comes from the finder, so its Entity property must be set before this
        // call.
        EntityInvocation invocation = getInvocation(finder.getEntity());

        Object home = invocation.getHomeObject();
        Method mi = invocation.getFindByDynamicFinderMethod();

        return (Collection) Reflector.invokeMethod(mi, home, new Object[] { finder });
    }

    /**
     * Obtém uma coleção de VO's a partir de um objeto FinderWrapper.
     * <p>
     * Esse método é equivalente a chamada do método
     * <code>findByDynamicFinderAsVO(finder, null)</code>. Neste caso o FinderWrapper já deve ter a propriedade Entity informando o nome da entidade.
     * @param finder FinderWrapper objeto que especifica o Finder para pesquisa.
     * @return Collection coleção de objetos VO.
     * @throws Exception
     * @see #findByDynamicFinderAsVO(FinderWrapper, Class)
     */
    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        return findByDynamicFinderAsVO(finder, null);
    }

    /**
     * Obtém uma coleção de VO's a partir de um objeto FinderWrapper.
     * <p>
     * Se você especificar a interface Wrapper, os VO's obtidos serão encapsulados por este objeto previamente.
     * Neste caso o FinderWrapper já deve ter a propriedade Entity informando o nome da entidade.
     * @param finder FinderWrapper objeto que especifica o Finder para pesquisa.
     * @param wrapperInterface Class que especifica a interface Wrapper dos VO's gerados.
     * @return Collection coleção de objetos VO.
     * @throws Exception
     * @see #findByDynamicFinderAsVO(FinderWrapper)
     */
    public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class wrapperInterface) throws Exception {
        Collection result = findByDynamicFinder(finder);

        // A forward-only result already yields VOs, so only the wrapper interface is applied and
        // it is returned as is.
        if (result instanceof EntityDAO.ForwardOnlyVOCollection) {
            if (wrapperInterface != null) {
                ((EntityDAO.ForwardOnlyVOCollection) result).setWrapperInterface(wrapperInterface);
            }

            return result;
        }

        // Other collections hold entities and are converted here; wrapperInterface may be null.
        return ValueObjectManager.getSingleton().getValueObjects(result, wrapperInterface);

    }

    /**
     * Obtém uma instância de entidade através da chave primária composta.
     * @param entityName Nome da entidade.
     * @param keyValues valores da PK composta.
     * @return PersistentLocalEntity instancia da entidade.
     * @throws Exception
     * 
     * @see EntityPrimaryKey
     * @see PersistentLocalEntity#getValueObject()
     */
    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object[] keyValues) throws Exception {
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues));
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, EntityPrimaryKey key) throws Exception {
        EntityInvocation invocation = getInvocation(entityName);
        Method mi = invocation.getFindByPkMethod();

        // Either an entity bean from the container home or an EntityContainer result, depending on
        // useEntityBean.
        PersistentLocalEntity persistentEntity = (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[] { key });

        /* Tratamento de instância inválida: verifica se ainda existe e busca novamente */
        if (invocation.useEntityBean && !persistentEntity.isValid()) {
            try {
                persistentEntity.getValueObject();
            } catch (Exception e) {
                // Any failure while reading the stale instance is taken to mean the row no longer
                // exists.
                throw new ObjectNotFoundException("Instância de entidade '" + entityName + "' não encontrada: " + key);
            }

            persistentEntity = (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[] { key });
        }

        return persistentEntity;
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object keyValue) throws Exception {
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(new Object[] { keyValue }));
    }

    /**
     * Obtém um VO a partir da chave primária das instâncias de entidade.
     * @param entityName Nome da entidade
     * @param key EntityPrimaryKey a chave da busca
     * @return EntityVO a instância do objeto ValueObject.
     * @throws Exception
     */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, EntityPrimaryKey key) throws Exception {
        return findEntityByPrimaryKey(entityName, key).getValueObject();
    }

    /**
     * Obtém um VO a partir da chave primária das instâncias de entidade.
     * <p>
     * A chave primária é composta.
     * @param entityName nome da entidade
     * @param keyValues
     * @return
     * @throws Exception
     */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object[] keyValues) throws Exception {
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)).getValueObject();
    }

    /**
     * Obtém um VO a partir da chave primária das instâncias de entidade.
     * <p>
     * A chave primária é simples, ou o próprio objeto <code>{@link EntityPrimaryKey}</code>.
     * @param entityName nome da entidade
     * @param keyValue
     * @return
     * @throws Exception
     */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object keyValue) throws Exception {
        // Accepts a ready EntityPrimaryKey or a single value, which is wrapped as a one-element
        // key.
        EntityPrimaryKey pk = keyValue instanceof EntityPrimaryKey ? (EntityPrimaryKey) keyValue : new EntityPrimaryKey(new Object[] { keyValue });

        return findEntityByPrimaryKey(entityName, pk).getValueObject();
    }

    /**
     * Obtém um VO wrapper a partir da chave primária da instâncias de entidade solicitadas.
     * <p>
     * A chave primária deve ser o próprio objeto <code>{@link EntityPrimaryKey}</code>.
     * @param entityName nome da entidade
     * @param key
     * @param voClass
     * @return
     * @throws Exception
     */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, EntityPrimaryKey key, Class voClass) throws Exception {
        // The VO returned by the entity must be a DynamicVO for wrapInterface, or the cast fails.
        return (EntityVO) ((DynamicVO) findEntityByPrimaryKey(entityName, key).getValueObject()).wrapInterface(voClass);
    }

    /**
     * Obtém um VO wrapper a partir da chave primária da instâncias de entidade solicitadas.
     * <p>
     * A chave primária é composta.
     * @param entityName nome da entidade
     * @param keyValues
     * @param voClass
     * @return
     * @throws Exception
     */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object[] keyValues, Class voClass) throws Exception {
        return (EntityVO) ((DynamicVO) findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)).getValueObject()).wrapInterface(voClass);
    }

    /**
	 * Obtém um VO wrapper a partir da chave primária da instâncias de entidade solicitadas.
	 * <p>
	 * A chave primária é simples.
     * @param entityName nome da entidade
     * @param keyValue
     * @param voClass
     * @return
     * @throws Exception
	 */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object keyValue, Class voClass) throws Exception {
        return (EntityVO) ((DynamicVO) findEntityByPrimaryKey(entityName, new EntityPrimaryKey(new Object[] { keyValue })).getValueObject()).wrapInterface(voClass);
    }

    /**
     * Não deveria ser publica. Obtém uma instancia da classe de acesso a dados de uma entidade.
     * @param entityName
     * @return
     * @throws Exception
     */
    public EntityDAO getDAOInstance(String entityName) throws Exception {
        return getDao(entityName);
    }

    /**
     * Obtém o Descritor de fonte de dados associado ao Metadata Provider associado à fachada.
     * @return
     */
    public DataSourceDescriptor getDSDescriptor() {
        // Any failure, including a missing provider, is rethrown as PersistenceError with the
        // original as cause.
        try {
            if (providerName == null) {
                throw new IllegalStateException("Provider não definido.");
            }

            MetaDataProvider prov = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            DataSourceDescriptor descriptor = new DataSourceDescriptor(new DataSourceWrapper(prov.getDataSourceName()), prov.getDataSourceName());
                return descriptor;
        } catch (Exception e) {
            PersistenceError error = new PersistenceError("Erro ao inicializar datasource para provider " + providerName + ".");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Método nunca deveria ser Publico.
     * @param entityName
     * @return
     * @throws Exception
     */
    public EntityVO getDefaultValueObjectInstance(String entityName) throws Exception {
        return getDao(entityName).getDefaultValueObjectInstance();
    }

    /**
     * Método nunca deveria ser Público
     * @param entityName
     * @param wrapperInterface
     * @return
     * @throws Exception
     */
    public EntityVO getDefaultValueObjectInstance(String entityName, Class wrapperInterface) throws Exception {
        EntityVO vo = getDao(entityName).getDefaultValueObjectInstance();

        // A null wrapperInterface returns the plain VO unwrapped.
        return (wrapperInterface == null ? vo : (EntityVO) ((DynamicVO) vo).wrapInterface(wrapperInterface));
    }

    /**
     * Obtém um JdbcWrapper usando a fonte de dados do Provider associado à fachada.
     * @return
     */
    public JdbcWrapper getJdbcWrapper() {
        return new JdbcWrapper(getDSDescriptor(), 0, 0);
    }

    /**
     * Pode ser usado para JDBC puro
     * Obtém um JdbcWrapper usando a fonte de dados da entidade especificada.
     * @return
     */
    public JdbcWrapper getJdbcWrapper(String entityName) throws Exception {
        return getDao(entityName).buildJdbcWrapper();
    }

    public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) throws Exception {
        return getDao(entityName).getPrimaryKeyFromXMLElement(pkElement);
    }

    public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) throws Exception {
        return getDao(entityName).getPrimaryKeyFromMap(data);
    }

    /**
     * Adiciona uma Entidade Mapeada programaticamente no Jape.
     * @param entity Objeto que contem o mapeamento da entidade criada.
     */
    public void registryEntity(EntityMetaData entity) {
        registryEntity(entity, null);
    }

    /**
     * Adiciona uma Entidade Mapeada programaticamente no Jape,
     * passando uma classe contêiner.
     * @param entity Objeto que contem o mapeamento da entidade criada.
     * @param entityContainer classe para entidade já intanciada.
     */
    public void registryEntity(EntityMetaData entity, EntityContainer entityContainer) {
        try {
            if (providerName == null) {
                throw new PersistenceError("Não existe um MetadataProvider definido para registro de entidade.");
            }

            MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            if (provider==null) {
                throw new PersistenceError("Provider '"+providerName+"' não encontrado.");
            }
            // Order matters: the entity is added to the provider and its listener notified before
            // the DAO is built.
            provider.addEntity(entity);

            if (provider.getListener()!=null) {
                provider.getListener().afterLoadEntity(entity);
            }

            // A DAO already registered under this name is dropped first so the new one replaces
            // it.
            EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entity.getName(), false);
            if (dao!=null) {
                EntityDAOLocator.getSingleton().unregistryDAO(dao);
            }

            dao = new EntityDAO(entity, entityContainer);
            // The DAO is registered before its initialization steps, which run in this fixed
            // order.
            EntityDAOLocator.getSingleton().registryDAO(dao);
            dao.initializeDAO();
            dao.japeInitialized();
            dao.lazyInitialization();
        } catch (Exception e) {
            // Checked exceptions leave this method converted by PersistenceError.throwMe.
            PersistenceError.throwMe(e);
        }
    }

    /**
     * Remove um conjunto de entidades através do finder.
     * <p>
     * Executa a exclusão linha a linha das entidades pesquisadas.
     * @param finder FinderWrapper objeto que especifica o Finder que descreve a query para pesquisa das movimentações.
     * @return int quantidade de movimentações removidas da base de dados.
     * @throws Exception
     */
    public int removeByCriteria(FinderWrapper finder) throws Exception {
    	// The finder is changed temporarily; if the search throws, the original limit is not
    	// restored.
    	int oldMaxRows = finder.getMaxResults();
    	
    	// -1 lifts the row limit so every matching row is removed, not only the first page.
    	finder.setMaxResults(-1); // Impõe a procura da coleção inteira.
        Collection c = findByDynamicFinder(finder);
        finder.setMaxResults(oldMaxRows); // Restabelece a configuração original do FinderWrapper. 

        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
            entity.remove();
        }

        // Size after removal; the count equals the rows found, assuming the collection is not
        // changed by remove.
        return c.size();
    }

    /**
     * Remove uma entidade através de sua chave primária composta.
     * @param entityName String nome da entidade.
     * @param keyValues Object[] array de valores da chave primária composta.
     * @throws Exception
     */
    public void removeEntity(String entityName, Object[] keyValues) throws Exception {
        removeEntity(entityName, new EntityPrimaryKey(keyValues));
    }

    /**
     * Remove uma entidade através de sua chave primária especificada por EntityPrimaryKey.
     * @param entityName String nome da entidade.
     * @param key EntityPrimaryKey chave primária ou de pesquisa.
     * @throws Exception
     * 
     * @see EntityPrimaryKey
     */
    public void removeEntity(String entityName, EntityPrimaryKey key) throws Exception {
        // Throws ObjectNotFoundException through findEntityByPrimaryKey if an entity-bean instance
        // is gone.
        PersistentLocalEntity localEntity=findEntityByPrimaryKey(entityName, key);
        localEntity.remove();
    }

    /**
     * <B>Recria</B> uma entidade já registrada.
     * @param entityName
     * @throws Exception
     */
    public void restartEntity(String entityName) throws Exception {

        // Unlike registryEntity, a null providerName is not checked here first.
        MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
        if (provider==null) {
            throw new PersistenceError("Provider '"+providerName+"' não encontrado.");
        }
        if (provider.getListener() == null) {
        	// Sem listener no provider, nada é recriado
        	return;
        }

        // Unregistry Entity
    	EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entityName, false);

		if (dao == null) {
			throw new IllegalStateException("Não existe objeto de acesso a dados para a entidade: '" + providerName +
							":" + entityName + "'.");
        }

		// Metadata and container are read before unregistering, since the DAO is discarded next.
		EntityMetaData entity = dao.getEntity();
        EntityContainer entityContainer = dao.getEntityContainer();

        EntityDAOLocator.getSingleton().unregistryDAO(dao);
        provider.removeEntity(entityName);

        // Prepare next registry
        EntityMetadataImpl newEntity = new EntityMetadataImpl(entity.getName());

        newEntity.setMainObject(entity.getMainObject());
        newEntity.setUseEntityBean(entity.useEntityBean());
        newEntity.setCommitType(entity.getCommitType());
        newEntity.setRuntime(entity.getRuntimeInfo());
        newEntity.setEventListeners(entity.getEventListeners());
        newEntity.setFinderListenerName(entity.getFinderListenerName());
        newEntity.setDatasourceForData(entity.getDatasourceForData());

        // Entity key and view flag are copied only for views.
        if (entity.isView()) {
        	newEntity.setEntityKey(entity.getEntityKey());
        	newEntity.setView(true);
        }

        // Register entitiy again
        registryEntity(newEntity, entityContainer);
    }

    /**
     * Transfere os dados recuperados na base de dados associando-os ao VO especificado.
     * (Não exposto ao público)
     * @param entityName String nome da entidade.
     * @param vo EntityVO objeto valor de uma entidade.
     * @param data Map informação lida do banco de dados.
     * @throws Exception
     */
    public void transferDataToValueObject(String entityName, EntityVO vo, Map data) throws Exception {
        getDao(entityName).transferDataToValueObject(vo, data);
    }

    /**
     * Remove uma entidade já registrada.
     * @param entityName nome da entidade registrada
     */
    public void unregistryEntity(String entityName) {
        try {
            if (providerName == null) {
                throw new PersistenceError("Não existe um MetadataProvider definido para registro de entidade.");
            }

            MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            if (provider==null) {
                throw new PersistenceError("Provider '"+providerName+"' não encontrado.");
            }

            EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entityName, false);
            if (dao!=null) {
                EntityDAOLocator.getSingleton().unregistryDAO(dao);
            }

            // The provider entry is removed even when no DAO was registered.
            provider.removeEntity(entityName);
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }

    private EntityDAO getDao(String entityName) throws Exception {
        EntityDAO dao = null;

        // With a provider, names are qualified as "provider:entity"; the lookup result may be
        // null.
        if (providerName == null) {
            dao = EntityDAOLocator.getSingleton().findEntityDAOByName(entityName);
        } else {
            dao = EntityDAOLocator.getSingleton().findEntityDAOByName(providerName + ":" + entityName);
        }

        return dao;
    }

    /**
     * Invocations are cached per entity name, so a restarted entity keeps methods resolved from
     * its first registration.
     */
    private EntityInvocation getInvocation(String entityName) throws Exception {
        EntityInvocation invocation = null;

        // The lazy creation of the map sits outside the lock, so concurrent first calls may create
        // two maps.
        if (invocations == null) {
            invocations = new HashMap();
        }

        synchronized (invocations) {
            invocation = (EntityInvocation) invocations.get(entityName);

            if (invocation == null) {
                invocation = new EntityInvocation(entityName);
                invocations.put(entityName, invocation);
            }
        }

        return invocation;
    }

    /**
     * Guarda os métodos de fábrica de uma entidade, resolvidos por reflexão,
     * e obtém o objeto home sobre o qual são invocados.
     */
    private class EntityInvocation {
        private Method createEntityMethod;
        private Method findByDynamicFilterMethod;
        private Method findByDynamicFinderMethod;
        private Method findByPkMethod;
        private String entityName;
        private boolean useEntityBean;

        public EntityInvocation(String entityName) throws Exception {
            this.entityName = entityName;
            // Assumed true until initialize finds the entity is not bean-backed.
            this.useEntityBean = true;
            initialize();
        }

        public Method getCreateEntityMethod() {
            return createEntityMethod;
        }

        public Method getFindByDynamicFilterMethod() {
            return findByDynamicFilterMethod;
        }

        public Method getFindByDynamicFinderMethod() {
            return findByDynamicFinderMethod;
        }

        public Method getFindByPkMethod() {
            return findByPkMethod;
        }

        /**
         * Resolved on each call, through JNDI for entity beans or from the DAO container
         * otherwise.
         */
        public PersistentLocalHomeEntity getHomeObject() throws Exception {
            PersistentLocalHomeEntity result = null;
            EntityDAO dao = getDao(entityName);

            if (dao.getEntity().useEntityBean()) {
                EntityInterface entityInterface = dao.getEntity().getEntityInterface();

                result = (PersistentLocalHomeEntity) LocalServiceLocator.locate(entityInterface.getJndiName());
            } else {
                result = dao.getEntityContainer();
            }

            return result;
        }

        private void initialize() throws Exception {
            Class factoryClass = null;
            EntityDAO dao = getDao(entityName);

            // Bean entities resolve factory methods on their local home class; others use
            // EntityContainer.
            if (dao.getEntity().useEntityBean()) {
                EntityInterface entityInterface = dao.getEntity().getEntityInterface();

                factoryClass = ClasspathUtils.getClassFromContextClassLoader(entityInterface.getLocalHomeName());
            } else {
                useEntityBean = false;
                factoryClass = EntityContainer.class;
            }

            findByPkMethod = factoryClass.getMethod("findByPrimaryKey", new Class[] { EntityPrimaryKey.class });
            createEntityMethod = factoryClass.getMethod("create", new Class[] { EntityVO.class });
            findByDynamicFilterMethod = factoryClass.getMethod("findByDynamicFilter", new Class[] { String.class });
            // Both finder methods are named findByDynamicFilter and are told apart only by
            // parameter type.
            findByDynamicFinderMethod = factoryClass.getMethod("findByDynamicFilter", new Class[] { FinderWrapper.class });
        }
    }

}
