package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.EntityMetadataValidator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.ResourceLock;

import java.io.CharArrayReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO
{
  private Collection daoListeners;
  private EntityKeyGenerator entityKeyGenerator;
  private EntityMetaData entity;
  private EventDispatcher eventDispatcher;
  private SQLProvider sqlProvider;
  private ThreadLocal loadOnFindCache;
  private long lastDDLForMainTable;
  private boolean lazyInitialized;
  private boolean useInstanceCache;
  private boolean useLoadOnFind;
  private int dataFrameWidth;
  private int databaseType;
  private int databaseVersion;
  private boolean insertStatementIsCacheable = true;

  /**
  * Insere uma nova linha no banco. Executa o modelo de insert descrito.
  * @return A chave primária do elemento inserido.
  * @throws PersistenceException
  */
  public EntityPrimaryKey insertDatabaseRow(AbstractBMPEntity bmp, EntityVO vo) throws PersistenceException{
    JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
    EntityPrimaryKey key = null;
    try{
      EntityDataFrame dataFrame = bmp.getDataFrame();
      jdbcWrapper.openSession();
      if (!isPrimaryKeyFilled((DynamicVO)vo)){
        runKeyGenerationTask(vo, dataFrame, jdbcWrapper);
      } else {
        //Verifica se não está sendo inserido um registro duplicado
        EntityPrimaryKey incomingKey = getPrimaryKeyFromValueObject((DynamicVO) vo);

        // On Oracle no existence query is made up front; a duplicate is caught later from the
        // ORA-00001 error of executeUpdate, which also reports unique index violations.
        if (!isOracle() && (entityExistsAtDatabase(incomingKey, jdbcWrapper))) {
          throw new PersistenceException((entity.getDescription()!=null ? entity.getDescription() : entity.getName()) + " já existe no banco de dados: "+incomingKey);
        }
      }

      // Insertion events are dispatched only inside a JapeSession that does not ignore them for
      // this entity; listeners may change the VO, so it is copied back into the BMP right after.
      if(JapeSession.hasCurrentSession() && !JapeSession.getCurrentSession().mustIgnoreInsertionEvents(entity.getName()))
      {
        eventDispatcher.dispatchEvent(0, jdbcWrapper, vo);
      }

      //Qualquer alteração no vo, deve ser enviada denovo para o BMP
      setValueObject(vo,bmp,18,false);

      String statementCacheKey = entity.getName()+".INSERT";
      // The prepared statement is only reused when the connection is a ReusableConnection and
      // inserts are cacheable; the field list must then match the cached SQL, which is why
      // getFieldsToPersist is told about the cache.
      boolean useSessionStatementCache = insertStatementIsCacheable && jdbcWrapper.getConnection() instanceof ReusableConnection;
      Collection fieldsToPersist = getFieldsToPersist(dataFrame,useSessionStatementCache);

      if (fieldsToPersist.size()==0) throw new PersistenceError("Impossivel criar entidade, todos os campos persistentes estão nulos: "+entity.getName());

      //Oracle anterior à versão 10: as colunas longas são gravadas depois do insert
      Collection longTypeDescriptors = null;
      // Before Oracle 10 the long columns are taken out of the insert and written afterwards by
      // updateLOBColumns; long fields that are null are dropped here, since there is nothing to
      // write later.
      if (isOracle() && databaseVersion < 10){
        longTypeDescriptors = removeLongTypeDescriptors(fieldsToPersist);
        Object[] data = dataFrame.getData();
        for (Iterator ite = longTypeDescriptors.iterator(); ite.hasNext();){
          EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)ite.next();
          EntityField field = descriptor.getField();
          Object fieldData = data[descriptor.getDataFrameIndex()];
          if (fieldData == null) ite.remove();
        }
      }

      // Checked again because removing the long columns may leave no column at all for the INSERT.
      if (fieldsToPersist.size()==0) throw new PersistenceError("Impossivel criar entidade, somente campos de tipo longo foram detectados como não-nulos: "+entity.getName());

      PreparedStatement pstm = null;
      if (useSessionStatementCache){
        // A cached statement is keyed only by entity name plus ".INSERT", so every insert of this
        // entity on this connection shares it; parameters are cleared after a successful run.
        pstm = (PreparedStatement) ((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(statementCacheKey);
      }

      if (pstm == null){
        String insertSQL = sqlProvider.buildInsertEntitySQL(fieldsToPersist);
        log(insertSQL);
        pstm = jdbcWrapper.getPreparedStatementForSearch(insertSQL);
        if (useSessionStatementCache) ((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(statementCacheKey,(AutoCloseableStatement)pstm);
      }

      Object[] data = dataFrame.getData();
      int parameterIndex = 1;
      for (Iterator ite = fieldsToPersist.iterator();ite.hasNext();){
        EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)ite.next();
        EntityField field = descriptor.getField();

        Object fieldData = data[descriptor.getDataFrameIndex()];
        switch (field.getType()) {
          case 3:
            if (fieldData != null){
                    pstm.setBytes(parameterIndex++,(byte[])fieldData);
            }else{
                    pstm.setBytes(parameterIndex++, null);
            }break;
          case 4:
           // For BLOB columns the char[] is sent as ISO-8859-1 bytes, one byte per char, so chars
           // above 255 cannot be stored as they are; other long text columns go as a character
           // stream with the array length.
           if (descriptor.getColumnMetadata().getSqlDataType() == java.sql.Types.BLOB){
                   if (fieldData != null){
                           String s = new String((char[])fieldData);
                           pstm.setBytes(parameterIndex++, s.getBytes("ISO-8859-1"));
                   }else{
                           pstm.setBytes(parameterIndex++, null);
                   }
           }else{
                   if (fieldData != null){
                   	pstm.setCharacterStream(parameterIndex++,new CharArrayReader((char[])fieldData),((char[])fieldData).length);
           } else {
                   	pstm.setNull(parameterIndex++, java.sql.Types.CLOB);
           }
          }break;
          // Parameters are bound in the order of fieldsToPersist, which must be the same order
          // used to build the INSERT SQL.
          default:
            if (fieldData != null){
          	  // A string field whose column is a CLOB-like type is sent as a character stream
          	  // instead of setObject.
          	  if (field.getType() == 1 && isCLOBTypeAtDatabase(descriptor.getColumnMetadata().getSqlDataType())){
            	  char[] asVChar = ((String) fieldData).toCharArray();
            	  pstm.setCharacterStream(parameterIndex++, new CharArrayReader(asVChar), asVChar.length);
              }else if (field.isUnixTimestamp()){
                pstm.setBigDecimal(parameterIndex++, toUnixTime((Timestamp) fieldData));
              }else if (field.isDateOnly() && field.getType() == 0){ //Não passar horas
            	  // Date-only timestamps go as java.sql.Date so the time part is not stored.
            	  pstm.setDate(parameterIndex++, new Date(((Timestamp)fieldData).getTime()));
              }else{
                if (field.getType() == 2){
            	  //Recria o valor como BigDecimal simples
            	  if (fieldData instanceof BigDecimal){
            	    // The value is rebuilt from its string form so that a BigDecimal subclass is
            	    // sent as a plain BigDecimal with the same digits and scale.
            	    fieldData = new BigDecimal(fieldData.toString());
            	  }
            	  pstm.setBigDecimal(parameterIndex++, (BigDecimal)fieldData);
                }else{
                  pstm.setObject(parameterIndex++, fieldData);
                }
              }
            } else {
              //Campos nulos: informa o tipo SQL conforme o tipo do campo
              switch(field.getType()){
                case 0:{
                  pstm.setNull(parameterIndex++, java.sql.Types.DATE);
                  break;
                }
                case 1:{
                  pstm.setNull(parameterIndex++, java.sql.Types.VARCHAR);
                  break;
                }
                case 2:{
                  pstm.setNull(parameterIndex++, java.sql.Types.NUMERIC);
                  break;
                }
                default: throw new PersistenceError("Tipo de campo não suportado para insert com statemtent cache: "+field.getType()+" ("+entity.getName()+"->"+field.getName()+")");
              }
            }
        }
      }

      // checkDatabaseTX is called with true before and false after executeUpdate, bracketing the
      // write.
      checkDatabaseTX(true, jdbcWrapper);

      int updatedRowsCount = 0;

      try{
        updatedRowsCount = pstm.executeUpdate();
      } catch (SQLException e){
        String msg = e.getMessage();
        if (isOracle() && msg != null && msg.indexOf("ORA-00001")>-1){
          PersistenceException pe = new PersistenceException((entity.getDescription()!=null ? entity.getDescription() : entity.getName())+" já existe no banco de dados ou um índice único foi violado: "+buildPrimaryKey(data));
          pe.initCause(e);
          throw pe;
        }else throw e;
      }
      // Zero affected rows is an error except for database type 1, where the update count is not
      // relied on.
      if (updatedRowsCount == 0 && databaseType != 1) {
        PersistenceError error = new PersistenceError("Erro ao criar entidade '"+entity.getName()+"' no banco de dados. [LastUpdateCount = 0]");
        error.initCause(pstm.getWarnings());
        throw error;
      }

      checkDatabaseTX(false, jdbcWrapper);

      if (useSessionStatementCache){
        pstm.clearParameters();
        pstm.clearWarnings();
      }

      // With an externally generated key the key is read back from the database after the insert;
      // otherwise it comes from the data frame values.
      if (hasExternalKeyGeneration()){
        key = getExternalGeneratedKey(data, jdbcWrapper);
      } else {
        key = buildPrimaryKey(data);
      }


      //Grava as colunas longas retiradas do insert
      if (longTypeDescriptors != null && !longTypeDescriptors.isEmpty()){
        // Long columns are written with the key just obtained, so this must run after the key is
        // known.
        updateLOBColumns(jdbcWrapper, longTypeDescriptors, key.getValues(), data, sqlProvider.getPkWhereSQL());
      }

      ((DynamicVO)vo).setPrimaryKey(key);
      // The BMP is marked clean only after the row, any long columns and the VO key are all set.
      bmp.setClean();
    } catch (Exception e){
      // Any failure, checked or not, is rethrown as a persistence exception; the session is closed
      // in every case.
      PersistenceException.throwMe(e);
    }finally {
      jdbcWrapper.closeSession();
    }
    return key;
  }
  /**
   * Determina se a entidade depende de uma chave gerada externamente
   */
  private boolean hasExternalKeyGeneration(){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    for (int i=0; i<pkFields.length; i++){
      if (pkFields[i].getField().isExternalKeyGen()){
        return true;
      }
    }
    return false;
  }
  /**
  * Insere a entidade na base de dados, em um ciclo de vida completo.
  * @return A chave primária do elemento inserido.
  * @throws PersistenceException
  */
  public EntityPrimaryKey insertEntity(AbstractBMPEntity bmp, EntityVO vo) throws PersistenceException{
    EntityPrimaryKey key = null;
    // A fresh data frame of dataFrameWidth slots replaces any previous data before inserting, so
    // values from an earlier state do not leak into the row.
    Object[] data = new Object[dataFrameWidth];
    bmp.getDataFrame().makeClean();
    bmp.getDataFrame().setData(data);
    key = insertDatabaseRow(bmp, vo);
    // Timestamp update and cache invalidation run only if the insert did not throw.
    updateTimestamp();
    invalidateCacheOfOtherEntities();
    return key;
  }
  /**
   * Verifica se a referencia passada como parâmetro é de um para um
   */
  public boolean isOneToOneRelationType(String path) throws PersistenceException{
    try{
      // A dotted path is followed reference by reference; for "a.b.c" reference "a" must be 1:1
      // here and "b.c" is checked on the target DAO.
      int dotIndex = path.indexOf('.');
      if (dotIndex == -1){
        RelationshipManager relationshipManager = getRelationshipManager(path);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        return relationshipManager.getReference().getRelationType() == 0;
      } else {
        String localReferenceName = path.substring(0,dotIndex);
        RelationshipManager relationshipManager = getRelationshipManager(localReferenceName);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        if (relationshipManager.getReference().getRelationType() != 0){
          return false;
        } else {
          EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
          // Recursion ends at the last segment, whose relation type alone decides the result.
          return targetDAO.isOneToOneRelationType(path.substring(dotIndex+1));
        }
      }
    } catch (Exception e){
      PersistenceException.throwMe(e);
    }
    return false;//nunca chega aqui
  }
  /**
   * Verifica se a referencia passada como parâmetro é de um para um ou uma simulada
   * de 1:1 apenas por um dado (ou n) atributos serem únicos
   * Retorna o relationship manager da referência que gerou o 1:1 ou nulo, caso a relação não seja
   * realmente 1:1
   */
  public RelationshipManager getJoinableOneToOneRelation(String path) throws PersistenceException{
    try{
      int dotIndex = path.indexOf('.');
      if (dotIndex == -1){
        RelationshipManager relationshipManager = getRelationshipManager(path);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+getEntityName());
        }
        // For the last segment the manager is returned without checking its relation type.
        return relationshipManager;
      } else {
        String localReferenceName = path.substring(0,dotIndex);
        RelationshipManager relationshipManager = getRelationshipManager(localReferenceName);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        // A reference that is not 1:1 still continues if it forces 1:1 cardinality; otherwise the
        // whole path yields null.
        if (relationshipManager.getReference().getRelationType() != 0 && !relationshipManager.getReference().isForceOneToOneCardinality()){
          return null;
        } else {
          EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
          return targetDAO.getJoinableOneToOneRelation(path.substring(dotIndex+1));
        }
      }
    } catch (Exception e){
      PersistenceException.throwMe(e);
    }
    return null;//nunca chega aqui
  }

  /**
  * Verifica se o valueObject informado possui a chve primária preenchida
  */
  public boolean isPrimaryKeyFilled(DynamicVO vo){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    for (int i=0; i<pkFields.length; i++) {
      Object pkElementValue = vo.getProperty(pkFields[i].getField().getName());
      // A single null key element is enough to count the key as not filled.
      if (pkElementValue == null) return false;
    }
    return true;
  }
  /**
  * Verifica se o mapa de valores informado possui a chve primária preenchida
  */
  public boolean isPrimaryKeyFilled(Map values){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    for (int i=0; i<pkFields.length; i++) {
      Object pkElementValue = values.get(pkFields[i].getField().getName());
      if (pkElementValue == null) return false;
    }
    return true;
  }
  /**
  * Determina se um campo faz parte ou nao da chave primaria da entidade
  */
  public boolean isPrimaryMember(String fieldName){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
    for (int i=0; i<pkFields.length; i++){
      // Field names are compared without regard to case.
      if (pkFields[i].getField().getName().equalsIgnoreCase(fieldName)) return true;
    }
    return false;
  }
  /**
   * Determina se a entidade que o vo carrega é transiente
   */
  public boolean isTransient(DynamicVO vo) throws PersistenceException{
    //Se gera chave, nao eh possivel descobrir se existe por PK
    if (entityKeyGenerator != null) return !isPrimaryKeyFilled(vo);
    //Se a chave primaria do vo esta preenchida, entao nao eh transiente
    if (vo.getPrimaryKey() != null){
       return false;
    }
    try{
      // Without a generator the database is queried; a key with a null element means the entity
      // cannot exist yet.
      return !entityExistsAtDatabase(getPrimaryKeyFromValueObject(vo));
    }catch(PKNullElementError e){
      return true;
    }
  }
  /**
  * Determina se o DAO usa cache de instâncias
  */
  public boolean isUseInstanceCache(){
    return useInstanceCache;
  }
  /**
   * Determina se o DAO faz uso da funcionalidade loadonfind
   */
  public boolean isUseLoadOnFind(){
    return useLoadOnFind;
  }

  public void japeInitialized() throws PersistenceException{
  }
  /**
  * Faz a inicialização lazy do DAO.
  */
  public void lazyInitialization(){
    // Double-checked: the flag is read without the lock, then again after acquiring it so only one
    // thread initializes.
    if (!lazyInitialized){
      ResourceLock.LockHandle lockHandle = null;
      try{
        // Waits up to 60000 ms for the lock on this DAO.
        lockHandle = ResourceLock.getLockOnObjectReference(this, 60000L);
        if (!lazyInitialized){ //Evita possibilidade de inicializacao simultanea
          try {
            log("lazy initialization");
            //Informa para o meta data a inicializacao da entidade, gerando a metadata referente.
            entity.getMetaDataProvider().entityLazyInitialized(entity);
            // Metadata is validated before initInstance and populateRuntimeMetadata use it.
            EntityMetadataValidator.validate(entity);//Valida a metadata antes de fazer qualquer uso dela.
            initInstance();
            populateRuntimeMetadata();
            // The flag is set before listeners are notified, so a listener calling back into this
            // DAO does not start initialization again.
            lazyInitialized = true;
            for (Iterator ite = daoListeners.iterator();ite.hasNext();){
              // Listeners are held weakly; those already collected are removed while iterating.
              EntityDAOListener listener = (EntityDAOListener)((WeakReference)ite.next()).get();
              if (listener != null) listener.daoInitialized(this);
              else ite.remove(); //remove a referencia invalida
            }
          } catch (Exception e){
            // Initialization failures are raised as a PersistenceError, and the flag stays false
            // so a later call tries again.
            PersistenceError.throwMe(e);
          }
        }
      } finally {
        ResourceLock.release(lockHandle);
      }
    }
  }
  /**
  * Realiza uma busca no banco referente ao BMP e faz o loade na instancia do objeto solicitado.
  * Quaundo ocorre um loadOnFind, ele popula o cache do loadOnFind do DAO, atraves de JapeSession e tenta recuperar as informações
  * de cache atraves daqui por primaryKey. Nao encontrando ira diretamente no banco.
  */
  public void loadObject(AbstractBMPEntity bmp) throws PersistenceException{
    loadObject(bmp, false);
  }
  /**
  * Realza uma busca no banco referente ao BMP e faz o loade na instancia do objeto solicitado.
  * Se o paramentro forceDataBaseLoad for true, a fonte da buscar sempre será do proprio banco
  * Quaundo ocorre um loadOnFind, ele popula o cache do loadOnFind do DAO, aravés de JapeSession e tenta recuperar as informacoes
  * de cache atraves daqui por primaryKey. Nao encontrando ira diretamente no banco.
  */
  public void loadObject(AbstractBMPEntity bmp, boolean forceDataBaseLoad) throws PersistenceException{
    EntityDataFrame dataFrame = bmp.getDataFrame();
    Object[] dataArray = null; //Objeto de onde os dados serão carregados
    Map finderCache = null;

    try{
      TXObserver.getSingleton().addEntityInstance(bmp);
      EntityPrimaryKey bmpKey = bmp.getPrimaryKey();
      //Verifica se deve tentar o load on find ou nao
      if (!forceDataBaseLoad && useLoadOnFind){
        if (JapeSession.hasCurrentSession()){
          finderCache = JapeSession.getCurrentSession().getFromLoadOnFindCache(entity);
        } else {
          finderCache = (Map)loadOnFindCache.get();
        }

        if (finderCache != null){
          //Tem um cache registrado para ser utilizado
          dataArray = (Object[])finderCache.remove(bmpKey); //Retira do cache, pq os dados devem ser processados apenas uma vez
        }

      } else if (JapeSession.hasCurrentSession()) { //Caso não deva usar o cache, apenas o limpa, se existir
    	  // When the cache is bypassed, the stale entry for this key is dropped so a later load
    	  // does not read old data.
    	  Map sessionLoadOnFindCache = JapeSession.getCurrentSession().getFromLoadOnFindCache(entity);
	      if (sessionLoadOnFindCache != null && sessionLoadOnFindCache.size()> 0){
	        sessionLoadOnFindCache.remove(bmpKey);
	      }
      }

      // The frame is cleared before loading so no old values remain whether data comes from the
      // cache or the database.
      dataFrame.clear();

      if (dataArray != null){
        dataFrame.setData(dataArray);
      } else {
    	if (useLoadOnFind){
    		  	log("loadOnFind falhou para "+ bmpKey);
    	}
        loadFromDatabase(bmp);
      }
      processTransientFields(bmp);
      registryLoad(bmp);
    }catch(Exception e){
      PersistenceException.throwMe(e);
    }
  }
  /**
  * Imprime mensagem para log
  */
  public void log(String msg){
    if (entity.isVerbose() || (Boolean.valueOf(System.getProperty("jape.verbose")).booleanValue()))
    Jape.log(entity.getName()+" :"+msg);
  }
  /**
   * Imprime mensagem para log
   */
  public void logAnyway(String msg){
    Jape.log(entity.getName()+" :"+msg);
  }
  /**
   * Verifica se existe alguma coluna não-existente no banco
   * Esta operação pode ser lenta, pq faz uso do métado jdbc.getColumns
   */
  public boolean missingDatabaseColumns(JdbcWrapper jdbc) throws PersistenceException{
    JdbcWrapper localOpenedJDBC = null;
    try{
      // If the given wrapper points to a different data source, a local one is opened for this
      // entity's source and closed in the finally block.
      if (!jdbc.getDSJndiName().equals(getDSDescriptor().getJndiName())){
        localOpenedJDBC = buildJdbcWrapper();
        localOpenedJDBC.openSession();
        jdbc = localOpenedJDBC;
      }
      // Checa primeiro pela data do último DDL, antes de consultar as colunas do banco
      if (databaseType == 0 && jdbc.getDatabaseVendor().indexOf("mysql")<0){
        long lastDDL = getLastDDL(jdbc);
        if (lastDDL == lastDDLForMainTable) return false;
      }
      DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
      String schema = getSchemaName(dbmd);
      String catName = null;
      // MySQL is searched by catalog name with a null schema pattern.
      if (jdbc.getDatabaseVendor().indexOf("mysql")>-1){ //No MySQL busca pelo catálogo, sem o schemaPattern
        schema = null;
        catName = getMySQLDatabaseName(jdbc.getConnection());
      }
      ResultSet rset = dbmd.getColumns(catName, schema, entity.getEntityObject( entity.getMainObject() ).getTable(), null);
      Map columnsAtDatabase = new HashMap();
      while (rset.next()) {
        // Column names are upper-cased on both sides so the comparison ignores case.
        String columnName = rset.getString("COLUMN_NAME").toUpperCase();
        columnsAtDatabase.put(columnName, null);
      }
      for (Iterator ite = sqlProvider.getPersistentFieldsByColumn().entrySet().iterator(); ite.hasNext();) {
        Map.Entry entry = (Map.Entry)ite.next();
        EntityPropertyDescriptor entProp = (EntityPropertyDescriptor)entry.getValue();
        String persistentColumn = entProp.getField().getName().toUpperCase();
        if (!columnsAtDatabase.containsKey(persistentColumn)) return true;
      }
    }catch(Exception e){
      //Ignora a falha
      return false;
    }finally{
      JdbcWrapper.closeSession(localOpenedJDBC);
    }
    return false;
  }
  /**
   * Retorna o nome do banco atualmente conectado
   * Utilizado no missingDatabaseColumns para o MySQL.
   */
  private String getMySQLDatabaseName(Connection connection) throws Exception{
    // The statement is not closed if the query throws.
    Statement stm = connection.createStatement();
    ResultSet rset = stm.executeQuery("SELECT DATABASE() as name");
      String result = null;
      if (rset.next()) result = rset.getString("name");
    stm.close();
    return result;
  }

  public void notifyParents(){
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew) throws Exception{
    populateDeattachedValueObject(vo, voName, asNew, true, true);
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew, boolean populateDefaults) throws Exception{
    populateDeattachedValueObject(vo, voName, asNew,populateDefaults, true);
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew, boolean populateDefaults, boolean execScripts) throws Exception{
    // execScripts is passed for both of the last two flags.
    populateDeattachedValueObject(vo, voName, asNew,populateDefaults, execScripts, execScripts);
  }
}
