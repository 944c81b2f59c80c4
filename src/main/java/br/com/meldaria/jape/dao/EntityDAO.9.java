package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.KeyGeneratorRuntimeConfig;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalsRemover;
import com.meldaria.util.UIDGenerator;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class EntityDAO {
    private BMPInstanceCache bmpInstanceCache;
    private EntityContainer entityContainer;
    private EntityFinder entityFinder;
    private EntityKeyGenerator entityKeyGenerator;
    private EntityMetaData entity;
    private EventDispatcher eventDispatcher;
    private EventDispatcher dataTransformEventDispatcher;
    private InstanceManager instanceManager;
    private KeyGenerator keyGeneratorInstance;
    private Map entityTables;
    private Map newEntityList;
    private Map relationshipCriterias;
    private Map relationshipManagers;
    private Map voDescriptors;
    private SQLProvider sqlProvider;
    private ScriptEvaluer scriptEvaluer;
    private Set parentEntities;
    private String finderListenerName;
    private String schemaName;
    private ThreadLocal circularReferenceVOCache; 
    private ThreadLocal loadOnFindCache;
    private ThreadLocal removingPKs;
    private Map<String, Object> keygenRuntimeConfig;
    private boolean hasTransientFields;
    private boolean useLoadOnFind;
    private int dataFrameWidth;
    private int databaseType;
    private int databaseVersion;
    private String databaseVendor;
	private DataSourceDescriptor dataSourceDescriptor;
	
    /**
     * Registra um LOCK para a gera&ccedil;&atilde;o de chave da tabela.
     * O LOCK e registrado sobre a String com este formato: keygen.lock.<table>:field1=value1:field2=value2: ... :fieldN=valueN
     * O campo da sequencia nao faz parte da chave do LOCK.
     */
	private void registryKeygenLock(DynamicVO vo) throws Exception {
		EntityPropertyDescriptor sequenceDescriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
		PersistentObjectUID uid = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] descriptors = uid.getFieldDescriptors();
		StringBuffer buf = new StringBuffer();
		// The lock name starts with the main table in upper case, e.g. "keygen.lock.ORDERS" for a
		// single-column key.
		buf.append("keygen.lock.").append(entity.getEntityObject(entity.getMainObject()).getTable().toUpperCase());
		// With a composite key every key column except the sequence is appended, so inserts under
		// different parents lock different names, e.g. keygen.lock.ITEMS:ORDER_ID=10, and only
		// same-parent inserts wait on each other.
		if (descriptors.length > 1) {
			EntityField sequenceField = sequenceDescriptor.getField();
			for (int i=0; i<descriptors.length; i++) {
				EntityField field = descriptors[i].getField();
				if (!field.getName().equals(sequenceField.getName())) {
					buf.append(":");
					buf.append(field.getName());
					// The value is appended as its string form, so a null key value becomes the
					// text "null" and still yields one shared lock name.
					buf.append("=").append( vo.getProperty(field.getName()) );
				} 
			}
		}
		TXLock.getSingleton().lockResource(buf.toString());
	}

	private KeyGenerator getKeyGeneratorInstance() throws PersistenceException {
		// The instance is built once per DAO; the null test is repeated after taking the lock on
		// the metadata key generator because that object may already hold a shared generator
		// instance.
		if (keyGeneratorInstance == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				hnd = ResourceLock.getLockOnObjectReference(entityKeyGenerator, 60000L);
				keyGeneratorInstance = entityKeyGenerator.getGeneratorInstance();
				if (keyGeneratorInstance == null) {
					try {
						String className = entityKeyGenerator.getGeneratorClass();
						// "jape:sequence" is a reserved name that builds the sequence generator
						// from the primary key and the key member column instead of loading a
						// class.
						if (className.equals("jape:sequence")) {
							EntityPropertyDescriptor sequenceDescriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
							keyGeneratorInstance = new SequenceKeyGen(sqlProvider.getPkObjectUID(), sequenceDescriptor);
						} else {
							keyGeneratorInstance = (KeyGenerator)ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
						}	
					} catch (ClassNotFoundException e) {
						throw new PersistenceException("KeyGenerator para '"+entity.getName()+"' não encontrado: "+e.getMessage());
					} catch (ClassCastException e) {
						throw new PersistenceException("Gerador de chaves para '"+entity.getName()+"' não implementa KeyGenerator: "+entityKeyGenerator.getGeneratorClass());
					} catch (Exception e) {
						// Any other instantiation failure is reported without its cause or
						// message.
						throw new PersistenceException("Erro ao instanciar keyGenerator para '"+entity.getName());
					}
				}
				// The runtime config is read only when the instance is first resolved; it drives
				// mustUseKeyGenTXLock and keygenIsUndoable.
				if (keyGeneratorInstance instanceof KeyGeneratorRuntimeConfig) {
					keygenRuntimeConfig = ((KeyGeneratorRuntimeConfig)keyGeneratorInstance).getRuntimeConfig(this);
				}
			} finally {
				ResourceLock.release(hnd);
			}	
		}
		return keyGeneratorInstance;
	}
	
	/**
	 * Verifica se o LOCK deve ser usado durante a gera&ccedil;&atilde;o da chave.
	 * @see KeyGeneratorRuntimeConfig
	 */
	private boolean mustUseKeyGenTXLock() {
		// No config means the transaction lock is used; an absent key also defaults to true.
		if (keygenRuntimeConfig == null) return true;
		Boolean useLock = (Boolean)keygenRuntimeConfig.get("jape.use.keygen.txlock");
		if (useLock == null) {
			useLock = Boolean.TRUE; // sem configuracao, assume true
		}
		return useLock.booleanValue();
	}
	
	/** 
	 * Verifica se a gera&ccedil;&atilde;o da chave pode ser desfeita.
	 * @see KeyGeneratorRuntimeConfig
	 */
	private boolean keygenIsUndoable() {
		// The reverse default: without config, or without the key, key generation counts as not
		// undoable.
		if (keygenRuntimeConfig == null) return false;
		Boolean result = (Boolean)keygenRuntimeConfig.get("jape.keygen.undoable");
		if (result == null) {
			result = Boolean.FALSE;
		}
		return result.booleanValue();
	}
	
	private String getLongTypesRetrieveSql(Collection longTypesDescriptors, String whereFragment) {
		EntityObject mainObject = entity.getEntityObject(entity.getMainObject()); 
		StringBuffer buf = new StringBuffer("SELECT ");
		// The loop has no exit test of its own: it appends a comma between columns and breaks
		// after the last one, so an empty collection makes next() throw rather than produce
		// "SELECT  FROM".
		for (Iterator ite = longTypesDescriptors.iterator();;) {
			EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite.next();
			buf.append(descriptor.getField().getColumn());
			if (ite.hasNext()) {
				buf.append(",");
			} else {
				break;
			}
		}
		buf.append(" FROM ");
		buf.append(mainObject.getTable());
		buf.append(" WHERE ");
		buf.append(whereFragment);
		// Dialect 0 alone gets FOR UPDATE, so on that dialect the selected rows stay locked until
		// the transaction ends.
		if (this.databaseType == 0) {
			buf.append(" FOR UPDATE");
		}
		log(buf.toString());
		return buf.toString();
	}

	/**
	 * Calcula a lista de campos que deverao ser persistidos.
	 * Para colunas sem valor (null), o valor em DataFrame ser&atilde;o setados para o valor default da DBColumn.
	 * <p>Este metodo tambem gerencia a inclusao do JAPE_ID qdo a entidade usa geração de chave externa.
	 * @param dataFrame
	 * @param aceptNulls
	 * @return 
	 */
	private Collection getFieldsToPersist(EntityDataFrame dataFrame, boolean aceptNulls) {
		Object data[] = dataFrame.getData();
		Collection resultFields = new ArrayList();
		Map persistentFieldsByIndex = sqlProvider.getPersistentFieldsByIndex();
		EntityPropertyDescriptor descriptor;
		String mainObjectName = entity.getMainObject();
		for (int i=0, size = persistentFieldsByIndex.size(); i<size; i++) {
			descriptor = (EntityPropertyDescriptor) persistentFieldsByIndex.get(new Integer(i)); 
			DBColumnMetadata metadata = descriptor.getColumnMetadata();
			// Identity columns are filled by the database and are never sent in the insert list.
			if (metadata.isIdentity()) 
				continue;
			// The descriptor map is keyed 0..size-1 and each descriptor must sit at its own data
			// frame slot; a mismatch would write values into the wrong columns, so it fails hard.
			if (descriptor.getDataFrameIndex() != i) {
				throw new PersistenceError("Erro interno JAPE: Índice do dataFrame diverge do índice do descritor de campos: "+descriptor.getField().getName());
			}
			// Fields that belong to joined objects share the data frame but are not columns of the
			// main table.
			if (!descriptor.getField().getParentObject().getName().equals(mainObjectName)) {
				continue; // nao deve ser persistido
			}
			// For an externally generated key the key column itself is left out and JAPE_ID is
			// filled with a new unique id instead, so the row can be found again after the insert.
			if (descriptor.getField().isExternalKeyGen()) {
				EntityPropertyDescriptor japeID_Descriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get("JAPE_ID");
				if (japeID_Descriptor == null) {
					throw new IllegalStateException(new StringBuilder().append("A entidade '").append(entity.getFullName()).append("' usa geração de chave externa mas não possui a coluna ").append("JAPE_ID").append(" na tabela '").append(descriptor.getField().getParentObject().getTable()).append("'.").toString()); 
				}
				resultFields.add(japeID_Descriptor);
				data[japeID_Descriptor.getDataFrameIndex()] = UIDGenerator.getNextID();
				// o campo de chave externa nao e incluido, apenas o JAPE_ID. 
			} else {
				// With aceptNulls every column except JAPE_ID is written, even null ones; JAPE_ID
				// is only written through the external-key branch.
				if (aceptNulls && !"JAPE_ID".equals(descriptor.getField().getName())) {
					resultFields.add(descriptor);
				} else if (data[i] != null) {
					resultFields.add(descriptor);
				} else if (metadata.getDefaultValue() != null) {
					data[i] = metadata.getDefaultValue();
				} else if (!metadata.isNullable()){
					throw new PersistenceError("Propriedade requerida: '" + entity.getName() + "." + descriptor.getField().getName() + "'.");
				}
			}
		}

		return resultFields;
	}
    /**
     * Retorna a referencia um-para-muitos de um BMP, como proxy (lazy) ou ja carregada.
     */
    private Object getOneToManyReferenceVO(RelationshipManager relationshipManager, AbstractBMPEntity bmp) throws Exception {
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
		if (linkData == null) {
			// No link values means nothing to load: an empty list, or null when the reference is
			// forced to one-to-one.
			return reference.isForceOneToOneCardinality() ? null : Collections.EMPTY_LIST;
		}
		if (reference.isLazyLoad()) {
	        // Lazy references return a proxy that loads on first use; otherwise the rows are
	        // loaded now.
	        return new DefaultReferenceProxy(relationshipManager, bmp.getPrimaryKey(), linkData);
		} else {
	        return DefaultReferenceProxy.getOneToManyReferenceVO(relationshipManager, bmp.getPrimaryKey(), false, linkData);
		}
    }   

    private Object getOneToManyReferenceVO(RelationshipManager relationshipManager, DynamicVO vo) throws Exception {
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(vo, true);
		if (linkData == null) {
			return reference.isForceOneToOneCardinality() ? null : Collections.EMPTY_LIST;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, null, linkData);
		} else {
	        return DefaultReferenceProxy.getOneToManyReferenceVO(relationshipManager, null, false, linkData);
		}
    }   

    /**
     * Retorna a referencia um-para-um de um BMP, como proxy (lazy) ou ja carregada.
     */
    private Object getOnetoOneReferenceVO(RelationshipManager relationshipManager, AbstractBMPEntity bmp, boolean usePojoVOs) throws Exception {
		// A missing manager yields null only when inconsistent links are being ignored; otherwise
		// the next line throws NullPointerException.
		if (relationshipManager == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
			return null;
		}
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
		if (linkData == null) {
			return null;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, bmp.getPrimaryKey(), linkData, usePojoVOs);
		} else {
	        return DefaultReferenceProxy.getOnetoOneReferenceVO(relationshipManager, bmp.getPrimaryKey(), false, linkData, usePojoVOs);
		}
    }       

    private Object getOnetoOneReferenceVO(RelationshipManager relationshipManager, DynamicVO vo) throws Exception {
		if (relationshipManager == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
			return null;
		}
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(vo, true);
		if (linkData == null) {
			return null;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, null, linkData);
		} else {
	        return DefaultReferenceProxy.getOnetoOneReferenceVO(relationshipManager, null, false, linkData, vo instanceof DynamicVOPojo);
		}
    }       

	
    private EntityDAO getReferenceTargetDAO(EntityReference reference) throws Exception {
    	// An empty provider name counts as none, so the reference resolves through the entity's
    	// own metadata provider.
    	String providerName = StringUtils.getEmptyAsNull(reference.getProviderName());
    	MetaDataProvider provider = null;
    	if (providerName == null) {
    		provider = entity.getMetaDataProvider();
    		providerName = provider.getName();
    	} else {
    		provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
    	}
    	if (provider == null) {
    		throw new PersistenceError("Não encontrado MetaDataProvider para referencia '"+entity.getName()+"->" + reference.getName()+"': "+providerName);
    	}
    	return EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
    }

    private CriteriaCompiler getRelationshipCriteria(ReferenceFinder referenceFinder) throws Exception {
		// Double-checked lookup: the first read is unlocked for speed, and the read is repeated
		// under the lock so two threads never compile and store two compilers for the same finder
		// name.
		CriteriaCompiler comp = (CriteriaCompiler) relationshipCriterias.get(referenceFinder.getInvokerName()); 
		if (comp == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				hnd = ResourceLock.getLockOnObjectReference(relationshipCriterias, 60000L);
				comp = (CriteriaCompiler) relationshipCriterias.get(referenceFinder.getInvokerName()); 
				if (comp == null) {
					EntityField field;
					EntityObject object;
					EntityPropertyDescriptor fieldDescriptor;
					Map.Entry entry;
					Iterator ite;
					StringBuffer buf = new StringBuffer();
					Map linkFields = referenceFinder.getCriterias();
					Map persistentFieldsByName = sqlProvider.getPersistentFieldsByName();
					// Same shape as the column loop: " AND " goes only between criteria, and an
					// empty criteria map makes next() throw before any SQL is built.
					for (ite = linkFields.entrySet().iterator();;) {
						entry = (Map.Entry) ite.next();
						fieldDescriptor = (EntityPropertyDescriptor) persistentFieldsByName.get(entry.getKey());
						if (fieldDescriptor == null) {
							throw new PersistenceError("ReferenceFinder '"+referenceFinder.getInvokerName()+"' aponta para um campo indefinido na entidade '"+entity.getName()+"': " + entry.getKey());
						}
						field = fieldDescriptor.getField();
						object = field.getParentObject();
						buf.append(object.getName()).append('.').append(field.getName()).append(" = ?");
						if (ite.hasNext()) {
							buf.append(" AND ");
						} else {
							break;
						}
					}
					String extraCriteria = referenceFinder.getExtraCriteria(); 
					if (extraCriteria != null) {
						// The extra criteria and the entity criteria are each wrapped in
						// parentheses so an OR inside them cannot widen the ANDed link conditions;
						// the leading " AND " is only added when something was already written.
						buf.append(buf.length() > 0 ? " AND ":"").append('(').append(extraCriteria).append(')');
					}
					if (entity.getEntityCriteria() != null) {
						buf.append(buf.length() > 0 ? " AND ":"").append('(').append(entity.getEntityCriteria().getExpression()).append(')');
					}
					// The compiled criteria is cached per invoker name for the life of this DAO,
					// so later edits to the finder's criteria are not seen here.
					comp = new CriteriaCompiler(this, buf.toString());
					comp.compile();
					relationshipCriterias.put(referenceFinder.getInvokerName(), comp);
				}
			} finally {
				ResourceLock.release(hnd);
			}
		}
		return comp;
	}
    
	/**
	 * Retorna o nome do schema da entidade: o schema definido na entidade, o MAIN_SCHEMA da JAPE_CONFIG
	 * ou o nome do usuario da conexao.
	 * 
	 * @param md
	 * @return
	 * @throws Exception
	 */
	private String getSchemaName(DatabaseMetaData md) throws Exception {
		// The schema is resolved once and cached: entity schema, then MAIN_SCHEMA from
		// JAPE_CONFIG, then the connection user.
		if (schemaName == null) {
			schemaName = StringUtils.getEmptyAsNull(entity.getDatabaseSchema());
			if (schemaName == null) {
				// JAPE_CONFIG is looked up only under the connection user's schema; if absent, no
				// query is run.
				ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_CONFIG", null);
				boolean configExists = rset.next();
				rset.close();
				if (configExists) {
					Statement stm = md.getConnection().createStatement();
					rset = stm.executeQuery("SELECT MAIN_SCHEMA FROM JAPE_CONFIG");
					// Only the first row is read, and an empty MAIN_SCHEMA is treated as unset.
					if (rset.next()) {
						schemaName = StringUtils.getEmptyAsNull(rset.getString(1));
					}
					rset.close();
					stm.close();
				}
				if (schemaName == null) {
					schemaName = md.getUserName();
				}
			}
		}
		return schemaName;
	}

    
    private EntityDAO getTargetDAO(EntityReference reference) throws Exception {
    	String providerName = StringUtils.getEmptyAsNull(reference.getProviderName());
    	if (providerName == null) {
    		providerName = entity.getMetaDataProvider().getName();
    	}   		
    	return EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
    }

	private ValueObjectDescriptor getValueObjectDescriptor(String voName) throws Exception {
		// Same double-checked pattern as the criteria cache, but guarded by synchronized on the
		// map itself; all writes to voDescriptors must hold that monitor.
		ValueObjectDescriptor voDescriptor = (ValueObjectDescriptor)  voDescriptors.get(voName);
		if (voDescriptor == null) {
			synchronized(voDescriptors) {
				voDescriptor = (ValueObjectDescriptor) voDescriptors.get(voName);
				if (voDescriptor == null) {
					voDescriptor = new ValueObjectDescriptor(voName, entity, sqlProvider.getAllFieldsByName());
					voDescriptors.put(voName, voDescriptor);
				}
			}
		}
		return voDescriptor;
	}

	/**
	 * Verifica se alguma das tabelas deste DAO sofreu update na TX atual.
	 * @return
	 * @throws Exception
	 */
	private boolean hasAnyTableUpdatedOnTX() throws Exception {
		// Outside a transaction this always answers false.
		if (TXManagerUtil.hasActiveTX()) {
			for (Iterator ite = entityTables.keySet().iterator(); ite.hasNext();) {
				String tableName = (String) ite.next();
				if (TXUpdateRegistry.isTableUpdatedOnCurrentTX(tableName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inicializa o estado da instancia.
	 */
	private void initInstance() {
		try {
			// Commit types 0 and 3 force load-on-find regardless of the runtime setting.
			if (entity.getCommitType() == 0 || entity.getCommitType() == 3) {
				useLoadOnFind = true;
			} else {
				useLoadOnFind = entity.getRuntimeInfo().isLoadOnFind();
			}
			// Database info must be known before the SQL provider is built, since SQL generation
			// depends on the dialect.
			initDatabaseInfo();
			eventDispatcher = new EventDispatcher(this); 
			if (entity.getDataTransformerName() != null) {
				dataTransformEventDispatcher = new EventDispatcher(this, entity.getDataTransformerName()); 
			}
			this.sqlProvider = new SQLProvider(this.entity, this);
			this.entityFinder = new EntityFinder(this.entity);
			this.bmpInstanceCache = new BMPInstanceCache();
			// Each thread gets its own map, so these caches need no locking between threads.
			this.loadOnFindCache = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			this.circularReferenceVOCache = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			this.removingPKs = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			// Needs the SQL provider already built, as the key generator and data frame width are
			// read from it.
			this.entityKeyGenerator = this.entity.getEntityKey().getKeyGenerator();
			this.dataFrameWidth = this.sqlProvider.getDataFrameSize();
			voDescriptors = new HashMap();
			relationshipCriterias = new HashMap();
			newEntityList = new HashMap();
			instanceManager = new InstanceManager();
			parentEntities = new HashSet();
			hasTransientFields = !sqlProvider.getTransientFieldsByName().isEmpty();
			relationshipManagers = new HashMap();
			scriptEvaluer = new ScriptEvaluer();
        	if (!entity.useEntityBean()) {
        		// An existing container is kept and pointed at this DAO, so reinitialising does
        		// not replace it.
        		if (entityContainer == null) {
        			entityContainer = new EntityContainer(this);
        		} else {
        			entityContainer.resetDAO(this);
        		}
        	}
			finderListenerName = this.entity.getFinderListenerName();
			if (finderListenerName == null) {
				MetaDataProvider mdp = entity.getMetaDataProvider();
				finderListenerName = mdp.getFinderListenerName();
				// Finder listener falls back from entity to its provider, then to the parent
				// provider one level up.
				if (finderListenerName == null && mdp.getParentName() != null) {
					finderListenerName = MetaDataProviderFactory.getInstance().getMetaDataProvider(mdp.getParentName()).getFinderListenerName();
				}
			}
		} catch (Exception e) {
			PersistenceError.throwMe(e);
		}
	}

	/**
	 * Obtem o dialeto, a versao e o fabricante do banco de dados.
	 */
	private void initDatabaseInfo() {
		try {
			 dataSourceDescriptor = getDSDescriptor();

			databaseType = dataSourceDescriptor.getDialect();
			databaseVersion = dataSourceDescriptor.getDatabaseVersion();

			// Vendor comes from the data descriptor, which can differ from the one giving dialect
			// and version.
			DataSourceDescriptor dsd = getDSDescriptorForData();
			databaseVendor = dsd.getDatabaseVendor();
		
		}
		catch (Exception e) {
			e.printStackTrace();
			IllegalStateException error = new IllegalStateException("Erro ao definir tipo de banco de dados.");
			error.initCause(e);
			throw error;
		}

	}
}
