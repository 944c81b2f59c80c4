package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import br.com.meldaria.jape.vo.ValueObjectManager;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public final class EntityDAO {

    private static ValueObjectManager valueObjectManagerInst = ValueObjectManager.getSingleton();
    private static SimpleDateFormat  DDMMYYYY              = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat  DDMMYYYY_HHMMSS        = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private Map                   entityTables;
    private Map                   relationshipManagers;
    private EntityMetaData        entity;
    private EventDispatcher       eventDispatcher;
    private SQLProvider           sqlProvider;
    private ScriptEvaluer         scriptEvaluer;
    private ThreadLocal           circularReferenceVOCache;
    private boolean               hasCircularReference;
    private long                  lastCacheInvalidateTime;
    private long                  lastEntityUpdate;
    
    
    /**
     * Reads the per-thread cache of VOs that are still being loaded, indexed by VO name and then
     * by primary key. A null name means "main". The thread's map is assumed to be present already.
     */
    public DynamicVO getFromCircularReferenceCache(String voName, EntityPrimaryKey key) throws Exception {
		DynamicVO vo = null;
		if (voName == null)
			voName = "main";
		Map m = (Map)circularReferenceVOCache.get();
		Map byVOName = (Map)m.get(voName);
		if (byVOName != null) 
			vo = (DynamicVO) byVOName.get(key);
		return vo;
	}
    
	public EntityPropertyDescriptor getEntityPropertyDescriptorByPath(String path) throws Exception {
		// The path is resolved one segment at a time through references. For "a.b.c", when "a" is
		// a reference, the rest "b.c" is resolved on the target DAO. When "a" is not a reference,
		// the whole path is looked up as a flattened field name, "a_b_c".
		int pathSeparatorIndex = path.indexOf(".");
		if (pathSeparatorIndex > -1) {
			String curPath = path.substring(0, pathSeparatorIndex);
			String nextPath = path.substring(pathSeparatorIndex + 1);
			EntityReference ref = entity.getEntityReference(curPath);
			if (ref != null) {
				EntityDAO targetDao = getRelationshipManager(ref.getName()).getTargetEntityDAO();
				return targetDao.getEntityPropertyDescriptorByPath(nextPath);
			} else {
				return (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(path.replace('.', '_'));
			}
		} else {
			return (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(path);
		}
	}

	public int getEntityRelationType(String path) throws PersistenceException {
		try {
			int dotIndex = path.indexOf('.');
			if (dotIndex == -1) {
				RelationshipManager relationshipManager = this.getRelationshipManager(path);
				if (relationshipManager == null)
					throw new PersistenceException("Não existe referência '" + path + "' em " + entity.getName());
				else
					return relationshipManager.getReference().getRelationType();
			} else {
				String localReferenceName = path.substring(0, dotIndex);
				RelationshipManager relationshipManager = this.getRelationshipManager(localReferenceName);
				if (relationshipManager == null)
					throw new PersistenceException("Não existe referência '" + path + "' em " + entity.getName());
				else
					return relationshipManager.getTargetEntityDAO().getEntityRelationType(path.substring(dotIndex + 1));
			}
		} catch (Exception e) {
			// throwMe rethrows the exception, so the return 0 below only satisfies the compiler.
			PersistenceException.throwMe(e);
		}
		return 0;
	}
	
	public Map getEntityTables() {
		return entityTables;
	}	
    
    public String getFieldAsString(Object value, String fieldName) throws Exception {
        if (value == null) {
            return "";
        }
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor)sqlProvider.getAllFieldsByName().get(fieldName);
        if (epd == null)
            throw new PersistenceException("Campo não existe: " + entity.getName() + "->" + fieldName);
        return getFieldAsString(value, epd);
    }
	
	public String getFieldAsString(Object value, 
			EntityPropertyDescriptor entityPropertyDescriptor) throws Exception {
		return getFieldAsString(value, entityPropertyDescriptor.getField()
				.getType(), entityPropertyDescriptor.getField().getUserType());
	}

	/**
	 * Type 0 is a date, formatted as dd/MM/yyyy, or with time when userType is "H". Type 2 is
	 * BigDecimal, type 4 is char[], and any other type is cast to String. The shared
	 * SimpleDateFormat instances are static.
	 */
	public static String getFieldAsString(Object value, int fieldType, String userType) throws Exception {
		if (value == null)
			return "";
		String ret = null;
		switch (fieldType) {
		case 0:
			if ("H".equals(userType))
				ret = DDMMYYYY_HHMMSS.format(value);
			else
				ret = DDMMYYYY.format(value);
			break;
		case 2:
			ret = ((BigDecimal) value).toString();
			break;
		case 4:
			ret = new String((char[]) value);
			break;
		default:
			ret = (String) value;
			break;
		}
		return ret;
	}

	public Object getFieldTypedValue(Object value, String fieldName) throws Exception {
		if (value == null)
			return null;
		if (value instanceof String) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(fieldName);
			if (epd == null)
				throw new PersistenceException("Campo não existe: " + entity.getName() + "->" + fieldName);
			// string fields are returned as given
			if (epd.getField().getType() == 1)
				return value;
			String valueAsString = StringUtils.getEmptyAsNull((String) value);
			if (valueAsString == null)
				return null;
			try {
				switch (epd.getField().getType()) {
				case 0:
					if ("${cur.date}".equals(valueAsString))
						value = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
					else if ("${cur.datetime}".equals(valueAsString))
						value = new Timestamp(System.currentTimeMillis());
					else
						value = TimeUtils.buildTimestamp(valueAsString);
					break;
				case 2:
					value = new BigDecimal(valueAsString);
					break;
				case 3:
					value = valueAsString.getBytes("ISO-8859-1");
					break;
				case 4:
					value = valueAsString.toCharArray();
					break;
				default:
					throw new PersistenceError("Tipo não suportado para 'getFieldTypedValue': "
							+ epd.getField().getType());
				}
			} catch (Exception e) {
				throw new PersistenceException("Erro de conversão de valor para o campo '"
						+ epd.getField().getName() + "': " + valueAsString);
			}
		}
		return value;
	}

    public long getLastCacheInvalidateTime() {
        return lastCacheInvalidateTime;
    }

    public long getLastEntityUpdate() {
        return lastEntityUpdate;
    }
    
	
	/**
	 * The key values follow the order of the PK descriptors, and every element must be present and
	 * not null, otherwise an error is thrown.
	 */
	public EntityPrimaryKey getPrimaryKeyFromMap(Map data) {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String propName = fields[i].getField().getName();
			Object pkElementValue = data.get(propName);
			if (pkElementValue == null)
				throw new PersistenceError(
						"Elemento de pk nulo ou inexistente em Map de dados :"
						+ entity.getName() + "->" + propName);
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}

	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Object pkElementValue = vo.getProperty(fields[i].getField().getName());
			if (pkElementValue == null)
				throw new PKNullElementError(
						"Elemento de pk nulo ao montar EntityPrimaryKey de um ValueObject :"
						+ entity.getName());
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}

	public EntityPrimaryKey getPrimaryKeyFromXMLElement(Element elem)
			throws Exception {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getField().getName();
			Element pkElem = elem.getChild(fieldName);
			if (pkElem == null) {
				throw new IllegalArgumentException(entity.getName()
						+ ": XML não possui elemento de PK '" + fieldName + "'.");
			}
			// The XML text goes through getFieldTypedValue, so an empty element becomes null and
			// is then rejected as a null PK element.
			Object pkElementValue = getFieldTypedValue(pkElem.getText(), fieldName);
			if (pkElementValue == null)
				throw new PKNullElementError(
						"Elemento de pk nulo ao montar EntityPrimaryKey a partir de um elemento XML :"
						+ entity.getName());
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}
	
	public RelationshipContainer getRelationshipContainer(EntityPrimaryKey key) {
		RelationshipContainer container = null;
		return container;
	}

	public RelationshipManager getRelationshipManager(String referenceName) throws Exception {

		// The reference name must not also be a field name, because field lookups by path would
		// otherwise be ambiguous; this is checked before the cache, so a clash fails even when a
		// manager is already cached.
		RelationshipManager result = (RelationshipManager) relationshipManagers
				.get(referenceName);
		if (sqlProvider.getAllFieldsByName().containsKey(referenceName)) {
			StringBuffer buf = new StringBuffer();
			buf.append("Há um erro de configuração no mecanismo de persistência. ");
			buf
					.append("Não é possível carregar o relacionamento '")
					.append(entity.getName()).append("->")
					.append(referenceName);
			buf
					.append("' pois existe um campo com o mesmo nome da instancia de destino.");
			throw new PersistenceError(buf.toString());
		}
		if (result == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				// look up again under the lock, another thread may have built it meanwhile
				hnd = ResourceLock.getLockOnObjectReference(
						relationshipManagers, 60000L);
				result = (RelationshipManager) relationshipManagers
						.get(referenceName);
				if (result == null) {
					EntityReference reference = entity
							.getEntityReference(referenceName);
					if (reference == null)
						throw new PersistenceError("Referência '"
								+ entity.getName() + "->" + referenceName
								+ "' não existe.");
					result = buildRelationshipManager(reference);
					if (result == null
							&& !RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES)
						throw new PersistenceError("Referência '"
								+ entity.getName() + "->" + referenceName
								+ "' não pôde ser resolvida.");
					// When the build yields null and inconsistent links are being ignored, null is
					// stored, so later calls still find an entry and return null without
					// rebuilding.
					relationshipManagers.put(reference.getName(), result);
				}
			} finally {
				ResourceLock.release(hnd);
			}
		}

		return result;
	}

	public SQLProvider getSQLProvider() {
		return sqlProvider;
	}

	public EntityVO getValueObject(String voName, AbstractBMPEntity bmp,
			int loadReferencesPolicy) throws PersistenceException {
		return getValueObject(voName, bmp, loadReferencesPolicy, true, null);
	}

	/**
	 * Copies the BMP data frame into a value object, either voToFill, a cached instance or a new
	 * proxy, and then resolves references according to loadReferencesPolicy. A managed instance is
	 * registered with the transaction observer and synced with the database first.
	 */
	public EntityVO getValueObject(String voName, AbstractBMPEntity bmp,
			int loadReferencesPolicy, boolean managedInstance, EntityVO voToFill)
			throws PersistenceException {
		EntityVO voInstance = null;
		EntityDataFrame dataFrame = bmp.getDataFrame();
		boolean voNotFoundAtCache = true;
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();
		try {
			boolean usePojoVO = false;
			if (managedInstance) {
				TXObserver.getSingleton().addEntityInstance(bmp);
				syncWithDatabase(bmp);
			}
			// Null or empty names fall back to "main", which is also the key used by the
			// circular-reference cache.
			if (usePojoVO || voName == null || voName.length() == 0)
				voName = "main";
			ValueObjectDescriptor voDescriptor = getValueObjectDescriptor(voName);
			if (voToFill == null) {
				if (usePojoVO) {
					voInstance = new DynamicVOPojo();
				} else {
					// Only read-only entities reuse a cached VO; a reused one is cleaned before it
					// is refilled, and the "created" event (6) is then not dispatched.
					if (entity.isReadOnly())
						voInstance = bmp.getValueObjectFromCache(voName);
					voNotFoundAtCache = voInstance == null;
					if (voNotFoundAtCache)
						voInstance = valueObjectManagerInst
								.getValueObjectProxy(voDescriptor);
					else
						((DynamicVO) voInstance).clean();
				}
			} else {
				voInstance = voToFill;
			}
			((DynamicVO) voInstance).setPrimaryKey(bmp.getPrimaryKey());
			processTransientFields(bmp, true);
			Object data[] = dataFrame.getData();
			DynamicVO dynVO = (DynamicVO) voInstance;
			// The VO is put in the circular-reference cache before references are resolved, so a
			// reference that leads back to this key can find the object that is still loading
			// instead of recursing.
			addToCircularReferenceCache(voName, dynVO);
			Map referencesCondition = scriptEvaluer.evalConditionalReferences(bmp);
			for (Iterator ite = voDescriptor.getFieldsIterator(); ite.hasNext();) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();
				EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
				EntityReference reference = voFieldDescriptor.getReference();
				if (fieldDescriptor != null) {
					EntityField field = fieldDescriptor.getField();
					DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
					Object fieldData = data[fieldDescriptor.getDataFrameIndex()];
					// Lazy fields still marked NotInitializedField get a proxy, which is written
					// back into the frame only when the field is cacheable. A null value with no
					// column metadata is an error.
					if (field.isLazyLoad() && (fieldData instanceof NotInitializedField)) {
						fieldData = getFieldProxy(this, bmp, field);
						if (field.isCacheable())
							data[fieldDescriptor.getDataFrameIndex()] = fieldData;
					} else if (fieldData == null && metadata == null)
						throw new PersistenceException(
								"Metadados não carregados para '"
								+ entity.getName() + "->" + field.getName());
					dynVO.setProperty(field.getName(), fieldData);
					continue;
				}
				if (reference != null) {
					Boolean canResolve = (Boolean) referencesCondition.get(reference.getName());
					// A reference is skipped only when its condition evaluated to false; a missing
					// condition means it is resolved.
					if (canResolve != null && !canResolve)
						continue;
					RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
					switch(reference.getRelationType()){
						case 0:
							// One-to-one references load only for policies 4 or 3, and one-to-many
							// only for 5 or 3, so policy 3 loads both kinds.
							if (loadReferencesPolicy == 4
									|| loadReferencesPolicy == 3) {
								dynVO.setProperty(reference.getName(),
										getOnetoOneReferenceVO(
												relationshipManager, bmp,
												usePojoVO));
							}
							break;
						case 1:
							try {
								if ((loadReferencesPolicy == 5
										|| loadReferencesPolicy == 3)
										&& relationshipManager != null) {
									dynVO.setProperty(reference.getName(),
											getOneToManyReferenceVO(relationshipManager, bmp));
								}
							} catch (Exception e) {
								PersistenceException error = new PersistenceException(
										"Erro ao buscar referência 1 x N '"
										+ entity.getName() + "->"
										+ reference.getName() + "'.");
								error.initCause(e);
								throw error;
							}
							break;
	
						default:
							break;
					}
					continue;
				}
			}
	
			// The VO starts clean: no persistent field counts as modified right after loading.
			dynVO.setProperty(
					"_$persistent_fields_modified_flag_",
					Boolean.FALSE);
			dynVO
					.setProperty(
							"_$modified_persistente_fields_",
							null);
			// Inside a session the load is recorded and the VO is stamped with the entity's update
			// counter for this key, so later code can tell whether the row changed in the session.
			if (JapeSession.hasCurrentSession()) {
				JapeSession.getCurrentSession()
						.registryVOLoad(entity.getFullName(), dynVO);
				dynVO
						.setProperty(
								"_$entityVersionOnSession_",
								JapeSession
										.getCurrentSession()
										.getUpdateCounterForEntity(
												entity.getFullName(),
												(EntityPrimaryKey) dynVO
														.getPrimaryKey()));
	
			}
			if (entity.isReadOnly())
				bmp.putValueObjectOnCache(voInstance, voName);
			if (voNotFoundAtCache)
				eventDispatcher
						.dispatchEvent(6,
								jdbcWrapper, voInstance);
			eventDispatcher
					.dispatchEvent(8,
							jdbcWrapper, voInstance);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
			// This runs on every path, including failures, so a partly loaded VO never stays in
			// the thread's circular cache. The jdbc session is always closed.
			if (voName != null)
				removeFromCircularReferenceCache(voName, bmp
						.getPrimaryKey());
			jdbcWrapper.closeSession();
		}
		return voInstance;
	}

	public boolean hasCircularReference() {
		return hasCircularReference;
	}

	public void initializeDAO() {
	}
}
