package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityDataFrame;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.ReferenceFinder;
import br.com.meldaria.jape.dao.TXObserver;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.UIDGenerator;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Esta classe é a base para as entidades persistidas pelo JAPE.
 *
 */ 
@SuppressWarnings("rawtypes")
public abstract class AbstractBMPEntity implements PersistentEntity
{
	/**
	 * Set by the container through setEntityContext and nulled in unsetEntityContext; every method
	 * that reads the primary key needs it to be non-null.
	 */
	private EntityContext entityContext;
	
    /**
     * Transient, so it is not serialized with the entity; unsetEntityContext also nulls it, after
     * which getDAO returns null.
     */
    private transient EntityDAO delegateDAO;
    
    private EntityDataFrame dataFrame;
    
    /**
     * Keyed by extratable name, and a null name is a valid key; it is filled by
     * putValueObjectOnCache and read by getValueObjectFromCache.
     */
    private Map valueObjects;

    /**
     * A fresh UID per instance, set in setup; equals and hashCode depend on it alone, not on the
     * primary key.
     */
    private String instanceId;

    private boolean valid;
    
    /**
     * Compared against the DAO's last cache invalidation time in isValid, so a load older than
     * that invalidation makes the instance invalid.
     */
    private long lastLoadTime;
    
    private boolean pkHasChanged;
    
    
    private boolean objectWasRemoved;
    
    /**
     * construtor
     * @param dao entity dao
     */
    public AbstractBMPEntity(EntityDAO dao)
    {
        super();
        try
        {
        	this.delegateDAO = dao;
            this.setup();
        }
        catch (Exception e)
        {
			// A null message would otherwise be concatenated as the text "null".
			String msg = e.getMessage();
			if(msg==null){
				msg="";
			}
        	PersistenceError error = new PersistenceError("Erro ao instanciar entidade: "+msg);
        	// The original exception is kept as the cause, because the message alone may be empty.
        	error.initCause(e);
        	throw error;
        }
    }

    /**
     * construtor
     */
    public AbstractBMPEntity() {
		super();
		try {
			// The DAO is looked up by the concrete subclass name, so each subclass must be
			// registered with the locator under its fully qualified class name.
			this.delegateDAO = EntityDAOLocator.getSingleton().findEntityDAOByClass(this.getClass().getName());
			this.setup();
		} catch (Exception e) {
			String msg = e.getMessage();
			if(msg==null){
				msg="";
			}
			PersistenceError error = new PersistenceError("Erro ao instanciar entidade: "+msg);
			error.initCause(e);
			throw error;
		}
	}

	/**
     * cria uma entidade na base de dados utilizando um EntityVO
     * @param vo
     * @return
     * @throws CreateException
     */
    public EntityPrimaryKey createEntity(EntityVO vo) throws CreateException
    {
        try
        {
            return this.getDAO().insertEntity(this, vo);
        }
        catch (Exception e)
        {
			// Unlike the constructors, a null message is replaced by a generic text instead of an
			// empty string.
			String msg = e.getMessage();
			if(msg==null){
				msg="Erro ao criar entidade.";
			}
        	CreateException error = new CreateException(msg);
        	error.initCause(e);
        	throw error;
        }
    }

    public void ejbActivate() throws EJBException
    {
    	this.setValid(true);
    	// Activation registers the instance with the transaction observer before any business call
    	// runs.
    	TXObserver.getSingleton().addEntityInstance(this);
        // The primary key is read here, so the entity context must already be set before
        // activation.
        this.getDAO().log("activating instance: "+this.instanceId+", "+this.entityContext.getPrimaryKey());
    }

    /**
     * @see javax.ejb.EntityBean#ejbLoad()
     */
    public synchronized void ejbLoad() throws EJBException
    {
        try
        {
            this.getDAO().loadObject(this);
            this.getDAO().log(this.getDAO().getEntity().getName()+" "+this.instanceId+" loaded: "+this.entityContext.getPrimaryKey());
        }
        catch (Exception e)
        {
        	NoSuchEntityException error = new NoSuchEntityException("Erro ao carregar entidade: "+e.getMessage());
        	error.initCause(e);
        	throw error;
        }
    }

    public synchronized void ejbPassivate() throws EJBException
    {
        // The key is captured first because the relationship container is removed by key after the
        // data frame is cleared.
        EntityPrimaryKey key = (EntityPrimaryKey) this.entityContext.getPrimaryKey();
        this.getDAO().removeBMPFromCache(this);
        this.dataFrame.clear();
        this.getDAO().removeRelationshipContainer(key);
        this.invalidateVOCache();
        // Validity is set to true even on passivation; whether the data is current is still
        // decided by lastLoadTime in isValid.
        this.setValid(true);
        this.getDAO().log(this.getDAO().getEntity().getName()+" "+this.instanceId+" was passivated: "+key);
    }

    /**
     * EJBean method
     */
    public synchronized void ejbRemove() throws RemoveException, EJBException
    {
        try
        {
            this.getDAO().deleteEntity(this);
            this.setValid(true);
        }
        catch (Exception e)
        {
        	RemoveException error = new RemoveException("Erro ao remover entidade: "+e.getMessage());
        	error.initCause(e);
        	throw error;
        }
    }

    public synchronized void ejbStore() throws EJBException
    {
    	try
        {
    		this.getDAO().updateEntity(this);
            this.getDAO().log(this.getDAO().getEntity().getName()+" "+this.instanceId+" was stored: "+this.entityContext.getPrimaryKey());
        }
        catch (Exception e)
        {
        	NoSuchEntityException error = new NoSuchEntityException("Erro ao atualizar entidade: "+e.getMessage());
        	error.initCause(e);
        	throw error;
        }
    }

    
    
    @Override
	public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof AbstractBMPEntity)
        {
        	// This compares UIDs, so two instances with the same primary key are never equal.
        	result = ((AbstractBMPEntity)obj).instanceId.equals(this.instanceId);
        }
        return result;
    }

    /**
     * encontra entidades de forma relacionada
     * @param finder utilitario de finder
     * @return coleção de primary keys
     * @throws FinderException
     */
    public Collection findByReference(ReferenceFinder finder) throws FinderException
    {
    	try {
    		return this.getDAO().findByReferenceFinder(finder);
		} catch (Exception e) {
			ObjectNotFoundException error = new ObjectNotFoundException("Erro ao relacionar entidades: "+e.getMessage());
			error.initCause(e);
			throw error;
		}
    }

    /**
     * encontra entidades que atendam ao filtro dinâmico fornecido
     * @param dynamicFilter
     * @return coleção de primary keys
     * @throws FinderException
     */
    public Collection findEntities(String dynamicFilter) throws FinderException 
    {
    	try {
    		// Only the filter is passed; the remaining arguments are null, 0 and null.
    		return this.getDAO().findEntities(dynamicFilter, null, 0, null);
		} catch (Exception e) {
			ObjectNotFoundException error = new ObjectNotFoundException("Erro ao buscar entidades: "+e.getMessage());
			error.initCause(e);
			throw error;
		}
    }

    /**
     * encontra entidades que atendam ao finder utility
     * @param finder
     * @return coleção de primary keys
     * @throws FinderException
     */
    public Collection findEntities(FinderWrapper finder) throws FinderException 
    {
    	try {
    		return this.getDAO().findEntities(finder);
		} catch (Exception e) {
			ObjectNotFoundException error = new ObjectNotFoundException("Erro ao buscar entidades: "+e.getMessage());
			error.initCause(e);
			throw error;
		}
    }

    /**
     * encontra uma entidade com a primary key fornecida
     * @param key
     * @return
     * @throws FinderException
     */
    public EntityPrimaryKey findEntity(EntityPrimaryKey key) throws FinderException
    {
        try
        {
            // The result of the lookup is discarded; the method returns the caller's key once the
            // lookup succeeds.
            this.getDAO().findEntity(key);
        }
        catch (InstanceNotFoundException e)
        {
        	// A missing instance is reported as ObjectNotFoundException so the container treats it
        	// as a finder miss; any other failure becomes a PersistenceError.
        	ObjectNotFoundException error = new ObjectNotFoundException(e.getMessage());
        	error.initCause(e);
        	throw error;
        }
        catch (Exception e)
        {
            PersistenceError.throwMe(e);
        }
        return key;
    }

    /**
     * retorna o delegador de lógica
     * @return
     */
    public EntityDAO getDAO()
    {
        return this.delegateDAO;
    }

    /**
     * retorna um context que serve de suporte de dados para exposição de campos e tabelas referenciadas
     * @return entity data frame
     */
    public synchronized EntityDataFrame getDataFrame()
    {
        return this.dataFrame;
    }
    
    /**
     * retorna o identificador UID desta instancia
     * @return uid
     */
    public String getInstanceId()
    {
        return this.instanceId;
    }

    /**
     * retorna o momento do último carregamento executado sobre esta entidade
     * @return instante do último carregamento, em millisegundos
     */
    public long getLastLoadTime()
    {
    	return this.lastLoadTime;
    }

    
    
    /**
     * retorna a PK desta entidade
     */
    public synchronized EntityPrimaryKey getPrimaryKey()
    {
    	return (EntityPrimaryKey)this.entityContext.getPrimaryKey();
    }

    /**
     * retorna um VO desta entidade
     * @return entityvo
     * @throws PersistenceException
     */
    @Override
	public synchronized EntityVO getValueObject() throws PersistenceException
    {
        // With no extratable name, the attribute policy defaults to 3; the overload with one
        // argument passes the same default.
        return this.getDAO().getValueObject(null, this, 3);
    }
    
    /**
     * Preenche um value object ja criado
     * @param vo a instancia de vo a ser preenchida
     * @throws PersistenceException caso ocorra um erro ao preencher
     */
    public synchronized void fillValueObject(EntityVO vo) throws PersistenceException {
    	// The instance is marked invalid before the VO is filled, so the next business call
    	// reloads it.
    	this.setValid(false);
    	delegateDAO.getValueObject(null, this, 3, true, vo);
    	
    	@SuppressWarnings("unchecked")
		Collection<WeakReference<DynamicVO>> otherVOs = JapeSession.getCurrentSession().getVOsLoadedOnThisSession(delegateDAO.getEntity().getFullName(), ((DynamicVO) vo).getPrimaryKey());
    	Iterator<WeakReference<DynamicVO>> ite = otherVOs.iterator();
    	while(ite.hasNext()) {
    		WeakReference<DynamicVO> wr = ite.next();
    		DynamicVO otherVO = wr.get();
    		// Null entries are referents already garbage-collected. The filled VO itself is
    		// skipped, and so are VOs whose persistent fields were modified, so pending edits are
    		// not overwritten. This cast assumes the flag property is never null.
    		if(otherVO != null && otherVO != vo && !(Boolean) otherVO.getProperty("_$persistent_fields_modified_flag_"))
    			((DynamicVO) vo).copyPersistentPropertiesTo(otherVO);
    	}
    }
    
    /**
     * retorna um VO desta entidade
     * @param extratableName 
     * @return entityvo
     * @throws PersistenceException
     */
    @Override
	public synchronized EntityVO getValueObject(String extratableName) throws PersistenceException
    {
        return this.getDAO().getValueObject(extratableName, this, 3);
    }

    /**
     * retorna um VO desta entidade
     * @param extratableName 
     * @return entityvo
     * @throws PersistenceException
     */
    @Override
	public synchronized EntityVO getValueObject(String extratableName, int attributePolicy) throws PersistenceException
    {
        return this.getDAO().getValueObject(extratableName, this, attributePolicy);
    }

    /**
     * recupera um VO em cache
     * @param pairValue
     * @return
     */
    public synchronized EntityVO getValueObjectFromCache(String pairValue)
    {
        return (EntityVO) this.valueObjects.get(pairValue);
    }

    @Override
	public int hashCode()
    {
        // Consistent with equals, since both use only instanceId.
        return this.instanceId.hashCode(); 
    }

    /**
     * invalida a cache de VO's
     *
     */
    public synchronized void invalidateVOCache()
    {
        this.valueObjects.clear();
    }

    /**
     * verifica se esta instância é válida ou não.
     * instancias invalidas serão recarregadas assim que receberem uma chamada de negócio.
     * @return se é válido
     */
    @Override
	public boolean isValid()
    {
        // Both conditions must hold: the flag is set and the last load is strictly newer than the
        // DAO's last cache invalidation. Equal timestamps count as stale.
        return (this.valid && (this.lastLoadTime>this.getDAO().getLastCacheInvalidateTime()));
    }

    /**
     * não faz nada nesta implementação
     *
     */
    @Override
	public synchronized void makeActive()
    {
    	// do nothing
    }

    /**
     * posterga atividades pós-insert
     * @param vo
     * @throws CreateException
     */
    public void postCreateEntity(EntityVO vo) throws CreateException
    {
        try
        {
            this.getDAO().runPostCreation(this, vo);
        }
        catch (Exception e)
        {
        	CreateException error = new CreateException();
        	error.initCause(e);
        	throw error;
        }
    }

    /**
     * deposita em memória o value object fornecido.
     * @param vo
     * @param extratableName
     */
    public synchronized void putValueObjectOnCache(EntityVO vo, String extratableName)
    {
        // A later put with the same extratable name replaces the earlier VO.
        this.valueObjects.put(extratableName, vo);
    }

    /**
     * indica que esta entidade está atualizada com relação ao banco de dados
     *
     */
    public synchronized void setClean()
    {
        // The data frame is cleaned first, then the subclass's own state through makeClean.
        this.dataFrame.makeClean();
        this.makeClean();
    }

    /**
     * indica que esta entidade está desatualizada com relação ao banco de dados
     *
     */
    public synchronized void setDirty()
    {
        this.makeDirty();
    }

    public synchronized void setEntityContext(EntityContext context) throws EJBException
    {
        this.entityContext = context;
    }

    /**
     * coloca o último momento de sincronização no banco de dados para esta instancia
     * @param lastSyncTime millisegundos
     */
    public void setLastLoadTime(long lastSyncTime)
    {
    	this.lastLoadTime = lastSyncTime;
    }

    /**
     * define se esta instância é válida
     * @param bol validade
     */
    public void setValid(boolean bol)
    {
    	this.valid = bol;
    }

    /**
     * peenche este bmp com dados recebidos de um VO.
     * @param vo entity vo
     * @throws PersistenceException
     */
    @Override
	public synchronized void setValueObject(EntityVO vo) throws PersistenceException
    {
        try
        {
            this.getDAO().setValueObject(vo, this);
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * normalmente o value object não é atualizado no bmp sozinho. é necessário invocar o update para efetivar.
     * entretando, usando este método, o update é automaticamente solicitado.
     * @param vo value object
     * @throws PersistenceException
     */
    public synchronized void setValueObjectWithUpdate(EntityVO vo) throws PersistenceException
    {
    	try
        {
            this.getDAO().setValueObject(vo, this);
            // Calls ejbStore directly, so storage failures arrive as NoSuchEntityException and are
            // then rethrown through PersistenceException.throwMe.
            this.ejbStore();
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
    }

    @Override
	public String toString()
    {
        return this.getClass().getName()+": "+this.instanceId;
    }

    public synchronized void unsetEntityContext() throws EJBException
    {
        // After this the instance cannot be used: dataFrame, DAO and VO map are null, and most
        // methods would throw NullPointerException.
        this.entityContext = null;
        this.dataFrame.clear();
        this.dataFrame = null;
        this.delegateDAO = null;
        // The cache is cleared while the map still exists; the map is nulled on the next line.
        this.invalidateVOCache();
        this.valueObjects = null;
    }

    /**
     * abstract method
     *
     */
    protected abstract void makeClean();
    
    /**
     * abstract method
     *
     */
    protected abstract void makeDirty();
    

    /**
     * @see java.lang.Object#clone()
     */
    @Override
	protected Object clone() throws CloneNotSupportedException
    {
        // Shallow copy, so the clone shares the DAO, data frame, VO map and instanceId, and
        // therefore equals the original.
        return super.clone();
    }

    /**
     * constructor facility
     *
     */
    private void setup()
    {
        // Called from both constructors after delegateDAO is assigned; a null DAO fails here and
        // is wrapped as a PersistenceError.
        this.valueObjects = new HashMap();
        this.dataFrame = this.delegateDAO.getDataFrameInstance();
        this.valid = true;
        // Each new instance gets a new UID, so identity does not carry over between instances.
        this.instanceId = UIDGenerator.getNextID();
        this.delegateDAO.log("id created: "+this.instanceId);
    }

	public boolean isPkHasChanged() {
    	return pkHasChanged;
    }

	public void setPkHasChanged(boolean pkHasChanged) {
    	this.pkHasChanged = pkHasChanged;
    }

	public boolean isObjectWasRemoved() {
    	return objectWasRemoved;
    }

	public void setObjectWasRemoved(boolean objectWasRemoved) {
    	this.objectWasRemoved = objectWasRemoved;
    }
	
}
