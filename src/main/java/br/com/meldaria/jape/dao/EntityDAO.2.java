package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.RowIsRemovingError;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.StringBufferUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import br.com.meldaria.jape.vo.ValueObjectManager;
import com.meldaria.util.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for providing CRUD facilities for each registered
 * entity. Each entity gets it own DAO to perform all persistence jobs.
 * 
 */
public final class EntityDAO{

    private static ValueObjectManager valueObjectManagerInst = ValueObjectManager.getSingleton();
    private static ThreadLocal currentFinder;
    
    private interface SQLParameterFiller{
        public void fillParameters(PreparedStatement pstm, String sqlCommand) throws SQLException; 
        public Object[] getParams() throws Exception;
    }
    
    private BMPInstanceCache bmpInstanceCache;
    private EntityContainer entityContainer;
    private EntityFinder entityFinder;
    private EntityMetaData entity;
    private EventDispatcher eventDispatcher;
    private SQLProvider sqlProvider;
    private ThreadLocal removingPKs;
    private boolean useLoadOnFind;
    private int dataFrameWidth;
    private int databaseType;
    private long daoInstanceCreationTime;

    /**
     * Deletes the row of one BMP instance, firing the before (2) and after (3) delete events
     * around the SQL. The per-thread map of primary keys being removed rejects a second delete of
     * the same key on this thread, for example one reached again through deleteReferences, with
     * RowIsRemovingError.
     */
    public void deleteEntity( AbstractBMPEntity bmp ) throws PersistenceException{
        Map removing = (Map)removingPKs.get();
        if ( removing.containsKey( bmp.getPrimaryKey() ) ) throw new RowIsRemovingError();
        // The key is recorded before any work starts, so a nested call for the same key during
        // event dispatch or reference deletion sees it and fails.
        removing.put( bmp.getPrimaryKey(), null );
        
        
        JdbcWrapper jdbcWrapper = buildJdbcWrapper( true );
        TXObserver.getSingleton().addEntityInstance(bmp);
        if ( entity.isReadOnly() )
            throw new PersistenceException( "Entidades read-only não podem ser removidas: "
                    + entity.getName() );
        try{
            // 2 = before delete
            eventDispatcher.dispatchEvent( 2, jdbcWrapper, null, bmp, null );
            
            // References are removed before this row's DELETE runs, so dependent rows go first.
            deleteReferences( bmp );
            
            jdbcWrapper.openSession();
            String sqlCommand = sqlProvider.getRemoveEntitySQL();
            log( sqlCommand );
            
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement( sqlCommand );

            Object[] pkValues = bmp.getPrimaryKey().getValues();
            
            injectPKValuesOnStatement( pstm, pkValues, 1);
            
            // checkDatabaseTX(true) and checkDatabaseTX(false) bracket only the DELETE statement
            // itself; keep the statement between them.
            checkDatabaseTX(true,jdbcWrapper);

            try
            {
                pstm.executeUpdate();
            }
            catch ( Exception e )
            {
                
                // For a view, a failed DELETE is ignored only when the session property
                // jape.ignore.view.remove.error is true; for a table the error always propagates.
                if ( entity.isView() )
                {
                    if (!JapeSession.getPropertyAsBoolean("jape.ignore.view.remove.error", false))
                        throw e;
                }
                else
                {
                    throw e;
                }
            }
            
            checkDatabaseTX(false,jdbcWrapper);
            // 3 = after delete
            eventDispatcher.dispatchEvent( 3, jdbcWrapper, null, bmp, null );
            
            // The cache and the data frame are cleared only after the after-delete event, so
            // listeners of event 3 can still read the instance's data.
            removeBMPFromCache( bmp );
            
            
            updateTimestamp();
            removeRelationshipContainer(bmp.getPrimaryKey());
            bmp.invalidateVOCache();
            bmp.getDataFrame().clear();
            invalidateCacheOfOtherEntities();
            
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            jdbcWrapper.closeSession();
            // The key is always released, even on failure, so a later delete of the same key on
            // this thread is not taken as re-entrant. The thread-local is dropped once no delete
            // is pending, so nothing stays bound to the thread.
            removing.remove( bmp.getPrimaryKey() );
            if ( removing.isEmpty() ) removingPKs.remove();
        }
    }

    /**
     * This method builds a new ValueObject from a ResultSet.
     *  
     * @param rset ResultSet to be read (previously positioned).
     * @return ValueObject filled with the values read.
     * @throws Exception if any error occurs.
     */
    
    public DynamicVO fillValueObjectFromExternalResultSet( ResultSet rset )
            throws Exception{
            Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
            DynamicVO vo = (DynamicVO)getDefaultValueObjectInstance();
            EntityField field;
            EntityPropertyDescriptor descriptor;
            int size = fieldDescriptors.size();
            // Persistent fields are read by position: descriptor i maps to JDBC column i + 1,
            // because JDBC columns start at 1. Lazy fields are skipped unless their type is 4.
            for ( int i = 0; i < size; i ++ ){
                descriptor = (EntityPropertyDescriptor)fieldDescriptors.get( new Integer( i ) );
                field = descriptor.getField();
                if ( ! field.isLazyLoad() || field.getType() == 4 ){
                    vo.setProperty( field.getName(), getColumnFromResultSet( rset, descriptor, field, i + 1 ) );
                }
            }
            Map transientFields = sqlProvider.getTransientFieldsByName();
            Iterator ite = transientFields.entrySet().iterator();
            // Only transient fields that are SQL expressions are read. They are looked up by
            // column label (index 0 plus the field name) rather than by position.
            while ( ite.hasNext() ){
                descriptor = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
                if ( descriptor.isSqlExpression() ){
                    field = descriptor.getField();
                    vo.setProperty( field.getName(), getColumnFromResultSet( rset, descriptor, field, 0, field.getName() ) );
                }
            }
            return vo;
    }
    
    /**
     * This method processes a set of fields and returns its values with
     * several type conversions applied on it to make it useful for EntityDAO itself or a client.
     * 
     * @param rset
     * @param fields
     * @return
     * @throws Exception
     */
    public Object[] getDataframeFromExternalResultSet( ResultSet rset, Collection fields )
    	throws Exception{
    	// One slot per field, in iteration order. Lazy fields of type 3 are left null.
    	Object[] r = new Object[ fields.size() ];
    	Iterator ite = fields.iterator();
    	int i = 0;
    	while ( ite.hasNext() ){
    		EntityPropertyDescriptor epd = (EntityPropertyDescriptor)ite.next(); 
    		EntityField f = epd.getField();
    		if ( f.getType() == 3 && f.isLazyLoad() ){
    			r[i] = null;
    		}else{
    			if ( !epd.isSqlExpression() ){
    				r[i] = getColumnFromResultSet( rset, epd, f, i+1 );
    			}else{
    				r[i] = getColumnFromResultSet( rset, epd, f, 0, f.getName() );
    			}
    		}
			// i advances for every field, skipped ones included, so field k always reads column k
			// + 1 and positions stay aligned with the SELECT list.
			i ++;
    	}
    	return r;
    }
    
    public Object[] getJoinedFieldsFromExternalResultSet( ResultSet rset, JoinedColumnsMetadata jc )
    	throws Exception{
    	// Joined columns sit in one contiguous block that begins at getStartIndex. For example, a
    	// start of 12 with 3 columns reads 12, 13 and 14.
    	int index = jc.getStartIndex();
    	
    	JoinedColumnsMetadata.Column c;
    	Object[] result = new Object[ jc.getSize() ];

    	Iterator ite = jc.getColumns().iterator();
    	int i = 0;
    	while ( ite.hasNext() ){
    		c = (JoinedColumnsMetadata.Column)ite.next();
    		result[i ++] = getColumnFromResultSet( rset, c.epd, c.epd.getField(), index ++ );
    	}
    	return result;
    }


    /**
     * True if the comparison was done between the same entity.
     * 
     * 
     */
    @Override
    public boolean equals( Object obj ){
        // Two DAOs are equal when their entities share the same full name.
        if (obj instanceof EntityDAO && entity.getFullName().equals( ((EntityDAO)obj).entity.getFullName() )){
            return true;
        }
        return false;
    }

    /**
     * Try to build a complete or partial PK using the argument given.<br>
     * Fields of PK that has value null are complete with MAX SQL function and
     * SQL select is performed automatically to find the key values. The final(complete)
     * map can be accessed by the same map passed through the param.   
     * 
     * @param pkValues
     * @throws Exception
     */
    public void fillMissingKeyValues( Map pkValues )
    	throws Exception{
    	JdbcWrapper jdbc = null;
    	try{
	    	PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
	    	EntityPropertyDescriptor pkFields[] = objectUID.getFieldDescriptors();
	    	StringBuffer sqlBuf = new StringBuffer( "SELECT {fields}" );
	    	StringBuffer whereBuf = new StringBuffer();
	    	Collection notNullValues = new ArrayList();
	    	StringBuffer fieldsBuf = new StringBuffer();
	    	int nullEntries = 0;
	    	
	    	// Filled key members become equality filters, and missing ones become MAX(column) in
	    	// PK order. For example, with PK (A, B), A = 10 and B null, this builds SELECT MAX(B)
	    	// FROM T WHERE A = ?.
	    	for ( int i = 0; i < pkFields.length; i ++ ){
	    		EntityField field = pkFields[i].getField();
	    		Object value = pkValues.get( field.getName() );
	    		if ( value != null ){
	    			whereBuf.append( whereBuf.length() > 0 ? " AND " : "" ).append( field.getColumn() ).append( " = ?" );
	    			notNullValues.add( value );
	    		}else{ // is null
	    			if ( nullEntries ++ > 0 ) fieldsBuf.append( "," );
	    			fieldsBuf.append( "MAX(" ).append( field.getColumn() ).append( ")" );
	    		}
	    	}
	    	// At least one member must be given; without a filter, MAX would range over the whole
	    	// table.
	    	if ( notNullValues.isEmpty() ){
	    		throw new PersistenceException( "Impossível preencher valores omitidos da PK. Ao menos um membro da PK deve ser informado." );
	    	}
	    	
	    	sqlBuf.append( " FROM " ).append( entity.getEntityObject( entity.getMainObject() ).getTable() );
	    	if ( whereBuf.length() > 0 ){
	    		sqlBuf.append( " WHERE " ).append( whereBuf.toString() );
	    	}
	    	ResultSet rset ;
	    	// First phase: the same query with SELECT 1 checks that a matching row exists. An
	    	// aggregate query always returns one row, with nulls when nothing matches, so it
	    	// cannot detect absence by itself.
	    	StringBuffer testBuf = new StringBuffer( sqlBuf.toString() );
	    	StringUtils.replaceString( "{fields}", "1", testBuf, false );
	    	jdbc = buildJdbcWrapper();
	    	jdbc.openSession();
	    	PreparedStatement pstm = jdbc.getPreparedStatement( testBuf.toString() );
	    	int paramIndex = 1;
	    	// Parameters are bound in the same order the filters were appended to the WHERE
	    	// clause.
	    	for ( Iterator ite = notNullValues.iterator(); ite.hasNext(); pstm.setObject( paramIndex ++, ite.next() ) );
	    	rset = pstm.executeQuery();
	    	if ( !rset.next() ){
	    		throw new IllegalArgumentException( entity.getName() + " não encontrado." );
	    	}
	    	StringUtils.replaceString( "{fields}", fieldsBuf.toString(), sqlBuf, false );
	    	pstm = jdbc.getPreparedStatement( sqlBuf.toString() );
	    	paramIndex = 1;
	    	for ( Iterator ite = notNullValues.iterator(); ite.hasNext(); pstm.setObject( paramIndex ++, ite.next() ) );
	    	rset = pstm.executeQuery();
	    	if ( !rset.next() ){
	    		throw new IllegalStateException( "fillMissingKeyValues: Consulta em 2 fases falhou na 2a fase" );
	    	}
	    	// The result columns hold only the missing members, in PK order, so this index
	    	// advances only for null entries. In the example above, B is read from column 1.
	    	paramIndex = 1;
	    	for ( int i = 0; i < pkFields.length; i ++ ){
	    		EntityField field = pkFields[i].getField();
	    		Object value = pkValues.get( field.getName() );
	    		if ( value != null ) continue;
	    		Object fieldValue = null;
	    		// 0 = date, 1 = string, 2 = number
	    		switch ( field.getType() ){
	    			case 0: fieldValue = rset.getTimestamp( paramIndex ); break;
	    			case 1: fieldValue = rset.getString( paramIndex ); break;
	    			case 2: fieldValue = rset.getBigDecimal( paramIndex ); break;
	    			default: throw new IllegalArgumentException( "Tipo de campo não suportado como membro de PK: " + entity.getFullName() + "->" + field.getName() );
	    		}
	    		pkValues.put( field.getName(), fieldValue );
	    		paramIndex ++;
	    	}
    	}finally{
    		if ( jdbc != null ) jdbc.closeSession();
    	}
    }

    /**
     * Populates the data frame of a BMP entity.
     *  
     * @param bmp Entity to populate.
     * @param dataArray Array of values reloaded from DB.  
     * @throws PersistenceException
     */
    public void fillObject( AbstractBMPEntity bmp,
            Object[] dataArray ) throws PersistenceException{
        try
            {
            EntityDataFrame dataFrame = bmp.getDataFrame();
            dataFrame.clear();
            dataFrame.setData(dataArray);
            processTransientFields(bmp);
            }
        catch (Exception e)
            {
            PersistenceException.throwMe(e);
            }
    }
    public Collection findByReferenceFinder(ReferenceFinder referenceFinder) throws PersistenceException{
        Collection result = null;
        try
        {
            // The reference's criteria and parameter values are compiled into a finder whose WHERE
            // clause and extra tables fill the placeholders of the find-all SQL.
            CriteriaCompiler comp = getRelationshipCriteria(referenceFinder);
            Object params[] = buildReferenceParamValues(referenceFinder);
            FinderWrapper finder = comp.buildFinder(params, null);

            StringBuffer sqlBuf = new StringBuffer(sqlProvider.getFindAllEntitySQL());
            StringBufferUtil.replaceString("{client-filter}", finder.getWhere(), sqlBuf, false);
            StringBufferUtil.replaceString("{additional-tables}", sqlProvider.buildAdditionalTablesList(finder.getAdditionalTables()), sqlBuf, false);
            SQLParameterFiller filler = new DefaultSQLParameterFiller(finder.getValues());

            log("Reference Finder from " + referenceFinder.getInvokerName());
            String orderBy = referenceFinder.getOrderBy();
            // Entity names in the order-by clause go through the same preprocessing and
            // compilation as the filter, so they resolve to SQL columns.
            if (orderBy != null){
                StringBuffer orderByBuf = new StringBuffer(orderBy);
                comp.preprocessExpression(orderByBuf);
                orderBy = sqlProvider.compileClientFilter(orderByBuf.toString());
            }
            result = findEntitiesAtDatabase(sqlBuf.toString(), filler, orderBy, -1);
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
        return result;
    }

    public Collection findEntities( FinderWrapper finder ) throws PersistenceException{
        Collection result = null; 
        
        if ( finder != null ){
            beforeExecuteFinder(finder);
            
            StringBuffer buf = new StringBuffer();
            if ( finder.getWhere() != null ){
                buf.append( finder.getWhere() );
            }
            // The entity's own criteria is ANDed with the caller's filter unless the finder opts
            // out. The parentheses keep an OR inside the criteria from binding to the caller's
            // conditions.
            if ( entity.getEntityCriteria() != null && ! finder.isIgnoreEntityCriteria() ){
                buf.append( buf.length() > 0 ? " AND " : "" )
                .append( '(' ).append( entity.getEntityCriteria().getExpression() ).append( ')' );
            }
            CriteriaCompiler comp = new CriteriaCompiler( this, buf.toString() );
            comp.compile();
            
        	comp.buildFinder( finder );
            String where = finder.getWhere();
            SQLParameterFiller filler = new DefaultSQLParameterFiller( finder.getValues() );
            String orderBy = finder.getOrderBy();
            if ( orderBy != null ){
                StringBuffer orderByBuf = new StringBuffer( orderBy );
            	comp.preprocessExpression( orderByBuf );
                orderBy = sqlProvider.compileClientFilter( orderByBuf.toString() );
                // Literal strings are replaced only after compileClientFilter, and only when it
                // returned a value.
                if ( orderBy != null ){
                    orderByBuf = new StringBuffer( orderBy );
                    comp.replaceLiteralStrings( orderByBuf );
                    orderBy = orderByBuf.toString();
                }
            }
            StringBuffer sqlBuf = null;
            // Finders that ask for executable SQL use either the caller's custom column list or
            // the variant that forces load-on-find columns.
            if(!finder.isBuildExecutableSql()){
            	sqlBuf = new StringBuffer( sqlProvider.getFindAllEntitySQL() );
            }else{
				if(!StringUtils.isEmpty(finder.getCustomColumns())){
					sqlBuf = new StringBuffer(sqlProvider.getLoadCustomColumns());
					StringBufferUtil.replaceString("{fields}", finder.getCustomColumns(), sqlBuf, false);
				}else{
					sqlBuf = new StringBuffer(sqlProvider.getFindAllEntitySQLForceLoadOnFind());
				}            	
            }

            StringBufferUtil.replaceString( "{client-filter}", where, sqlBuf, false );
            StringBufferUtil.replaceString( "{additional-tables}", sqlProvider.buildAdditionalTablesList( finder.getAdditionalTables() ), sqlBuf, false );
            // database type 1 accepts the NOLOCK table hint
            if (finder.isUseNoLock() && (databaseType == 1)){
            	StringBufferUtil.replaceString("/*${no.lock}*/", " WITH (NOLOCK) ", sqlBuf, true);
            }
            // Calculated fields the session turned off are blanked before execution, so their SQL
            // is never run.
            processTurnOffCalculatedFields( sqlBuf );
			try {
				// The finder is visible through currentFinder only while the query runs, and it is
				// always removed afterwards so it does not leak into the thread's next use.
				currentFinder.set(finder);
				result = findEntitiesAtDatabase(sqlBuf.toString(), filler, orderBy,
						finder.getMaxResults(), finder.isForUpdate(),finder.isFowardOnly());
			} finally {
				currentFinder.remove();
			}
			
        }else{
            throw new PersistenceException( "Erro interno: Impossível consultar entidade '" + entity.getName()
                    + "' com um FinderWrapper nulo." );
        }
        return result;
    }

	private void processTurnOffCalculatedFields(StringBuffer sqlBuf) {
		if ( JapeSession.hasCurrentSession() ){
			Set<String> groups = JapeSession.getCurrentSession().getTurnOffCalculatedFields( entity.getName() );
			if ( groups != null && !groups.isEmpty() ){
				Map<?,?> sqlFields = sqlProvider.getTransientFieldsSqlTypeByName();
				if ( sqlFields != null && !sqlFields.isEmpty() ){
					Iterator<?> ite = sqlFields.values().iterator();
					while ( ite.hasNext() ){
						EntityPropertyDescriptor epd = (EntityPropertyDescriptor)ite.next();
						if ( groups.contains( epd.getGroupName() ) ){
							String toSearchStart = "/*start." + epd.getField().getName() + "*/";
							String toSearchEnd = "/*end." + epd.getField().getName() + "*/";
							int start = sqlBuf.indexOf( toSearchStart );
							int end = sqlBuf.indexOf( toSearchEnd );
							sqlBuf.replace(start + toSearchStart.length(), end, "NULL");
						}
					}
				}
			}
    	}
	}
    
	/**
	 * Perform a SQL query by using plain SQL syntax as criteria, default order by and a maximum
	 * number of results to return. Use this method when there is the necessity of using additional
	 * resources such as subqueries and join statements.
	 * 
	 * @param filter
	 * @param orderBy
	 * @param maxResults
	 * @param additionalTables
	 * @return
	 * @throws PersistenceException
	 */
    public Collection findEntities( String filter, String orderBy, int maxResults,
            Map additionalTables ) throws PersistenceException{
        StringBuffer buf = new StringBuffer();
        filter = StringUtils.getEmptyAsNull( filter );
        if ( filter != null ) buf.append( filter );
        // Unlike the FinderWrapper variant, the entity criteria is always applied here.
        if ( entity.getEntityCriteria() != null ){
            buf.append( buf.length() > 0 ? " AND " : "" )
            .append( '(' ).append( entity.getEntityCriteria().getExpression() ).append( ')' );
        }
        CriteriaCompiler comp = new CriteriaCompiler( this, buf.toString() );
        comp.compile();
        FinderWrapper finder = comp.buildFinder( null, additionalTables );
        DefaultSQLParameterFiller filler = new DefaultSQLParameterFiller( finder.getValues() );
        filter = finder.getWhere();
        orderBy = sqlProvider.compileClientFilter( orderBy );
        StringBuffer sqlBuf = new StringBuffer( sqlProvider.getFindAllEntitySQL() );
        StringBufferUtil.replaceString( "{client-filter}", filter, sqlBuf, false );
        StringBufferUtil.replaceString( "{additional-tables}", sqlProvider.buildAdditionalTablesList( finder.getAdditionalTables() ), sqlBuf, false );
        return findEntitiesAtDatabase( sqlBuf.toString(), filler, orderBy, maxResults );
    }

    /**
     * This method is used to find a unique object.
     * 
     * @param key
     * @return Primary key found on success; throws an Exception otherwise.
     */
    public EntityPrimaryKey findEntity( EntityPrimaryKey key )
    throws PersistenceException{
        JdbcWrapper jdbcWrapper = buildJdbcWrapper( true );
        try{
            jdbcWrapper.openSession();
            log( sqlProvider.getFindEntitySQL() );
            
            // Prepared statements are cached per entity on a ReusableConnection, so repeated
            // primary key lookups reuse one statement.
            String cacheKey = entity.getName() + ".findEntity";
            boolean useStatementCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
            PreparedStatement pstm = null;
            if (useStatementCache)
            	pstm = (PreparedStatement)((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
            
            if (pstm == null){
            	pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getFindEntitySQL());
            	if (useStatementCache)
            		((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement)pstm);
            }
            
            Object[] pkvalues = key.getValues();
            
            injectPKValuesOnStatement( pstm, pkvalues, 1);
            
            ResultSet rset = pstm.executeQuery();
            // A missing row raises InstanceNotFoundException, using the description when present
            // and otherwise the name. With load-on-find, the found row primes the cache.
            if ( rset.next() ){
                if ( useLoadOnFind ){
                    populateLoadOnFindCache(rset, false); 
                }
            }else{
                throw new InstanceNotFoundException(
                        (entity.getDescription() != null ? entity.getDescription() : entity.getName())
                        + " não existe: " + key );
            }
            rset.close();
            
            // A cached statement is reused, so its parameters and warnings are reset here. It is
            // not closed.
            if (useStatementCache){
            	// cached statement is reused, so only its state is reset
            	pstm.clearParameters();
            	pstm.clearWarnings();
            }
        }catch(SQLException e)
        {
        	// If columns the metadata expects are missing from the database, the SQL error is
        	// rethrown as recoverable.
        	if(missingDatabaseColumns(jdbcWrapper)){
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			}     
            PersistenceException.throwMe( e );
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            jdbcWrapper.closeSession();
        }
        return key;
    }
    
    /**
     * Generates a keyAutomatic member included in the entity ValueObject passed throug.
     * The generation type is specified in metadata descriptor.
     * 
     * @param vo A ValueObject of the entity owner of keyAutomatic.
     * 
     * @throws PersistenceException
     */
    
    public void generateAutomaticKey( EntityVO vo ) throws PersistenceException{
        JdbcWrapper jdbcWrapper = null;
        try{
            // A key is generated only when the primary key is not already filled, so values the
            // caller supplies are kept.
            if ( ! isPrimaryKeyFilled( (DynamicVO) vo ) ){
                jdbcWrapper = buildJdbcWrapper();
                jdbcWrapper.openSession();
                runKeyGenerationTask( vo, null, jdbcWrapper );
            }
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
    
    /**
     * Retrieve the descriptor of an entity which has an auto-generated key.
     * 
     * @return
     */
    public EntityPropertyDescriptor getAutoGeneratedProperty(){
        EntityPropertyDescriptor result = null;
        // This returns null when the entity has no key generator. It throws when the generator
        // names a member that is not a persistent field.
        if ( entity.getEntityKey().getKeyGenerator() != null ){
            String autoFieldName = entity.getEntityKey().getKeyGenerator().getKeyMember();
            EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get( autoFieldName );
            if ( descriptor == null ){
                throw new PersistenceError( "Campo para auto-numeração não encontrado na entidade: "
                        + entity.getName() + "->" + autoFieldName );
            }
            result = descriptor;
        }
        return result;
    }
    
   

    /**
     * This method is used to search in cache if there is a BMP already downloaded from DB.
     */
    public AbstractBMPEntity getBMPFromCache( EntityPrimaryKey key )
    {
        
            return bmpInstanceCache.getEntry( key ); 
    }

    
    /**
     * Return the name of EJB class.
     * 
     */
    public String getBeanClassName(){
        EntityInterface ei = entity.getEntityInterface();
        // Entities without an EJB interface have no bean class, so this throws instead of
        // returning null.
        if ( ei == null ){
            throw new IllegalStateException( "'" + entity.getName() + "' sem definição de interface EJB." );
        }
        return ei.getBeanClassName();
    }

    /**
     * Return when (timestamp) the instance of this dao was created.
     */
    
    public long getDaoInstanceCreationTime(){
        return daoInstanceCreationTime;
    }
    
    /**
     * This method creates a dataFrame to be used by EntityBean.
     * 
     * @return A dataFrame.
     */
    
    public EntityDataFrame getDataFrameInstance(){
        // Each call returns a new frame sized to this entity's field count.
        return new EntityDataFrame(dataFrameWidth);
    }


    public int getDatabaseType(){
        return databaseType;
    }

    /*
     * This method tries to get a default copy (empty) of entity value object. It uses the
     * "main" value object descriptor to retrieve a copy of ValueObject realized by
     * an special proxy.
     */
    
    public EntityVO getDefaultValueObjectInstance() throws PersistenceException{
        try{
            // Built from the "main" value object descriptor.
            ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
            return valueObjectManagerInst.getValueObjectProxy(voDescriptor);
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }
        return null;
    }

    public EntityMetaData getEntity(){
        return entity;
    }

    
    public EntityContainer getEntityContainer(){
        return entityContainer;
    }
    
    public EntityFinder getEntityFinder(){
        return entityFinder;
    }
    
    public String getEntityName(){
        return entity.getName();
    }
   
}
