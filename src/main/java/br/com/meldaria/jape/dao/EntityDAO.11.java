package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.core.EntityConfigurationProvider;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {
    
    private static final boolean GENERATE_FAKE_NUMERIC_KEY = Boolean.parseBoolean(System.getProperty("jape.generate.fake.numeric.key", "TRUE"));

    private static ThreadLocal currentFinder;

    private ThreadLocal loadOnFindCache;

    private InstanceManager instanceManager;
    private BMPInstanceCache bmpInstanceCache;
    private EntityKeyGenerator entityKeyGenerator;
    private EntityMetaData entity;

    private SQLProvider sqlProvider;
    private ScriptEvaluer scriptEvaluer;
    private long lastDDLForMainTable;
    private Map newEntityList;
    private boolean hasTransientFields;
    private boolean touchedReferences;
    private boolean useInstanceCache;
    private boolean useStoredProcedureToQuery;
    private boolean reloadAfterWrite = true;
    private int dataFrameWidth;

    private int databaseType;
    private Map entityTables;
    private String schemaName;

    private static EntityConfigurationProvider entityConfigProvider;

    private Collection populateLoadOnFindCache(ResultSet rset, boolean buildPKList) throws Exception {

        ResultSetMetaData rsetMeta= rset.getMetaData();

        int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
        int transientFieldsSqlTypeCount = sqlProvider.getTransientFieldsSqlTypeByName().size();

        FinderWrapper finder = (FinderWrapper) currentFinder.get();
        FinderWrapper.Pagination pagination = null;
        if (finder != null) {
            pagination = finder.getPagination();
        }

        //Se for uma consulta paginada controlada adiciona uma coluna a mais
        if(pagination != null) {
            // A controlled paginated query carries one extra column beyond persistent plus
            // transient fields, so the expected width is their sum plus one; any other width
            // aborts before a single row is read.
            if (rsetMeta.getColumnCount() != persistentFieldsCount + transientFieldsSqlTypeCount + 1) {
                throw new PersistenceError("Conjunto de resultados com largura (" + rsetMeta.getColumnCount() + ") diferente do EntityDataFrame (" + persistentFieldsCount + "): " + entity.getName());
            }
        } else {
            if (rsetMeta.getColumnCount() != persistentFieldsCount + transientFieldsSqlTypeCount) {
                throw new PersistenceError("Conjunto de resultados com largura (" + rsetMeta.getColumnCount() + ") diferente do EntityDataFrame (" + persistentFieldsCount + "): " + entity.getName());
            }
        }

        Map dataFramesCache = new HashMap();

        Collection listOfPrimaryKeys = null;
        if (buildPKList) {
            listOfPrimaryKeys = new ArrayList();
        }

        int rowCounter = 0;
        // A do-while is used because the caller has already advanced the cursor to the first row;
        // calling this on an empty result set would read an invalid row.
        do {
            //Verifica se estamos em uma consulta paginada e seta o fim da página
            if(pagination != null && rowCounter >= pagination.getPageSize()) {
                pagination.setMorePage(true);
                break;
            }
            Object[] dataArray = new Object[dataFrameWidth];
            fillDataArrayFromResultSet(rset, dataArray);

            EntityPrimaryKey key = buildPrimaryKey(dataArray);
            // Rows that build the same primary key overwrite each other in the cache, but the key
            // list still receives one entry per row.
            dataFramesCache.put(key, dataArray);

            if (buildPKList) {
                listOfPrimaryKeys.add(key);
            }

            rowCounter++;
        } while (rset.next());

        // Frames go to the current session's cache when one exists; only without a session are
        // they kept in the thread-local, which replaces any earlier map on that thread.
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().addToLoadOnFindCache(entity, dataFramesCache);
        } else {
            loadOnFindCache.set(dataFramesCache);
        }

        return listOfPrimaryKeys;
    }
    

    /**
     * Binds database column metadata to every field descriptor, registers scripted fields and
     * references, and records the main table's last DDL time. The connection is always closed in
     * the finally block, even on failure.
     */
    private void populateRuntimeMetadata() throws Exception {
        JdbcWrapper jdbc = null;

        try {
            Map fieldsByColumn = sqlProvider.getPersistentFieldsByColumn();

            jdbc = buildJdbcWrapper();
            jdbc.openSession();

            Connection conn = jdbc.getConnection();
            DatabaseMetaData md = conn.getMetaData();

            execRuntimeConfig(conn);

            String schemaName = getSchemaName(md);
            // Table names are stored upper-cased as both key and value; registryTXUpdate iterates
            // these values to mark tables as updated.
            entityTables = Collections.synchronizedMap(new HashMap());

            //Percorre todas as entidades e pega os metadados de cada uma
            Map entityObjects = entity.getEntityObjects();
            log("schema name="+schemaName);
            Iterator entityIter = entityObjects.entrySet().iterator();
            while (entityIter.hasNext()) {
                EntityObject entityObject = (EntityObject) ((Map.Entry)entityIter.next()).getValue();
                String table = entityObject.getTable().toUpperCase();
                entityTables.put(table, table);

                log("getting metadata for table " + table);

                Map foreingKeys = new HashMap();
                // Imported keys are read before the columns so each column can be flagged as a
                // foreign key in the loop below.
                ResultSet rset = md.getImportedKeys(null, schemaName, table);

                while (rset.next()) {
                    foreingKeys.put(rset.getString("FKCOLUMN_NAME"), null);
                }
                rset.close();

                
                //get metadata for columns of this table
                rset = md.getColumns(null, schemaName, table, null);
                // A table that returns no column rows means the schema or table name did not
                // resolve, so loading stops instead of leaving every field without metadata.
                if (!rset.next()) {
                    throw new PersistenceError("JAPE não conseguiu obter informações no banco de dados sobre a entidade '" + entity.getName() + "'.");
                }
                Map autoIncCols = null;
                // Identity columns are only looked up when databaseType is 1; for any other type
                // autoIncCols stays null and setIdentity is never called.
                if (databaseType == 1) {
                    autoIncCols = getAutoIncColumnByName(table, jdbc);
                }
                do {
                    String columnName = rset.getString("COLUMN_NAME").toUpperCase();
                    StringBuffer fullColumnName = new StringBuffer(entityObject.getName());
                    fullColumnName.append('.');
                    fullColumnName.append(columnName);
                    // Descriptors are keyed as "objectName.COLUMN"; database columns not mapped by
                    // the entity find no descriptor and are skipped.
                    EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) fieldsByColumn.get(fullColumnName.toString());
                    
                    if(descriptor != null) {
                        DBColumnMetadataImpl metadata = new DBColumnMetadataImpl();
                        
                        String defValue = StringUtils.getEmptyAsNull(rset.getString("COLUMN_DEF"));
                        metadata.setColumnSize(rset.getInt("COLUMN_SIZE"));
                        metadata.setDecimalDigits(rset.getInt("DECIMAL_DIGITS"));
                        metadata.setSqlDataType(rset.getShort("DATA_TYPE"));
                        if (databaseType == 1) {
                        	metadata.setIdentity(autoIncCols.containsKey(columnName));
                        }
                        
                        descriptor.setColumnMetadata(metadata);
                        
                        EntityField field = descriptor.getField();
                        
                        // With databaseType 0, a field of type 1 stored in a CLOB or long
                        // character column is capped at 4000 unless its user object sets
                        // "trimlongfield" to false. In that case a reported size of 0 becomes
                        // Integer.MAX_VALUE so length checks do not reject every value.
                        if (databaseType==0 && field.getType() == 1 && (
                            		isCLOBTypeAtDatabase(metadata.getSqlDataType()) || isLongCharTypeAtDatabase(metadata.getSqlDataType()))) {
                        	//Todos os valores são truncados para 4000, até prova do contrário
                        	boolean trim = true;
                        	Object userObj = field.getUserObject();
                        	if (userObj instanceof Map && ((Map) userObj).containsKey("trimlongfield")) {
                        		trim = (Boolean) ((Map)userObj).get("trimlongfield"); 
                        	}
                        	if (trim) {
                        		metadata.setColumnSize(4000);	
                        	} else if (metadata.getColumnSize() == 0) {
                        		metadata.setColumnSize(Integer.MAX_VALUE);
                        	}
                        }

                        if(!field.isTransient() && foreingKeys.containsKey(columnName)) {
                            descriptor.setForeingKey(true);
                        }

                        metadata.setJapeType(field.getType());

                        // Columns of field types 3 and 4 never receive a database default.
                        if (defValue != null && descriptor.getField().getType() != 4 && descriptor.getField().getType() != 3) {
                            metadata.setDefaultValue(buildDefaultValue(descriptor.getField(), defValue.trim()));
                        }

                        //se existir expressão script para este campo
                        if(StringUtils.getEmptyAsNull(field.getExpression()) != null) {
                            scriptEvaluer.addField(descriptor);
                            metadata.setScripted(true);
                        }

                        // Only an explicit "NO" makes the column non-nullable; any other
                        // IS_NULLABLE text, including an empty one, counts as nullable.
                        metadata.setNullable(!rset.getString("IS_NULLABLE").trim().equalsIgnoreCase("NO"));

                        log(field.getName() + ": nullable=" + metadata.isNullable() + ", default=[" + metadata.getDefaultValue() + "]");

                        if (Boolean.valueOf(System.getProperty("jape.dump.metadata"))) {
                            log(fullColumnName + ": type=" + metadata.getSqlDataType() + ", size=" + metadata.getColumnSize() + ", dec=" + metadata.getDecimalDigits() + ", japeType=" + metadata.getJapeType());
                        }
                    }
                    
                    
                } while (rset.next());
                JdbcUtils.closeResultSet(rset);
            }

            Map transientFields = sqlProvider.getTransientFieldsByName();

            Iterator transientIter = transientFields.entrySet().iterator();
            while(transientIter.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor)((Map.Entry)transientIter.next()).getValue();
                EntityField field = pd.getField();
                DBColumnMetadataImpl cmd = new DBColumnMetadataImpl();
                cmd.setColumnSize(field.getSize());
                cmd.setJapeType(field.getType());
                cmd.setSqlDataType((short)field.getSqlType());
                cmd.setNullable(true);
                cmd.setDefaultValue(null);

                //se existir uma sqlExpression então não deve ser atualizado
                if (!pd.isSqlExpression() && StringUtils.getEmptyAsNull(field.getExpression()) != null) {
                    scriptEvaluer.addField(pd);
                    cmd.setScripted(true);
                }
                
                pd.setColumnMetadata(cmd);
            }

            Iterator allFieldsIter = sqlProvider.getAllFieldsByName().entrySet().iterator();
            while(allFieldsIter.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor)((Map.Entry)allFieldsIter.next()).getValue();
                // Fields without metadata are only logged, not rejected, so the type check is
                // skipped for them and they carry null metadata from here on.
                if (pd.getColumnMetadata() == null) {
                    logAnyway("Metadados para '" + entity.getName() +"->"+ pd.getField().getName() + "' não inicializados. [Tabela= " + pd.getField().getParentObject().getTable() +"]");
                } else {
                    assertFieldType(pd);
                }
            }

            Map allFields = sqlProvider.getAllFieldsByName();
            Iterator referenceIter = entity.getEntityReferences().entrySet().iterator();
            while(referenceIter.hasNext()) {
                EntityReference reference = (EntityReference)((Map.Entry)referenceIter.next()).getValue();

                String condition = StringUtils.getEmptyAsNull(reference.getCondition());

                if(condition != null) {
                    scriptEvaluer.addReference(reference);
                }

                Iterator linkIter = reference.getMembers().iterator();
                while(linkIter.hasNext()) {
                    ReferenceLink link = (ReferenceLink) linkIter.next();
                    if(StringUtils.getEmptyAsNull(link.getLocalField()) != null) {
                        EntityPropertyDescriptor fd = (EntityPropertyDescriptor)allFields.get(link.getLocalField());
                        // Every non-empty local field in a reference link must name an existing
                        // field; otherwise initialization fails with the entity and field names.
                        if(fd == null) throw new Exception(entity.getName() +": ReferenceLink não encontrado: "+ link.getLocalField());
                        fd.addReference(reference);
                    }
                }
            }

            lastDDLForMainTable = getLastDDL(jdbc);
            EntityDAOLocator.getSingleton().registryTableUses(this);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    private void execRuntimeConfig(Connection c) throws Exception{
        // The provider class is resolved once and kept in a static field, so every DAO after the
        // first reuses that instance.
        if (entityConfigProvider == null) {
            String clazz = StringUtils.getEmptyAsNull(Jape.getSingleton().getParameter("entity.config.provider.impl"));
            if (clazz != null) {
                entityConfigProvider = (EntityConfigurationProvider) ClasspathUtils.getClassFromContextClassLoader(clazz).newInstance();
            }
        }
        if (entityConfigProvider != null) {
            entityConfigProvider.configureDAO(c, this);
            useStoredProcedureToQuery = entityConfigProvider.useStoredProcedureToQuery(c, entity);
            reloadAfterWrite = entityConfigProvider.reloadEntityAfterWrite(c, entity);
        }
    }
    

    private boolean isCLOBTypeAtDatabase(int sqlType) {
    	return sqlType == Types.NCLOB || sqlType == Types.CLOB;
    }
    
    private boolean isLongCharTypeAtDatabase(int sqlType) {
    	return sqlType == Types.LONGVARCHAR || sqlType == Types.LONGNVARCHAR;
    }


    private long getLastDDL(JdbcWrapper jdbc) throws Exception {
        long result = 0;

        // Only databaseType 0 queries user_objects; every other type returns 0.
        if (databaseType == 0) {
            EntityObject mainObj = (EntityObject) entity.getEntityObject(entity.getMainObject());

            if (JapeSession.hasCurrentSession()) {
                // Within a session the value is cached under a per-table property, so repeated DAO
                // setups in one session query the catalog once.
                Long lastDDL = (Long) JapeSession.getProperty("jape.internals.lastddl." + mainObj.getTable().toUpperCase());
                if (lastDDL != null) {
                    return lastDDL;
                }
            }

            PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT LAST_DDL_TIME FROM user_objects WHERE UPPER(object_name) = ?");
            pstm.setString(1, mainObj.getTable().toUpperCase());
            ResultSet rset = pstm.executeQuery();
            if (rset.next()) {
                // A table with no row in user_objects keeps result 0, and that 0 is also cached in
                // the session.
                result = rset.getTimestamp(1).getTime();
            }
            pstm.close();

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty("jape.internals.lastddl." + mainObj.getTable().toUpperCase(), new Long(result));
            }
        }

        return result;
    }

    private void populateStatementWithManyKeys(PreparedStatement pstm, Collection notAtCacheList) throws Exception {
        int parameterIndex = 1;
        Iterator keyIter = notAtCacheList.iterator();
        while(keyIter.hasNext()) {
            EntityPrimaryKey key = (EntityPrimaryKey)keyIter.next();
            Object[] pkvalues = key.getValues();
            injectPKValuesOnStatement(pstm, pkvalues, parameterIndex);
            // Parameters are bound key after key. Example: three keys with two columns each fill
            // indexes 1 to 6, so the statement must hold that many placeholders in the same order.
            parameterIndex += pkvalues.length;
        }
    }

    private void processTransientFields(AbstractBMPEntity bmp) throws Exception {
        processTransientFields(bmp, false);
    }

    private void processTransientFields(AbstractBMPEntity bmp, boolean onlyVolatileFields) throws Exception {
        if (!hasTransientFields) {
            return;
        }

        //faz eval nos Transient Fields
        scriptEvaluer.evalTransientFields(bmp, onlyVolatileFields);
    }
    


    private void registryLoad(AbstractBMPEntity bmp) {
        ResourceLock.LockHandle hnd = null;
        try{
            // The instance manager lock is held while the VO cache and cascade references are
            // invalidated and the entity is marked valid, so other threads do not see a
            // half-refreshed state.
            hnd = ResourceLock.getLockOnObjectReference(instanceManager, 60000);
            bmp.invalidateVOCache();
            invalidateLoadCascadeReferences(bmp);
            if (useInstanceCache) {
                bmpInstanceCache.add(bmp);
            }
            bmp.setValid(true);
            bmp.setLastLoadTime(System.currentTimeMillis());
        } finally {
            ResourceLock.release(hnd);
        }
    }

    private void registryTXUpdate() {
        try {
            Iterator tableIter = entityTables.entrySet().iterator();
            while(tableIter.hasNext()) {
                String tableName = (String)((Map.Entry)tableIter.next()).getValue();
                TXUpdateRegistry.registryTableUpdate(tableName);
            }
        } catch(Exception e) {
            // Checked failures are wrapped in an unchecked exception so callers without a throws
            // clause still see the cause.
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    private void registryUpdate(AbstractBMPEntity bmp) {
        //noop
    }

    private void removeFromNewEntityList(AbstractBMPEntity bmp) {
        synchronized(newEntityList) {
            newEntityList.remove(bmp.getPrimaryKey());
        }
    }

    private Collection removeLongTypeDescriptors(Collection notNullPersistentFields) {
        Collection result = new ArrayList();
        Iterator descriptorIter = notNullPersistentFields.iterator();

        while(descriptorIter.hasNext()) {
            EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)descriptorIter.next();
            int type = descriptor.getField().getType();
            // The list passed in is changed in place: descriptors of types 3 and 4, and type 1
            // stored as CLOB, are moved from it into the returned collection.
            if ((type == 4 || type == 3) || 
            		(type == 1 && isCLOBTypeAtDatabase(descriptor.getColumnMetadata().getSqlDataType()))) {
                descriptorIter.remove();
                result.add(descriptor);
            }
        }

        return result;
    }

    public void runKeyGenerationTask(EntityVO vo, JdbcWrapper jdbcWrapper) throws PersistenceException {
        runKeyGenerationTask(vo, null, jdbcWrapper);
    }

    private void runKeyGenerationTask(EntityVO vo, EntityDataFrame dataFrame, JdbcWrapper jdbcWrapper) throws PersistenceException {
        if (entityKeyGenerator == null) {
            return;
        }

        Object value = null;
        try {
            KeyGenerator generator = getKeyGeneratorInstance();
            // The transaction key-generation lock is registered before taking the generator
            // monitor.
            if (mustUseKeyGenTXLock()) {
                registryKeygenLock((DynamicVO) vo);
            }
            synchronized (generator) {
            	boolean keyWasGenerated = false;
                // In a fake transaction, a single numeric primary key whose generation can be
                // undone skips the real generator, so no real key is used up. A composite key or a
                // non-numeric one still goes through the generator.
                if (GENERATE_FAKE_NUMERIC_KEY && keygenIsUndoable() && JapeSession.hasCurrentSession() && JapeSession.getCurrentSession().isFakeTransaction()) {
                	PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
					EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
					if (pkFields != null && pkFields.length == 1 && pkFields[0].getField().getType() == 2) {
						//short-circuit gerador de chaves
						value = generateFakeNumericKeyValue(pkFields[0]);
						keyWasGenerated = true;
					}
				} 
                if (!keyWasGenerated) {
                	value = generator.generateKey(new KeyGenerateEvent(this, jdbcWrapper, vo));
                }
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

        // A generator that returns null aborts the insert rather than writing a null key.
        if(value == null){
            throw new PersistenceException("Geração de chave automática não retornou um valor válido para a entidade '" + entity.getName() + "'.");
        }
        EntityPropertyDescriptor bindField = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
        ((DynamicVO) vo).setProperty(bindField.getField().getName(), value);
        if (dataFrame != null) {
            Object[] data = dataFrame.getData();
            // When a data frame is given, the key is also written into its slot so the frame and
            // the VO hold the same value.
            data[bindField.getDataFrameIndex()] = value;
        }
    }

	private Object generateFakeNumericKeyValue(EntityPropertyDescriptor epd) {
		JapeSession thisSession = JapeSession.getCurrentSession();
		String txPropName = "fake_tx.last.pk_value:" + entity.getFullName();
		BigDecimal lastValue = (BigDecimal)thisSession.getTxProperty(txPropName);
		BigDecimal result = null;
		// Each later fake key in the transaction is one more than the last one, counted per entity
		// full name.
		if (lastValue != null) {
			result = lastValue.add(BigDecimal.ONE);
		} else {
			//A primeira da transação começa com o menor valor que a coluna comporta
			int datalen = epd.getColumnMetadata().getColumnSize();
			if (databaseType == 0) {
				// The first fake key is the most negative value the column can hold, built from
				// its size. Example: size 5 gives -99999 and the next is -99998. This keeps fake
				// keys far from the positive range that real keys use.
				result = new BigDecimal("-" + StringUtils.replicate("9", datalen));
			} else if (databaseType == 1) {
				DBColumnMetadata dbcm = epd.getColumnMetadata();
				switch (dbcm.getSqlDataType()) {
					case Types.NUMERIC:
					case Types.DECIMAL:
						result= new BigDecimal("-" + StringUtils.replicate("9", datalen));
						break;
					case Types.INTEGER:
						// Fixed-width integer columns start at the minimum of their Java type,
						// because their column size does not give a digit count.
						result= BigDecimal.valueOf(Integer.MIN_VALUE);
						break;
					case Types.SMALLINT:
						result= BigDecimal.valueOf(Short.MIN_VALUE);
						break;
					default:
						throw new IllegalStateException("generateFakeNumericKeyValue() + SQLServer não preparado para coluna do tipo: " + dbcm.getSqlDataType());
				}
			} else {
				throw new IllegalStateException("generateFakeNumericKeyValue() não preparado para esse banco de dados: " + databaseType);
			}
		}
		thisSession.addTxProperty(txPropName, result);
		return result;
	}

	private void setTypedSqlParameter(PreparedStatement pstm, int paramIndex, Object paramValue) throws Exception {
        // A null here is an internal error; SQL nulls must come as a NullParameter so that a typed
        // setNull can be issued.
        if(paramValue == null) throw new PersistenceError("Erro interno: PreparedStatement com parâmetro nulo na entidade '" + entity.getName() + "'.");

        if(paramValue instanceof String) {
            pstm.setString(paramIndex, (String)paramValue);
        } else if(paramValue instanceof BigDecimal) {
            pstm.setBigDecimal(paramIndex, (BigDecimal) paramValue);
        } else if (paramValue instanceof Timestamp) {
            pstm.setTimestamp(paramIndex, (Timestamp) paramValue);
        } else if (paramValue instanceof NullParameter) {
            pstm.setNull(paramIndex, ((NullParameter)paramValue).getSQLType());
        } else {
            pstm.setObject(paramIndex, paramValue);
        }
    }

    private void syncWithDatabase(AbstractBMPEntity bmp) throws Exception {
        // When any table was updated in the transaction, the entity is always reloaded, even if it
        // is still marked valid.
        if(hasAnyTableUpdatedOnTX()) {
            loadObject(bmp, true);
        } else {
            if(!bmp.isValid()) {
                loadObject(bmp, true);
            }
        }
    }

    private void touchReferences() throws Exception {
        Map refMap = entity.getEntityReferences();
        Iterator referenceIter = refMap.entrySet().iterator();
        while(referenceIter.hasNext()) {
            EntityReference ref = (EntityReference)((Map.Entry)referenceIter.next()).getValue();
            
            // References are resolved one by one, and a failure is only logged, so one
            // unresolvable reference does not stop the others from resolving.
            try {
                getRelationshipManager(ref.getName());
            } catch (Exception e) {
                logAnyway("'" + ref.getName() + "' não pôde ser resolvida.");
            }
        }
        touchedReferences = true;
    }

}
