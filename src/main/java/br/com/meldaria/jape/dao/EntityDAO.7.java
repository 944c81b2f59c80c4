package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.util.StringBufferUtil;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {
  private static NotInitializedField notInitializedField;
  private static ThreadLocal currentFinder;

  /**
   * The system property is read once, when the class is loaded. Changing it later has no effect.
   */
  private static boolean supressJoinedColumnsOnQueries = Boolean.getBoolean("jape.supress.joined.columns");

  private BMPInstanceCache bmpInstanceCache;
  private EntityMetaData entity;
  private Map relationshipManagers;
  private SQLProvider sqlProvider;
  private boolean useInstanceCache;
  private boolean useLoadOnFind;
  private int databaseType;
  private boolean validateInteger;

  private class QueryResult {
    PreparedStatement preparedStatement;
    ResultSet resultSet;
  }

  /**
   * Limita a quantidade de registros lidos de um ResultSet, fazendo next()
   * retornar false após o limite.
   */
  private static class LimitedResultSetProxy implements InvocationHandler {
    private ResultSet delegateRSet;
    private int rowCounter;
    private int limit;
    private FinderWrapper finder;

    private LimitedResultSetProxy(ResultSet rset, int limit) {
      this.delegateRSet = rset;
      this.limit = limit;
      // The finder is read from the thread-local once, when the proxy is built, so the proxy
      // reports back to the finder that was active on the creating thread.
      this.finder = (FinderWrapper)currentFinder.get();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object result = null;
      try {
        result = method.invoke(this.delegateRSet, args);
      } catch (InvocationTargetException e) {
        // Unwrapping the reflective wrapper makes callers see the ResultSet's own exception, such
        // as an SQLException, instead of an InvocationTargetException.
        throw e.getCause();
      }
      if (method.getName().equals("next")) {
        rowCounter++;
        // Every call to next() counts, including calls after the delegate has run out. When the
        // count passes the limit, this call returns false and the finder is told the result was
        // cut. With a limit of 3, the fourth next() returns false even if the delegate still has
        // rows.
        if (rowCounter > limit) {
          result = Boolean.FALSE;
          if (finder != null) {
            finder.setLimitedResultSize(limit);
          }
        }
      }
      return result;
    }

  }

  private interface SQLParameterFiller {
    void fillParameters(PreparedStatement statement, String parameterName) throws SQLException;
    Object[] getParams() throws Exception;
  }

  /**
   * Valida os dados do dataFrame em função das definições de largura e tipo
   * do campo no banco de dados.
   */
  private void checkColumnLength(EntityPropertyDescriptor fieldDescriptor, Object columnValue) {
    if (columnValue != null) {
      DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
      if (metadata == null) {
        throw new PersistenceError("Metadados não instanciados para a propriedade " + entity.getName() + "." + fieldDescriptor.getField().getParentObject().getName() + "->" + fieldDescriptor.getField().getName());
      }
      EntityField field = fieldDescriptor.getField();
      switch (field.getType()) {
        case 1:
          String textValue = ((String)columnValue);
          // The length is measured after trim(), so leading and trailing spaces do not count
          // against the column size.
          int len = textValue.trim().length();
          if (len > metadata.getColumnSize()) {
            throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com largura acima do limite: (" + len + " > " + metadata.getColumnSize() + ")");
          }
          break;
        case 2:
          // The sign and the fractional part are dropped before the width check. For -123.45 the
          // value is 123, its string is "123", and the width 3 is compared with the column size.
          long value = ((BigDecimal)columnValue).abs().longValue();
          String stringValue = String.valueOf(value);
          if (validateInteger && (metadata.getSqlDataType() == Types.DECIMAL || metadata.getSqlDataType() == Types.NUMERIC)) {
            // A column of up to 5 digits is held to Short.MAX_VALUE (32767). So 40000 is rejected
            // here even though it has only 5 digits. A column of 6 to 10 digits is held to
            // Integer.MAX_VALUE.
            if (metadata.getColumnSize() <= 5) { // verifica se o valor do campo é maior que o máximo armazenável em um small int
              if (value > Short.MAX_VALUE)
                throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com valor acima do limite: (" + stringValue + " > " + Short.MAX_VALUE + ")");
            } else if (metadata.getColumnSize() <= 10) { // verifica se o valor do campo é maior que o máximo armazenável em um inteiro
              if (value > Integer.MAX_VALUE)
                throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com valor acima do limite: (" + stringValue + " > " + Integer.MAX_VALUE + ")");
            }
          }
          if ( stringValue.length() > metadata.getColumnSize() ) {
            throw new PersistenceError( "Propriedade '" + entity.getName() + "." + field.getName() + "' com largura acima do limite: (" + stringValue.length() + " > " + metadata.getColumnSize() + ")" );
          }
          short dataType = metadata.getSqlDataType();
          // The scale counts trailing zeros, so 1.50 has scale 2 and fails against a column with 1
          // decimal digit.
          if ((dataType == Types.DECIMAL || dataType == Types.NUMERIC) && ((BigDecimal)columnValue).scale() > metadata.getDecimalDigits()) {
            throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com quantidade de dígitos decimais acima do limite: (" + ((BigDecimal)columnValue).scale() + " > " + metadata.getDecimalDigits() + ")");
          }
          break;
      }
    }
  }

  private void checkFieldType(EntityField field, Object newValue) {
    String expectedType = null;
    boolean error = false;
    switch (field.getType()) {
      case 3:
        if (!(newValue instanceof byte[])) {
          expectedType = "byte[]";
          error = true;
        }
        break;
      case 4:
        if (!(newValue instanceof char[])) {
          expectedType = "char[]";
          error = true;
        }
        break;
      case 2:
        if (!(newValue instanceof BigDecimal)) {
          expectedType = "BigDecimal";
          error = true;
        }
        break;
      case 1:
        if (!(newValue instanceof String)) {
          expectedType = "String";
          error = true;
        }
        break;
      case 0:
        if (!(newValue instanceof Timestamp)) {
          expectedType = "Timestamp";
          error = true;
        }
        break;
    }
    if (error) {
      throw new PersistenceError("'" + entity.getName() + "->" + field.getName() + "': Tipo esperado '" + expectedType + "' , tipo recebido '" + newValue.getClass().getName() + "'.");
    }
  }

  private void checkRelationShipKeysUpdate(Map modifiedFields, AbstractBMPEntity bmp) {
    RelationshipContainer relationshipContainer = getRelationshipContainer(bmp.getPrimaryKey());
    if (relationshipContainer != null) {
      Iterator ite = relationshipManagers.entrySet().iterator();
      while (ite.hasNext()) {
        RelationshipManager relationshipManager = (RelationshipManager)((Map.Entry)ite.next()).getValue();
        ReferenceLinkDescriptor[] descriptors = relationshipManager.getDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
          // One modified local field of a link is enough to drop the cached reference for that
          // manager. The break stops the check of that manager's other descriptors.
          if (modifiedFields.get(descriptors[i].getLocalField()) != null) {
            relationshipContainer.clearReference(relationshipManager.getReference().getName());
            break;
          }
        }
      }
    }
  }

  private String compileBshExpression(EntityField field) throws Exception {
    // StringBuffer para montar o corpo do metodo
    StringBuffer buf = new StringBuffer();

    String exp = field.getExpression().trim();
    if (exp.length() > 0) {
      buf.append("private Object evalFieldExp(){");
      buf.append("this.callstack.set( 0, this.caller.namespace );");
      buf.append(exp);
      // A ';' is added unless the expression already ends in ';' or '}', so the generated method
      // body stays well formed. An expression that is blank after trimming yields null.
      char lastChar = exp.charAt(exp.length() - 1);
      if (lastChar != ';' && lastChar != '}') {
        buf.append(';');
      }
      buf.append('}');
      log(buf.toString());
      return buf.toString();
    }
    return null;
  }

  /**
   * Exclui as entidades referenciadas pelo bmp cujas referências estão
   * marcadas com remoção em cascata.
   */
  private void deleteReferences(AbstractBMPEntity bmp) throws PersistenceException {
    try {
      ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
      Iterator ite = voDescriptor.getFieldsIterator();
      while (ite.hasNext()) {
        VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor)ite.next();
        EntityReference reference = voFieldDescriptor.getReference();
        // Only references with bit 1 set in the cascade mask are removed with the owner.
        if (reference != null && ((reference.getCascade() & 1) > 0)) {
          RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
          Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
          // Targets that are views are skipped, even after their link data has been read.
          if (relationshipManager.getTargetEntityDAO().getEntity().isView()) {
            continue;
          }
          // A null link means there is nothing to remove for this reference.
          if (linkData != null) {
            switch (reference.getRelationType()) {
              case 0:
                PersistentLocalEntity entityInstance = relationshipManager.invokeFindByPrimaryKey(linkData);
                if (entityInstance != null) {
                  entityInstance.remove();
                }
                break;

              case 1:
                Collection collectionOfEntities = relationshipManager.invokeFindByReferenceKey(linkData);
                Iterator entities = collectionOfEntities.iterator();
                while (entities.hasNext()) {
                  PersistentLocalEntity persistentEntity = (PersistentLocalEntity)entities.next();
                  persistentEntity.remove();
                }
                break;

              default:
                throw new PersistenceError("Tipo de referencia não suportado em '" + entity.getName() + "'");
            }
          }
        }
      }
    } catch (Exception e) {
      PersistenceException.throwMe(e);
    }
  }

  /**
   * Verifica no banco de dados se dado da entidade existe
   *
   * @return true se o dado existe no banco de dados
   */
  private boolean entityExistsAtDatabase(EntityPrimaryKey key) throws PersistenceException {
    JdbcWrapper jdbcWrapper = buildJdbcWrapper();
    try {
      return entityExistsAtDatabase(key, jdbcWrapper);
    } finally {
      jdbcWrapper.closeSession();
    }
  }

  /**
   * Verifica no banco de dados se dado da entidade existe
   *
   * @return true se o dado existe no banco de dados
   */
  private boolean entityExistsAtDatabase(EntityPrimaryKey key, JdbcWrapper jdbcWrapper) throws PersistenceException {
    ResultSet rset = null;
    boolean result = false;
    try {
      jdbcWrapper.openSession();
      // Only a ReusableConnection keeps the prepared statement between calls. The cache key joins
      // this class and the entity's full name, so each entity has one cached verify statement per
      // connection.
      boolean useConnectionLevelCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
      String cacheKey = this.getClass().getName() + "@entityExistsAtDatabase." + entity.getFullName();
      PreparedStatement pstm = null;
      if (useConnectionLevelCache) {
        pstm = (PreparedStatement)((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
      }
      if (pstm == null) {
        pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getEntityVerifySQL());
        if (useConnectionLevelCache) {
          ((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement)pstm);
        }
      }
      Object[] pkvalues = key.getValues();
      // The key values are bound in key order, starting at parameter 1.
      this.injectPKValuesOnStatement(pstm, pkvalues, 1);
      rset = pstm.executeQuery();
      result = rset.next();
    } catch (Exception e) {
      PersistenceException.throwMe(e);
      return result;
    } finally {
      JdbcUtils.closeResultSet(rset);
    }
    return result;
  }

  private void fillDataArrayFromResultSet(ResultSet rset, Object[] dataArray) throws Exception {
    int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
    Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
    // propriedades simples
    for (int i = 0; i < persistentFieldsCount; i++) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(new Integer(i));
      EntityField field = epd.getField();
      if (field.isLazyLoad()) {
        // Lazy fields get the shared marker instead of being read. Non-lazy columns are read by
        // 1-based position, so array index i matches column i + 1.
        dataArray[i] = notInitializedField;
      } else {
        dataArray[i] = getColumnFromResultSet(rset, epd, field, (i + 1));
      }
    }

    // propriedades compostas (do tipo "SQL Expression")
    Map transientFields = sqlProvider.getTransientFieldsByName();
    Iterator ite = transientFields.entrySet().iterator();
    while (ite.hasNext()) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
      if (epd.isSqlExpression()) {
        EntityField field = epd.getField();
        // SQL expression properties are read by column name and stored at their own data frame
        // index, not by position.
        dataArray[epd.getDataFrameIndex()] = getColumnFromResultSet(rset, epd, field, 0, field.getName());
      }
    }
  }

  /**
   * Retorna os descritores das propriedades lidas do banco de dados: as
   * persistentes, na ordem de índice, e as do tipo "SQL Expression".
   */
  public Collection getFieldDescriptorsForDatabaseLoad() {
    Collection result = new ArrayList();
    int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
    Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
    // propriedades simples
    for (int i = 0; i < persistentFieldsCount; i++) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(new Integer(i));
      epd.getField();
      result.add(epd);
    }

    // propriedades compostas (do tipo "SQL Expression")
    Map transientFields = sqlProvider.getTransientFieldsByName();
    Iterator ite = transientFields.entrySet().iterator();
    while (ite.hasNext()) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
      if (epd.isSqlExpression()) {
        result.add(epd);
      }
    }
    return result;
  }

  /**
   * Executa a consulta de entidades no banco de dados
   *
   * @param sqlCommand comando sql
   * @param orderBy    ordenação: "ORDER BY <columnName> <[ ASC | DESC ][ ASC | DESC ],...>"
   * @return Coleção de ids
   * @throws br.com.meldaria.jape.PersistenceException
   */
  private Collection findEntitiesAtDatabase(String sqlCommand, SQLParameterFiller parameterFiller, String orderBy, int maxResults) throws PersistenceException {
    return findEntitiesAtDatabase(sqlCommand, parameterFiller, orderBy, maxResults, false, false);
  }

  /**
   * Executa a consulta de entidades no banco de dados, aplicando ordenação,
   * paginação e limites de acordo com o tipo de banco de dados
   *
   * @param sqlCommand comando sql
   * @param orderBy    ordenação: "ORDER BY <columnName> <[ ASC | DESC ][ ASC | DESC ],...>"
   * @return Coleção de ids
   * @throws br.com.meldaria.jape.PersistenceException
   */
  private Collection findEntitiesAtDatabase(String sqlCommand, SQLParameterFiller parameterFiller, String orderBy, int maxResults, boolean forUpdate, boolean isFowardOnly) throws PersistenceException {
    Collection result = null;
    JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
    try {
      jdbcWrapper.openSession();
      // A positive maxResults sets the row limit, and a negative one clears it with 0. A zero
      // leaves the wrapper's existing limit in place.
      if ( maxResults > 0 ) {
        jdbcWrapper.setMaxRows(maxResults);
      } else if ( maxResults < 0 ) {
        jdbcWrapper.setMaxRows(0);
      } 
      
      FinderWrapper finder = (FinderWrapper)currentFinder.get();
      FinderWrapper.Pagination pagination = (finder == null ? null : finder.getPagination());
      boolean isBuildExecutableSql = (finder != null && finder.isBuildExecutableSql());
      // In build-executable mode, pagination and limits are not applied. Only ordering and joined
      // columns are injected, and the statement runs without rows being returned.
      if (isBuildExecutableSql) {
        sqlCommand = injectOrderBy(sqlCommand, orderBy);
        sqlCommand = processJoinedColumns(sqlCommand, finder);
      } else if (pagination != null) {

        // MySQL is detected from the vendor string before databaseType is checked. The MSSQL-style
        // branch takes orderBy as a parameter because its pagination builds the ordering itself.
        if (jdbcWrapper.getDatabaseVendor().indexOf("mysql") > -1) {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectPaginationMySql(sqlCommand, pagination.getPage(), pagination.getPageSize());
        } else if (databaseType == 0) {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectPaginationOrcl(sqlCommand, pagination.getPage(), pagination.getPageSize());
        } else {
          sqlCommand = injectPaginationMSSql(sqlCommand, orderBy, pagination.getPage(), pagination.getPageSize());
        }        
      } else {
        if (jdbcWrapper.getDatabaseVendor().indexOf("mysql") < 0) {

          // On databaseType 0, with a row limit and an ordering, the combined injection is used so
          // that the limit applies to rows that are already ordered. Otherwise the limits are
          // injected before the ordering.
          if ( databaseType == 0 && jdbcWrapper.getMaxRows() > 0 && !StringUtils.isEmpty(orderBy) ) {
        	  			  
        	  sqlCommand = injectLimitsOrderByOrcl(sqlCommand, orderBy, jdbcWrapper.getMaxRows(), jdbcWrapper);
        	  
          } else {
              sqlCommand = injectLimits(sqlCommand, jdbcWrapper);        	  
        	  
              sqlCommand = injectOrderBy(sqlCommand, orderBy);
          }
          
        } else {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectLimits(sqlCommand, jdbcWrapper);
        }
        // FOR UPDATE is appended only on the non-paginated path, and only for databaseType 0.
        if (forUpdate && databaseType == 0) {
          sqlCommand = new StringBuffer(sqlCommand).append(" FOR UPDATE ").toString();
        }
      }

      log( sqlCommand );
      
      long start = System.currentTimeMillis();
      
      QueryResult queResult = executeQuery(jdbcWrapper, parameterFiller, sqlCommand);
		  		
      if (isBuildExecutableSql) {
        // Apenas monta e executa a instrucao, sem retorno de registros
        return Collections.EMPTY_LIST;
      } 
      
      PreparedStatement pstm = queResult.preparedStatement;
      ResultSet rset = queResult.resultSet;
      
    
      // The row-capping proxy is used only when a finder is active, so it has a place to record
      // the truncation.
      if ( jdbcWrapper.getMaxRows() > 0 && currentFinder.get() != null ) {
          rset = (ResultSet)
              Proxy.newProxyInstance( 
                  Thread.currentThread().getContextClassLoader(), 
                  new Class[]{ResultSet.class}, 
                  new LimitedResultSetProxy(rset, jdbcWrapper.getMaxRows())
              );
       }
        
      log( "executeQuery() " + (System.currentTimeMillis() - start) + " ms : " + sqlCommand );
            
      // Consultas forward only fecham a statement apenas no topo (top most) para permitir o carregamento lazy
      if(isFowardOnly && useLoadOnFind) {
        ((AutoCloseableStatement)pstm).closeOnTopMost();
        if(currentFinder.get()!=null){
          ((FinderWrapper)currentFinder.get()).setUsedStm(pstm);
        }
        return new ForwardOnlyVOCollection(rset, forUpdate, pagination);
      }
      // This next() positions the cursor on the first row. The populate and build methods below
      // expect that position.
      if (rset.next()) {
        if (useLoadOnFind) {
          // Carrega todos os campos de todos os registros em cache
          // Retorna a coleção de primary keys
          if(!useInstanceCache){
            // Leitura de 'rset' é posicionada no primeiro registro
            result = populateLoadOnFindCache(rset, true);
          } else { // populate instance cache with entities not at cache
            Collection fetchKeys;
            // Uso de InstanceCache e LoadOnFind
            result = buildPKsFromResultSet(rset);
            // Keys missing from the instance cache are loaded in blocks. Keys that are already
            // cached are not read again.
            Collection notAtCacheList = bmpInstanceCache.getFailedKeys(result);
            this.log("% de falha da InstanceCache: " + ((double)notAtCacheList.size() / result.size()) * 100);
            if (notAtCacheList.size() > 0) {
              Collection fetchBlocks = this.getBatchFetchKeys(notAtCacheList);
              Iterator ite = fetchBlocks.iterator();
              while (ite.hasNext()) {
                fetchKeys = (Collection)ite.next();
                String manyPKListSql = sqlProvider.buildFindManyPksFilter(fetchKeys.size());
                StringBuffer sqlBuf = new StringBuffer(sqlProvider.getloadManyEntitySQL());
                StringBufferUtil.replaceString( "{pk-filter}", manyPKListSql, sqlBuf, false );
                log( sqlBuf.toString() );
                pstm = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());
                this.populateStatementWithManyKeys(pstm, fetchKeys);
                rset = pstm.executeQuery();
                // Each block's query must return at least one row, or the cache load is treated as
                // failed.
                if (rset.next()) {
                  // result ja foi totalmente preenchido
                  populateLoadOnFindCache(rset, false);
                } else {
                  throw new PersistenceError("Carga de entidades para o InstanceCache falhou: " + this.entity.getName());
                }
              }
            }
          }
        } else {
          // Sem carga dos campos na busca: apenas as primary keys
          // Leitura de 'rset' é posicionada no primeiro registro
          result = buildPKsFromResultSet(rset);
        }
        
        // A result size equal to the limit cannot be told apart from a truncated result, so a
        // warning message is pushed.
        if ( jdbcWrapper.getMaxRows() > 0 && result.size() == jdbcWrapper.getMaxRows() ) {
          PersistenceTierMessages.Message msg = new PersistenceTierMessages.Message(entity.getName() + ": resultado pode ter sido truncado, limite de " + jdbcWrapper.getMaxRows() + " elementos.", "jape.result.set.truncado");
          PersistenceTierMessages.getSingleton().pushMessage(msg);
        }

      } else {
        result = new ArrayList();
      }
    } catch (SQLException e) {
      boolean missingColumns = false;
      try {
        // A failure while checking for columns is ignored. The original SQLException is then
        // rethrown as an ordinary persistence exception.
        missingColumns = missingDatabaseColumns(jdbcWrapper);
      } catch (Throwable ignore) {
      }
      // A query that fails because of columns missing in the database is turned into a recoverable
      // exception.
      if (missingColumns) {
        PersistenceRecoverableException error = new PersistenceRecoverableException();
        error.initCause(e);
        throw error;
      } else {
        PersistenceException.throwMe(e);
        return result;
      }
    } catch (Exception e) {
      PersistenceException.throwMe(e);
      return result;
    } finally {
      jdbcWrapper.closeSession();
    }
    return result;
  }

  private String processJoinedColumns(String sqlCommand, final FinderWrapper finder) throws Exception {
    // Joined columns are not injected when the system property suppresses them, when the entity
    // maps more than one object, or when it reads from a separate datasource.
    if (supressJoinedColumnsOnQueries || entity.getEntityObjects().size() > 1 || entity.getDatasourceForData() != null) {
      return sqlCommand;
    } else {
      final StringBuffer columnsBuf = new StringBuffer();
      final StringBuffer joinBuf = new StringBuffer();
      final JoinedColumnsMetadata jcMetadata = new JoinedColumnsMetadata();
      if (finder.getJoinedColumns() != null && !finder.getJoinedColumns().isEmpty()) {
        JoinFieldsItetator ji = new JoinFieldsItetator(this);
        ji.iterate(finder.getJoinedColumns(), new JoinableFieldsIteratorCallback() {
          @Override
          public void onField(String path, EntityPropertyDescriptor epd, String targetAlias, int refCount) {
            appendJoinedField(epd, columnsBuf, targetAlias, refCount);
            jcMetadata.addColumn(path, epd);
          }

          @Override
          public boolean onReference(RelationshipManager rm, String localAlias, String targetAlias, Collection fieldsToInject) {
            return appendJoinExpression(rm, joinBuf, localAlias, targetAlias, fieldsToInject, finder);
          }
        });
        // The SQL is rewritten only if at least one joined field was appended. The placeholder
        // comments in the SQL are replaced with the joins and the extra columns.
        if (columnsBuf.length() > 0) {
          StringBuffer tmpBuf = new StringBuffer(sqlCommand);
          injectAliasOnLocalFields(tmpBuf);
          StringUtils.replaceString("/*SQL_92_JOINED_TABLES*/", joinBuf.toString(), tmpBuf);
          StringUtils.replaceString("/*SQL_92_JOINED_FIELDS*/", ", " + columnsBuf.toString(), tmpBuf);
          sqlCommand = tmpBuf.toString();
          /* Índice da primeira coluna após os campos persistentes e transientes */
          jcMetadata.startIndex = getSQLProvider().getPersistentFieldsByName().size() + getSQLProvider().getTransientFieldsSqlTypeByName().size() + 1;
          finder.setJoinedColumnsMetadata(jcMetadata);
        }
      }
      return sqlCommand;
    }
  }

  private static interface JoinableFieldsIteratorCallback {
    boolean onReference(RelationshipManager rm, String localAlias, String targetAlias, Collection fieldsToInject);

    void onField(String path, EntityPropertyDescriptor epd, String targetAlias, int refCount);
  }
}
