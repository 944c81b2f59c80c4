package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {
	private static NotATimestamp notATimestamp;
	private static Map sqlTypesByJapeType;
	private Collection daoListeners;
	private EntityMetaData entity;
	private EventDispatcher eventDispatcher;
	private FinderListener finderListener;
	private Map newEntityList;
	private Map relationshipManagers;
	private SQLProvider sqlProvider;
	private String finderListenerName;
	private String schemaName;
	private boolean reloadAfterWrite = true;
	private int databaseType;
	private boolean insertStatementIsCacheable = true;

	private void checkVOVersionOnSession(DynamicVO dynVO) {
		if (!reloadAfterWrite) {
			return;
		}
		// The session stamps each value object it loads with a version. A value object with no
		// stamp was never loaded in this session, so it is rejected.
		Integer voVersion = (Integer) dynVO.getProperty("_$entityVersionOnSession_");
		if (voVersion == null) {
			throw new PersistenceError(
					"ValueObject transiente não pode ser usado em UPDATE: " + this.entity.getName());
		}
		Integer currentVersion = JapeSession.getCurrentSession().getUpdateCounterForEntity(this.entity.getFullName(),
				(EntityPrimaryKey) dynVO.getPrimaryKey());
		// Another update to the same key in this session has bumped the counter since this value
		// object was read, so writing it would overwrite newer data.
		if (voVersion.intValue() != currentVersion.intValue()) {
			throw new PersistenceError("ValueObject com versão anterior nesta sessão não pode ser usado em UPDATE: "
					+ this.entity.getName() + " (" + voVersion + "," + currentVersion + ")");
		}
	}

	private Object adjustFieldValue(Object newValue) {
		// A negative scale, such as 1E+3 with scale -3, is rebuilt from its plain form "1000" with
		// scale 0, so the stored value is not in exponent form.
		if (newValue instanceof BigDecimal && ((BigDecimal) newValue).scale() < 0) {
			newValue = new BigDecimal(((BigDecimal) newValue).toPlainString());
		}
		return newValue;
	}

	public void shutDown() {
		Iterator ite = this.daoListeners.iterator();
		while (ite.hasNext()) {
			// listeners are held through weak references; dropped ones are removed
			EntityDAOListener listener = (EntityDAOListener) ((WeakReference) ite.next()).get();
			if (listener != null) {
				listener.daoFinalized(this);
				continue;
			}
			ite.remove();
		}
		ValueObjectManager.getSingleton().clearVOPropertiesCache();
	}

	public void transferDataToValueObject(EntityVO vo, Map transferData) throws PersistenceException {
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();
		try {
			this.eventDispatcher.dispatchEvent(9, jdbcWrapper, vo, transferData);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return;
		} finally {
			jdbcWrapper.closeSession();
		}
	}

	public boolean updateEntity(AbstractBMPEntity bmp) throws PersistenceException {
		if (this.entity.isReadOnly()) {
			throw new PersistenceException("Entidades read-only não podem ser atualizadas: " + this.entity.getName());
		}
		EntityDataFrame dataFrame = bmp.getDataFrame();
		Map dirtyObjects = getDirtyObjects(dataFrame);
		// If nothing is dirty, no connection is opened and no update events or cache invalidation
		// take place.
		if (dirtyObjects.size() == 0) {
			return false;
		}
		JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
		try {
			jdbcWrapper.openSession();
			boolean wasUpdated = false;
			Iterator ite = dirtyObjects.keySet().iterator();
			while (ite.hasNext()) {
				String objectName = (String) ite.next();
				Collection dirtyFields = (Collection) dirtyObjects.get(objectName);
				if (updateObject(objectName, dataFrame, dirtyFields, jdbcWrapper, bmp)) {
					wasUpdated = true;
				}
			}
			// Transient fields are handled and the frame is marked clean even when no object
			// changed rows. Cache invalidation and the transaction record run only when an update
			// actually happened.
			processTransientFields(bmp);
			dataFrame.makeClean();
			if (wasUpdated) {
				invalidateCacheOfOtherEntities();
				registryTXUpdate();
			}
			return wasUpdated;
		} catch (SQLException e) {
			// When the failure comes from columns missing in the database, a recoverable exception
			// is raised instead, so the caller can reload metadata and try again.
			if (missingDatabaseColumns(jdbcWrapper)) {
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			}
			PersistenceException.throwMe(e);
			return false;
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return false;
		} finally {
			jdbcWrapper.closeSession();
		}
	}

	public void reloadColumnMetadata(String columnName) throws Exception {
		Map fieldsByColumn;
		DBColumnMetadataImpl metadata;
		String fullColumnName;
		JdbcWrapper jdbc = null;
		try {
			DatabaseMetaData md;
			jdbc = buildJdbcWrapper();
			jdbc.openSession();
			md = jdbc.getConnection().getMetaData();
			String schemaName = getSchemaName(md);
			String tableName = this.entity.getEntityObject(this.entity.getMainObject()).getTable();
			fullColumnName = this.entity.getMainObject() + "." + columnName;
			fieldsByColumn = this.sqlProvider.getPersistentFieldsByColumn();
			EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) fieldsByColumn.get(fullColumnName);
			if (descriptor == null) {
				throw new Exception("Não foi encontrado descritor para a coluna " + fullColumnName);
			}
			metadata = (DBColumnMetadataImpl) descriptor.getColumnMetadata();
			// If the column is not found in the database metadata, the cached metadata is left as
			// it was.
			ResultSet rset = md.getColumns(null, schemaName, tableName, columnName);
			if (rset.next()) {
				metadata.setColumnSize(rset.getInt("COLUMN_SIZE"));
				metadata.setDecimalDigits(rset.getInt("DECIMAL_DIGITS"));
				metadata.setSqlDataType(rset.getShort("DATA_TYPE"));
				// Identity detection runs only for database type 1. Other types keep whatever
				// identity flag was already set.
				if (this.databaseType == 1) {
					Map autoIncCols = getAutoIncColumnByName(tableName, jdbc);
					metadata.setIdentity(autoIncCols.containsKey(columnName));
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void addEntityTreeNode(EntityDAO dao, EntityTreeNode parent, Map nodesTrace, boolean processReferences)
			throws Exception {
		Map fields = dao.sqlProvider.getPersistentFieldsByName();
		dao.resolveRelations();
		Map references = dao.relationshipManagers;
		Iterator ite = fields.entrySet().iterator();
		while (ite.hasNext()) {
			EntityPropertyDescriptor fd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
			EntityField f = fd.getField();
			EntityTreeNode node = new EntityTreeNode(f.getDescription());
			node.setUserObject(f.getUserObject());
			parent.addChild(node);
			// Direct children of the root get an "object.field" path. Deeper nodes extend the
			// parent path with "->".
			if (parent.getParent() == null) {
				node.setPath(f.getParentObject().getName() + '.' + f.getName());
				continue;
			}
			node.setPath(parent.getPath() + "->" + f.getName());
		}
		if (processReferences) {
			// nodesTrace keeps the entities on the current path to avoid endless recursion
			nodesTrace.put(dao.getEntity().getFullName(), null);
			try {
				ite = references.entrySet().iterator();
				while (ite.hasNext()) {
					RelationshipManager rsm = (RelationshipManager) ((Map.Entry) ite.next()).getValue();
					EntityDAO targetDAO = rsm.getTargetEntityDAO();
					EntityTreeNode node = new EntityTreeNode(rsm.getReference().getName());
					parent.addChild(node);
					if (parent.getParent() == null) {
						node.setPath(rsm.getReference().getName());
					} else {
						node.setPath(parent.getPath() + "->" + rsm.getReference().getName());
					}
					// A target entity that is already on the current path still gets its fields
					// listed, but its references are not followed, which stops cycles.
					addEntityTreeNode(targetDAO, node, nodesTrace,
							!nodesTrace.containsKey(targetDAO.getEntity().getFullName()));
				}
			} finally {
				// The entity is removed when this branch ends, so sibling branches may visit it
				// again. Only recursion along one path is blocked.
				nodesTrace.remove(dao.getEntity().getFullName());
			}
		}
	}

	private void addToNewEntityList(EntityPrimaryKey key) {
		// Locks on the map itself, so adds from other threads are serialized.
		synchronized (this.newEntityList) {
			this.newEntityList.put(key, key);
		}
	}

	private void assertFieldType(EntityPropertyDescriptor pd) {
		EntityField field = pd.getField();
		// This is a check only: type mismatches are logged and never thrown, so loading continues.
		Map types = (Map) sqlTypesByJapeType.get(new Integer(field.getType()));
		if (types == null) {
			logAnyway(
					"AVISO: Tipo de dado inválido para " + this.entity.getName() + "->" + field.getName() + ": "
							+ field.getType());
		} else {
			int sqlType = pd.getColumnMetadata().getSqlDataType();
			if (!types.containsKey(new Integer(sqlType))) {
				logAnyway("AVISO: " + this.entity.getName() + "->" + field.getName() + "("
						+ EntityField.TYPE_NAMES[field.getType()]
						+ ") com um tipo incompatível no banco de dados: java.sql.Types " + sqlType);
			}
		}
	}

	private void beforeExecuteFinder(FinderWrapper finder) throws PersistenceException {
		if (this.finderListenerName != null) {
			if (JapeSession.hasCurrentSession()) {
				JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
				// The topmost session handle can turn off the listener for this entity, skipping
				// it for the whole nested call.
				if (hnd.ignoreFinderListener(this.entity.getName())) {
					return;
				}
			}
			try {
				// The listener is created lazily, once per DAO, from the context class loader, and
				// is then reused.
				if (this.finderListener == null) {
					this.finderListener = (FinderListener) ClasspathUtils
							.getClassFromContextClassLoader(this.finderListenerName).newInstance();
				}
				this.finderListener.beforeExecute(this.entity, finder);
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}
	}

	private Object buildDefaultValue(EntityField field, String value) {
		Object result = null;

		String originalValue = value;
		StringUtils strUtils = new StringUtils(value);

		strUtils.deleteChars('\'');
		strUtils.deleteChars('\"');
		strUtils.deleteChars('(');
		strUtils.deleteChars(')');
		strUtils.deleteChars('[');
		strUtils.deleteChars(']');

		value = strUtils.toString();
		String valueAsLower = value.toLowerCase();

		// Any default that mentions null anywhere, after quotes and brackets are removed, gives no
		// default value at all, so the field type is never checked.
		if (valueAsLower.indexOf("null") > -1) {
			return null;
		}
		switch (field.getType()) {
		case 0:
			// The test is reversed: it checks whether the cleaned default is a substring of
			// "getdate-sysdate", so "getdate", "sysdate" and "-" all match, and an empty cleaned
			// value matches too.
			if ("getdate-sysdate".indexOf(valueAsLower) > -1) {
				result = "default:currentDateTime";
				break;
			}
			// From here on the parse uses the raw value, upper-cased and trimmed, because the
			// stripped copy has lost the brackets and commas that TO_DATE needs.
			originalValue = originalValue.toUpperCase().trim();
			if (originalValue.startsWith("TO_DATE(")) {
				try {
					// Takes the first argument of TO_DATE as the date. For example,
					// TO_DATE('01/02/2020','DD/MM/YYYY') gives "01/02/2020", which is read as
					// dd/MM/yyyy. If there is no comma, substring fails and a PersistenceError is
					// raised.
					int parenteseEsquerdo = originalValue.indexOf('(');
					int virgula = originalValue.indexOf(',', parenteseEsquerdo);
					String defaultDate = originalValue.substring(parenteseEsquerdo + 1, virgula).trim();
					defaultDate = defaultDate.replaceAll("'", "");
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
					result = new Timestamp(df.parse(defaultDate).getTime());
				} catch (Exception e) {
					PersistenceError error = new PersistenceError(
							"Impossivel converter valor default para propriedade '" + this.entity.getName() + "->"
									+ field.getName() + "' : " + originalValue);

					error.initCause(e);
					throw error;
				}
			} else {
				try {
					String valueToParse = originalValue.replaceAll("\'", "").replaceAll("\"", "").replaceAll("\\(", "")
							.replaceAll("\\)", "");
					// Keeps only the part before the first space, so "01-JAN-2020 00:00:00" is
					// parsed as "01-JAN-2020" with the dd-MMM-yyyy pattern.
					int dateEndIndex = valueToParse.indexOf(' ');
					valueToParse = valueToParse.substring(0, dateEndIndex == -1 ? valueToParse.length() : dateEndIndex);

					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
					result = new Timestamp(df.parse(valueToParse.trim()).getTime());
				} catch (Exception e) {
					// not a date literal: the default is an expression, so the insert can't be cached
					result = notATimestamp;
					this.insertStatementIsCacheable = false;
				}
			}

			break;
		case 1:
			result = value;
			break;
		case 2:
			try {
				result = new BigDecimal(value);
			} catch (Exception e) {
				PersistenceError error = new PersistenceError(
						"Impossivel converter valor default para propriedade '" + this.entity.getName() + "->"
								+ field.getName() + "' : " + value);

				error.initCause(e);
				throw error;
			}
			break;
		case 3:
		// Types 3 and 4 cannot carry a default. Types other than 0 to 4 fall through and return
		// null.
		case 4:
			throw new PersistenceError("Tipo de propriedade não suporta valor default: '" + this.entity.getName() + "->"
					+ field.getName() + "'.");
		}

		return result;
	}

	private Blob buildEmptyBlob() {
		Blob blob = null;
		try {
			switch (this.databaseType) {
			case 0:
				// Oracle's BLOB class is reached by reflection, so that driver is only needed at
				// run time when type 0 is in use.
				Class clazz = ClasspathUtils.getClassFromContextClassLoader("oracle.sql.BLOB");
				Method m = clazz.getMethod("empty_lob", (Class[]) null);
				blob = (Blob) m.invoke(null, (Object[]) null);
				break;
			case 1:
				blob = BlobColumn.buildEmptyBlob();
				break;
			default:
				// This PersistenceError is caught below and wrapped again, so the caller sees
				// "Erro ao construir um BLOB".
				throw new PersistenceError("Builder para BLOB não disponivel para este dialeto.");
			}
			return blob;
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao construir um BLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	private Clob buildEmptyClob() {
		Clob clob = null;
		try {
			switch (this.databaseType) {
			case 0:
				Class clazz = ClasspathUtils.getClassFromContextClassLoader("oracle.sql.CLOB");
				Method m = clazz.getMethod("empty_lob", (Class[]) null);
				clob = (Clob) m.invoke(null, (Object[]) null);
				break;
			case 1:
				clob = ClobColumn.buildEmptyClob();
				break;
			default:
				// As with BLOB, an unsupported dialect ends up wrapped in the outer "Erro ao
				// construir um CLOB" error.
				throw new PersistenceError("Builder para CLOB não disponivel para este dialeto.");
			}
			return clob;
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao construir um CLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * The result set must already be positioned on its first row. The do/while reads that row
	 * before calling next, so an empty set must not be passed in. Primary key columns are expected
	 * in the order of the pkObjectUID fields, starting at column 1.
	 */
	private Collection buildPKsFromResultSet(ResultSet rset) throws Exception {
		Collection primaryKeys = new ArrayList();
		PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		do {
			Object[] pkArray = new Object[pkFields.length];
			for (int i = 0; i < pkFields.length; i++) {
				EntityField field = pkFields[i].getField();
				int columnIndex = i + 1;
				switch (field.getType()) {
				case 0:
					pkArray[i] = rset.getTimestamp(columnIndex);
					break;
				case 1:
					pkArray[i] = rset.getString(columnIndex);
					break;
				case 2:
					pkArray[i] = rset.getBigDecimal(columnIndex);
					break;
				default:
					pkArray[i] = rset.getObject(columnIndex);
					break;
				}
			}
			EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
			primaryKeys.add(key);
		} while (rset.next());
		return primaryKeys;
	}

	private EntityPrimaryKey buildPrimaryKey(Object[] data) {
		PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		Object[] pkArray = new Object[pkFields.length];
		for (int i = 0; i < pkFields.length; i++) {
			// Pulls the primary key values out of the full data frame row by each field's frame
			// index.
			pkArray[i] = data[pkFields[i].getDataFrameIndex()];
		}
		return new EntityPrimaryKey(pkArray);
	}

	private Object[] buildReferenceParamValues(ReferenceFinder referenceFinder) {
		Map criterias = referenceFinder.getCriterias();
		Map fields = this.sqlProvider.getAllFieldsByName();
		Object[] result = new Object[criterias.size()];
		int i = 0;
		Iterator ite = criterias.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Object value = entry.getValue();
			EntityPropertyDescriptor fd = (EntityPropertyDescriptor) fields.get(entry.getKey());
			// Criteria for type 1 fields are passed as strings, so a number that is compared with
			// a text column is sent as its toString. A criteria key that has no descriptor causes
			// a NullPointerException here.
			if (value != null && fd.getField().getType() == 1 && !(value instanceof String)) {
				value = value.toString();
			}
			result[i++] = value;
		}
		return result;
	}

	private RelationshipManager buildRelationshipManager(EntityReference reference) throws Exception {
		String providerName = reference.getProviderName();
		MetaDataProvider provider = null;
		RelationshipManager result = null;
		// If the reference names no provider, the entity's own provider is used, and its name is
		// then used to find the target DAO.
		if (providerName == null || providerName.length() == 0) {
			provider = this.entity.getMetaDataProvider();
			providerName = provider.getName();
		} else {
			provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
		}
		if (provider == null) {
			throw new PersistenceError("Não encontrado MetaDataProvider para referencia '" + this.entity.getName()
					+ "->" + reference.getName() + "': " + providerName);
		}
		Map persistentFields = this.sqlProvider.getPersistentFieldsByName();
		Map transientFields = this.sqlProvider.getTransientFieldsByName();
		EntityDAO targetDAO = EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
		// If the target DAO or its entity cannot be found, null is returned instead of an error,
		// so callers must handle a missing relationship.
		if (targetDAO != null) {
			EntityMetaData targetEntity = targetDAO.getEntity();
			if (targetEntity != null) {
				Collection refMembers = reference.getMembers();
				ReferenceLinkDescriptor[] linkDescriptors = new ReferenceLinkDescriptor[refMembers.size()];
				int descriptorIndex = 0;
				Iterator membersIte = refMembers.iterator();
				while (membersIte.hasNext()) {
					ReferenceLink refLink = (ReferenceLink) membersIte.next();
					// A frame index of -1 marks a link with no local field.
					int frameIndex = -1;
					if (refLink.getLocalField() != null) {
						EntityPropertyDescriptor localFieldDescriptor = (EntityPropertyDescriptor) persistentFields
								.get(refLink.getLocalField());
						// A local link field may be transient. If it is in neither map, the next
						// line throws a NullPointerException.
						if (localFieldDescriptor == null) {
							localFieldDescriptor = (EntityPropertyDescriptor) transientFields
									.get(refLink.getLocalField());
						}
						frameIndex = localFieldDescriptor.getDataFrameIndex();
					}
					String targetProperty = refLink.getTargetField() != null ? refLink.getTargetField()
							: refLink.getLocalField();
					if (!targetDAO.containsProperty(targetProperty)) {
						throw new PersistenceError(
								"'" + this.entity.getFullName() + "->" + reference.getName()
										+ "' faz referencia a uma propriedade inexistente em '"
										+ targetDAO.getEntity().getFullName() + "': " + targetProperty);
					}
					linkDescriptors[descriptorIndex++] = new ReferenceLinkDescriptor(frameIndex, refLink);
				}
				result = new RelationshipManager(targetEntity, linkDescriptors, reference, this);
				// Registers this DAO as a parent of the target, so the target can reach the
				// entities that reference it.
				targetDAO.addParentEntity(this);
			}
		}
		return result;
	}

	private DynamicVO buildVOFromMap(EntityDAO dao, Map values) throws Exception {
		DynamicVO tmpVO = (DynamicVO) dao.getDefaultValueObjectInstance();
		ValueObjectManager.getSingleton().updateValueObject(tmpVO, values);
		return tmpVO;
	}
}
