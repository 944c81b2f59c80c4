package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import com.meldaria.util.StringUtils;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {

	private static Map sqlTypesByJapeType;

	private DataSourceDescriptor dataSource;
	private DataSourceDescriptor dataSourceForData;
	private EntityMetaData entity;
	private Map entityTables;
	private SQLProvider sqlProvider;
	
	private int dataFrameWidth;
	private int databaseType;

	private static void initializeSqlTypesMapping() {

		sqlTypesByJapeType = new HashMap();

		// ****** Integer
		Map numericTypes = new HashMap();
		// Only the keys matter here, as the values are null; each map lists the SQL types accepted
		// for one Jape type.
		numericTypes.put(new Integer(Types.BIGINT), null);
		numericTypes.put(new Integer(Types.DECIMAL), null);
		numericTypes.put(new Integer(Types.DOUBLE), null);
		numericTypes.put(new Integer(Types.FLOAT), null);
		numericTypes.put(new Integer(Types.INTEGER), null);
		numericTypes.put(new Integer(Types.NUMERIC), null);
		numericTypes.put(new Integer(Types.REAL), null);
		numericTypes.put(new Integer(Types.SMALLINT), null);
		numericTypes.put(new Integer(Types.TINYINT), null);
		sqlTypesByJapeType.put(new Integer(EntityField.Integer), numericTypes);
		
			// ****** Timestamp
		Map dateTypes = new HashMap();
		dateTypes.put(new Integer(Types.DATE), null);
		dateTypes.put(new Integer(Types.TIME), null);
		dateTypes.put(new Integer(Types.TIMESTAMP), null);
		sqlTypesByJapeType.put(new Integer(EntityField.Timestamp), dateTypes);

		// ****** String
		Map stringTypes = new HashMap();
		stringTypes.put(new Integer(Types.CHAR), null);
		stringTypes.put(new Integer(Types.LONGVARCHAR), null);
		stringTypes.put(new Integer(Types.VARCHAR), null);
		stringTypes.put(new Integer(Types.NVARCHAR), null);
		sqlTypesByJapeType.put(new Integer(EntityField.String), stringTypes);

		// ****** Blob
		Map blobTypes = new HashMap();
		blobTypes.put(new Integer(Types.BLOB), null);
		blobTypes.put(new Integer(Types.LONGVARBINARY), null);
		blobTypes.put(new Integer(Types.BINARY), null);
		blobTypes.put(new Integer(Types.VARBINARY), null);
		sqlTypesByJapeType.put(new Integer(EntityField.Blob), blobTypes);
		
		// ****** Clob
		Map clobTypes = new HashMap();
		clobTypes.put(new Integer(Types.CLOB), null);
		sqlTypesByJapeType.put(new Integer(EntityField.Clob), clobTypes);
	}

	private Collection getBatchFetchKeys(Collection keysToFetch) {

		// Pega o tamanho m¾ximo (batch size), possivelmente definido em field de uma entidade (no EntityMetaData)
		int fetchSize = entity.getBatchFetchSize();
		Collection result = new ArrayList();
		
		// Se j¾ tem menos ou igual ao batch size, retorna o prˇprio parßmetro recebido numa lista
		if (keysToFetch.size() <= fetchSize) {
			result.add(keysToFetch);
			return result;
		}
		
		// Se precisa quebrar em grupos
		int itemCount = 0;
		Collection keysGroup = null;
		Iterator ite = keysToFetch.iterator();
		while (ite.hasNext()) {
			// Separa items no grupo atual
			itemCount++;
			// A group is closed only once the next key arrives, so the last group is never empty.
			// With fetchSize 3 and 7 keys the groups are 3, 3 and 1.
			if (itemCount > fetchSize) {
				result.add(keysGroup);
				// O item atual ja inicia o novo grupo
				itemCount = 1;
				keysGroup = null;
			}

			// Se precisar criar o grupo
			if (keysGroup == null)
				keysGroup = new ArrayList();
			
			// Adiciona a chave no grupo atual
			keysGroup.add(ite.next());
		}

		// ┌ltimo grupo
		result.add(keysGroup);
		
		return result;
	}

	public Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, String fieldName) throws Exception {
		
		EntityField field = epd.getField();
		return getColumnFromResultSet(rset, epd, field, 0, fieldName);
	}
	
	private Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, EntityField field, int columnIndex) throws Exception {
		return getColumnFromResultSet(rset, epd, field, columnIndex, null);
	}
	
	private Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, EntityField field, int columnIndex, String fieldName) throws Exception {
		
		Object result = null;
		boolean utilizarFieldName = StringUtils.getEmptyAsNull(fieldName) != null;
		
		try {
			// Le campo de acordo com o tipo apropriado
			Blob blob;
			switch(field.getType()) {
				case EntityField.Timestamp:

					// Se field ķ um UnixTimeStamp, armazena Timestamp a partir de um inteiro
					if (field.isUnixTimestamp()) {
						result = (utilizarFieldName) ? rset.getBigDecimal(fieldName) : rset.getBigDecimal(columnIndex);
						if (result != null) {
							result = fromUnixTime((BigDecimal) result);
						}
					} else {
						result = (utilizarFieldName) ? rset.getTimestamp(fieldName) : rset.getTimestamp(columnIndex);
					}

					// ś necessßrio truncar os milisegundos para que a data/timestamps
					// lido do banco seja semelhante ao atribuido em memˇria
					if (result != null)
						((Timestamp) result).setTime((((Timestamp) result).getTime() / 1000) * 1000);
					break;
				
				case EntityField.String:
					
					if (isCLOBTypeAtDatabase(epd.getColumnMetadata().getSqlDataType())) {
						// CLOB db
						char[] vc  = getClobFromResultSet( (utilizarFieldName) ? rset.getClob(fieldName) : rset.getClob(columnIndex) );
						if (vc != null)
							result = new String(vc);
					}
					else {
						// String db
						result = (utilizarFieldName) ? rset.getString(fieldName) : rset.getString(columnIndex);
						// databaseType 1: SQL Server
						if (result != null &&
							field.canTrim() && 
							databaseType == 1 &&
							epd.getColumnMetadata().getSqlDataType() == Types.CHAR) {
							result = StringUtils.rtrim((String) result);
							// Evita tratamento futuro com strings vazias
							if (((String)result).length() == 0)
								result = " ";
						}
					}
					
					break;
					
				case EntityField.Integer:
					result = (utilizarFieldName) ? rset.getBigDecimal(fieldName) : rset.getBigDecimal(columnIndex);

					// Se field ń vazio quando 0 (zero) e o valor lido ķ 0 (zero), armazena como null
					if (field.isNullWhenZero() && result != null && ((Number) result).longValue() == 0L)
						result = null;
					break;
					
				case EntityField.Blob:
					blob = (utilizarFieldName) ? rset.getBlob(fieldName) : rset.getBlob(columnIndex);
					// An empty BLOB reads as null, the same as a NULL column.
					if (blob != null && blob.length() > 0)
						result = blob.getBytes(1, (int) blob.length());
					break;
					
				case EntityField.Clob:
					if (epd.getColumnMetadata().getSqlDataType() == Types.BLOB) {
						// Binary CLOB
						blob = (utilizarFieldName) ? rset.getBlob(fieldName) : rset.getBlob(columnIndex);
						if (blob != null) {
							byte[] bytes = (byte[]) blob.getBytes(1, (int) blob.length());
							// ISO-8859-1 maps each byte to exactly one char, so a BLOB of n bytes
							// becomes n chars and no byte value is lost or replaced.
							String s = new String(bytes, "ISO-8859-1");
							result = s.toCharArray();
						}
					}
					else {
						// Char CLOB (default)
						result = getClobFromResultSet( (utilizarFieldName) ? rset.getClob(fieldName) : rset.getClob(columnIndex) );
					}
					break;
					
				default:
					result =  (utilizarFieldName) ? rset.getObject(fieldName) : rset.getObject(columnIndex);
			}
		} catch (Exception e) {
			PersistenceException error = new PersistenceException("Erro ao obter valor da propriedade '" +
					entity.getName() + "->"+ field.getName());
			error.initCause(e);
			throw error;
		}
		
		return result;
	}
	
	private Timestamp fromUnixTime(BigDecimal unixTime) {
		// Unix time is held in whole seconds; 1700000000 becomes 1700000000000 ms. Any fraction in
		// the BigDecimal is dropped by longValue().
		return new Timestamp(unixTime.longValue() * 1000L);
	}

	private char[] getClobFromResultSet(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int)clob.length()];
			int charsReaden = reader.read(charArray);
			// A reader may return fewer chars than requested, and this is treated as an error. A
			// read of 0 or -1, as for an empty CLOB, is not checked, and the zero-filled array is
			// returned.
			if (charsReaden > 0) {
				if (charsReaden != (int) clob.length())
					throw new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length()
							+ ", lidos:" + charsReaden + ").");
			}
			result = charArray;
		}
		return result;
	}

	private DataSourceDescriptor getDSDescriptor() {
		try {
			if (dataSource == null)
				dataSource = new DataSourceDescriptor(new DataSourceWrapper(entity.getDataSource()), entity.getDataSource());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para a entidade " + entity.getName() + ": " + entity.getDataSource());
			error.initCause(e);
			throw error;
		}
		return dataSource;
	}

	public DataSourceDescriptor getDSDescriptorForData() {
		
		if (dataSourceForData == null) {	
			// se tem um datasource específico para carregar dados. Senão usa o mesmo datasource
			if ( entity.getDatasourceForData() != null) {
				// If the entity names no separate data source, the main descriptor is reused, and
				// both fields then refer to the same instance.
				final String dsName = entity.getDatasourceForData();
				try {
					dataSourceForData = new DataSourceDescriptor(new DataSourceWrapper(dsName), dsName, 0);
				} catch (Exception e) {
					PersistenceError error = new PersistenceError("Erro ao inicializar datasource de dados para a entidade " + entity.getName() + ": " + dsName);
					error.initCause(e);
					throw error;
				}
			} else {
				dataSourceForData = getDSDescriptor();
			}
		}
		
		return dataSourceForData;
	}
	
	private Map getDirtyObjects(EntityDataFrame dataFrame) {
		
		Map result = new HashMap();
		boolean[] dirty = dataFrame.getDirty();
		Map persistentFieldsByIndex = sqlProvider.getPersistentFieldsByIndex();
		
		// This assumes fields are indexed 0..size-1 and that the dirty array is at least that
		// long. Dirty fields that cannot be updated are left out, and the result groups
		// descriptors by the name of their parent object.
		for (int i = 0; i < persistentFieldsByIndex.size(); i++) {
			if (!dirty[i]) 
				continue;
			
			Integer index = new Integer(i);
			EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) persistentFieldsByIndex.get(index);
			EntityField field = fieldDescriptor.getField();
			
			if (!field.isUpdateable())
				continue;
	
			EntityObject object = field.getParentObject();
			Collection dirtyFieldsForObject = (Collection) result.get(object.getName());
			
			if (dirtyFieldsForObject == null) {
				dirtyFieldsForObject = new ArrayList();
				result.put(object.getName(), dirtyFieldsForObject);
			}
			
			dirtyFieldsForObject.add(fieldDescriptor);
		}
		
		return result;
	}

	private FieldProxy getFieldProxy(EntityDAO entityDAO, AbstractBMPEntity bmp, EntityField field) {

		// Cria FieldProxy para evitar carga de campos incorretamente.
		FieldProxy fieldProxy = null;

		FieldLazyLoadDescriptor fieldLazyLoadDescriptor = (FieldLazyLoadDescriptor) 
				sqlProvider.getFieldLazyLoadDescriptors().get(field.getName());
		PersistentObjectUID uid = fieldLazyLoadDescriptor.getObjectUID();
		EntityPropertyDescriptor[] uidDescriptors = uid.getFieldDescriptors();
		Object[] dataLink = new Object[uidDescriptors.length];
		Object[] data = bmp.getDataFrame().getData();
		
		// If any UID value is still null, no proxy is built and null is returned, because the
		// field cannot yet be located for lazy loading.
		for (int i = 0; i < uidDescriptors.length; i++) {
			Object value = data[uidDescriptors[i].getDataFrameIndex()];
			// Se for null, ainda nŲo terß os dados do campo
			if (value == null) 
				return null;

			dataLink[i] = value;
		}
		
		// A partir da PK e do Data Link, o campo pode ser carregado sob demanda
		fieldProxy = new FieldProxy(this, bmp.getPrimaryKey(), field, dataLink);
		
		return fieldProxy;
	}
	
	private String injectLimits(String sqlCommand, JdbcWrapper jdbc) {

		// Input check
		int limit = jdbc.getMaxRows();
		if ( limit <= 0 )
			return sqlCommand;

		// Add clause at the end of select command
		StringBuffer buf = new StringBuffer(sqlCommand);
		// The limit is raised by one so the caller can tell a result that exactly fills maxRows
		// from one that overflows it; maxRows 50 yields ROWNUM <= 51, LIMIT 0,51 or TOP 51.
		limit++;
		// databaseType 0: Oracle, 1: SQL Server
		if ( databaseType==0 ) {
			if (jdbc.getDatabaseVendor().indexOf("mysql")>-1) {
				buf.append(" LIMIT 0,").append(limit);
			} else {
				// This appends with AND, so it expects the command to already end in a WHERE
				// clause; a command with no WHERE would produce invalid SQL.
				buf.append(" AND ROWNUM <= ");
				buf.append(limit);
			}
		} else if ( databaseType==1 ) {
			// TOP is inserted right after the first six characters, so it only works when the
			// command begins with SELECT and no leading whitespace. substring(0, 6) throws for a
			// command shorter than six characters.
			if (sqlCommand.substring(0, 6).toUpperCase().startsWith("SELECT"))
				buf.insert(6, " TOP " +limit+" ");
		}
		
		return buf.toString();
	}

	private EntityPrimaryKey getExternalGeneratedKey(Object[] data, JdbcWrapper jdbc) throws Exception {
		
		PreparedStatement pstm = null;
		
		try {

			// Obt╘m o ObjectUID (seqŁŲncia de fields que representam a PK)
			PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
			EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
	
			// Cria comando de consulta de acordo com os campos da PK
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");
	
			for (int i = 0; i < pkFields.length; i++) {
				if (i > 0)
					buf.append(",");
				buf.append(pkFields[i].getField().getColumn());
			}
	
			buf.append(" FROM ").append(entity.getEntityObject(entity.getMainObject()).getTable());
			// The row is found through the JAPE_ID value held in the data frame, so that value
			// must be set before calling this; a missing row or PK fails with
			// IllegalStateException.
			buf.append(" WHERE ").append("JAPE_ID").append(" = ?");
			
			pstm = jdbc.getPreparedStatementForSearch(buf.toString());
			pstm.setString(1, (String) data[((EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get("JAPE_ID")).getDataFrameIndex()]);
			
			ResultSet rset = pstm.executeQuery();
			if (!rset.next())
				throw new IllegalStateException("Erro ao recuperar PK gerada externamente para " + entity.getFullName());
			
			Collection c = buildPKsFromResultSet(rset);
			if (c.isEmpty())
				throw new IllegalStateException("Erro ao recuperar PK gerada externamente para " + entity.getFullName());
			
			return (EntityPrimaryKey) c.iterator().next();
		} finally {
			if (pstm != null)
				try {
					pstm.close();
				} catch (Exception ignored) {}
		}
	}

	private void injectPKValuesOnStatement(PreparedStatement pstm, Object[] pkValues, int paramIndex) throws Exception {
		
		// Obt╘m o ObjectUID (seqŁŲncia de fields que representam a PK)
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		
		// Verifica quantidade e elementos
		if (pkValues.length != pkFields.length) 
			throw new PersistenceError("Valor de PK com quantidade de elementos divergente em rela\u00e7\u00e3o \u00e0 entidade: " + entity.getName());
			
		// Injeta parametros na preparedStatement de acordo com o tipo do campo
		for (int i = 0; i < pkValues.length; i++, paramIndex++) {
			EntityField field = pkFields[i].getField();
			
			if (pkValues[i] == null)
				throw new PersistenceError("Elemento '" + i + "' de primary-key com valor nulo na entidade '" + entity.getName() + "'.");
			
			switch (field.getType()) {
				case EntityField.Timestamp:
					pstm.setTimestamp(paramIndex, (Timestamp) pkValues[i]);
					break;
				case EntityField.String:
					pstm.setString(paramIndex, pkValues[i].toString());
					break;
				case EntityField.Integer:
					Object value = pkValues[i];
					// Non-BigDecimal numbers are converted through their string form, so Long and
					// Integer values keep their exact digits.
					if (!(value instanceof BigDecimal))
						value = new BigDecimal(value.toString());
					pstm.setBigDecimal(paramIndex, (BigDecimal) value);
					break;
				default:
					pstm.setObject(paramIndex, pkValues[i]);
			}
		}
	}

	private void insertReference(RelationshipManager relationshipManager, AbstractBMPEntity bmp, DynamicVO vo) throws Exception {
		
		// Atribui no VO os respectivos valores dos campos relativos ą  referŖncia
		// Ex: para a referŖncia CODEMP, aplicar o valor de EMPRESA.CODEMP no campo da entidade origem
		relationshipManager.applyReferenceValues(bmp, vo);
		
		// Efetua o insert da referŖncia na respectiva entidade
		relationshipManager.invokeCreateEntity(vo);
	}

	/**
	 * Verifica em cada EntityReference se o cascade da mesma inclui a gravańŃo em cascata,
	 * e se inclui, insere os registros transientes da referencia no banco de dados.
	 * @param bmpVO
	 * @param bmp
	 * @throws PersistenceException
	 */
	private void insertReferences(EntityVO bmpVO, AbstractBMPEntity bmp) throws PersistenceException {

		try {
			// Obt╘m o VO descriptor que descreve as propriedades requeridas do VO
			ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
			
			DynamicVO dynVO = (DynamicVO) bmpVO;
			Iterator ite = voDescriptor.getFieldsIterator();
			
			// Para cada field no VO
			while (ite.hasNext()) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();
				EntityReference reference = voFieldDescriptor.getReference();
				
				// Se field ķ referencia com gravańŃo em cascata (bit 4)
				if (reference != null && (reference.getCascade() & 4) > 0) {
					Object referenceData = dynVO.getProperty(reference.getName());
					// ReferŖncia em mem¾ria/insert...
					if (referenceData != null) {
						
						// Obtem relationship manager
						RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
						EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
						
						// Conforme a multiplicidade da referŖncia
						switch (reference.getRelationType()) {
							
							case 0: // N -> 1
								// Se for Map
								if (referenceData instanceof Map)
									referenceData = buildVOFromMap(targetDAO, (Map)referenceData);

								// Se VO ķ transiente
								if (targetDAO.isTransient((DynamicVO)referenceData))
									insertReference(relationshipManager, bmp, (DynamicVO)referenceData);
								break;
							
							case 1: // 1 -> N
								// Obtem referŖncia em Collection
								Collection listOfValueObjects = null;
								
								// Se ķ Collection
								if (referenceData instanceof Collection)
									listOfValueObjects = (Collection)referenceData;
								else if (referenceData instanceof Map)
									listOfValueObjects = ((Map)referenceData).values();
								else
									throw new IllegalArgumentException("ValueObject com relacionamento 1xN com tipo " +
											"diferente de Collection e Map: '" + entity.getName() + "->" + reference.getName() +
											"' [" + referenceData.getClass().getName() + ']');

								if (listOfValueObjects.size() > 0) {
									Iterator refIte = listOfValueObjects.iterator();
									while (refIte.hasNext()) {
										referenceData = refIte.next();
										
										// Se for Map
										if (referenceData instanceof Map)
											referenceData = buildVOFromMap(targetDAO, (Map)referenceData);
										
										DynamicVO refVO = (DynamicVO) referenceData;

										// Se VO ķ transiente
										if (targetDAO.isTransient(refVO))
											insertReference(relationshipManager, bmp, refVO);
									}
								}
								break;

							default:
								throw new PersistenceError("Tipo de referencia n\u00e3o suportado em '" + entity.getName() + "'");
						}
					}
				}
			}
		}
		catch (Exception e) {
			PersistenceException.throwMe(e);	
		}
	}

	private void invalidateCacheOfOtherEntities() {
		
		// Invalida caches de todas as tabelas relativas ą  entidade atual
		long invalidationTime = System.currentTimeMillis() + 1000L;
		Iterator ite = entityTables.entrySet().iterator();

		while (ite.hasNext()) {
			String tableName = (String) ((Map.Entry) ite.next()).getValue();
			InMemoryDataSet.tableWasModified(tableName);
			
			Collection daosPerTable = EntityDAOLocator.getSingleton().getDAOsPerTable(tableName);
			Iterator ite2 = daosPerTable.iterator();
			while (ite2.hasNext()) {
				EntityDAO dao = (EntityDAO) ite2.next();
				// This DAO is skipped; only other DAOs sharing a table get the invalidation time.
				if (dao != this)
					dao.setLastCacheInvalidateTime(invalidationTime);
			}
		}
	}

	private void invalidateLoadCascadeReferences(AbstractBMPEntity bmp) {
		
		Map references = entity.getEntityReferences();
		RelationshipContainer relationshipContainer = getRelationshipContainer(bmp.getPrimaryKey());
		
		if (relationshipContainer != null) {
			Iterator ite = references.entrySet().iterator();

			while (ite.hasNext()) {
				EntityReference reference = (EntityReference) ((Map.Entry) ite.next()).getValue();

				// Se cardinalidade ķ 1 -> N (1) e a politica de carga ķ 2
				if ( (reference.getRelationType() == 1) && (reference.getLoadPolicy() == 2) ) {
					relationshipContainer.setOneToManyReferenceKeys(reference.getName(), null);
				}
			}
		}
	}

	private boolean isFieldModified(Object oldData, Object newData, DBColumnMetadata metadata) {
		// Trata possibilidade de null
		if (oldData == null) {
			if (newData == null)
				return false;			
		}
		else if (newData != null) {
			// Se ķ um Double ou ķ um BigDecimal # Integer, compara via doubleValue()
			if (metadata.getJapeType() == EntityField.Integer &&
			    (metadata.getDecimalDigits() > 0 ||
			     metadata.getSqlDataType() == Types.DOUBLE ||
			     metadata.getSqlDataType() == Types.FLOAT)) {
				return ( ((BigDecimal)oldData).doubleValue() != ((BigDecimal)newData).doubleValue() );
			}
			if (oldData.equals(newData)) {
				return false;
			}
		}
		
		// Reached when exactly one side is null, or when the values differ.
		return true;
	}

	private void loadFromDatabase(AbstractBMPEntity bmp) throws Exception {

		JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
		try {
			jdbcWrapper.openSession();
			log(sqlProvider.getLoadEntitySQL());
			String cacheKey = entity.getName()+".loadFromDatabase";
			// Statements are cached only on a ReusableConnection, keyed per entity. Parameters are
			// cleared after use so the next call starts fresh, but on an exception that cleanup is
			// skipped.
			boolean useStatementCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
			PreparedStatement pstm = null;
			if ( useStatementCache ) {
				pstm = (PreparedStatement) ((ReusableConnection) jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
			}
			if ( pstm==null ) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getLoadEntitySQL());
				if ( useStatementCache ) {
					((ReusableConnection) jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement) pstm);					
				}
			}

			// Injeta campos de PK na preparedStatement (do prˇprio objeto)
			Object[] pkValues = bmp.getPrimaryKey().getValues();
			
			injectPKValuesOnStatement(pstm, pkValues, 1);
			ResultSet rset = pstm.executeQuery();

			// Se nŲo encontrou o item,
			if (!rset.next())
				throw new NoSuchRowAtDatabaseError("Erro ao carregar entidade '" + entity.getName() + "' do banco de dados: " + bmp.getPrimaryKey());
			
			// Obtł do buffer o array de dados, ou cria se ainda nŲo existe.
			Object[] data = bmp.getDataFrame().getData();
			// The existing array is reused when present; otherwise a new one of dataFrameWidth is
			// created. setData fires listener events, so it runs only after the array is fully
			// filled.
			if (data == null)
				data = new Object[dataFrameWidth];

			fillDataArrayFromResultSet(rset, data);
			bmp.getDataFrame().setData(data); // Atribui o array (esta operańŲo gera evento para os elementos ouvintes)
			rset.close();
			// The PK was just read from the database, so it is marked unchanged.
			bmp.setPkHasChanged(false);	// PK foi lida do BD... nŃo foi alterada

			if ( useStatementCache ) {
				// Clean Statement for next use.
				pstm.clearParameters();
				pstm.clearWarnings();
			}

		} catch (SQLException e) {
			// An SQLException becomes recoverable only when the columns missing from the database
			// explain it; otherwise it is rethrown as a PersistenceException.
			if (missingDatabaseColumns(jdbcWrapper)) {
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			} else {
				PersistenceException.throwMe(e);
			}
		} finally {
			jdbcWrapper.closeSession();
		}
	}
	
}
