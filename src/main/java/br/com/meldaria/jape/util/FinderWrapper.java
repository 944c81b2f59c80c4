/*
 * Holds the settings of one entity finder query: the entity, an alias, the where clause with its
 * argument values, ordering, row limits, locking and paging flags, and custom or joined columns.
 * It also has slots for a Statement, an executable SQL command and joined-column metadata that
 * other code can set and read back. Every constructor ends in the four-argument one, which takes
 * the row limit from the current session's topmost handle when that handle does not use the
 * default. Everything else is set afterwards through plain setters, and the getters return the
 * stored references, including the maps and the argument array.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;

import java.io.Serializable;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FinderWrapper implements Serializable{
	/**
	 * Maps alias to table name; stays null until putAdditionalTable is first called.
	 */
	Map additionalTables;
	private String entity;
	private String orderBy;
	private String voAlias;
	private String where;
	private Object [] values;
	private boolean forUpdate;
	private boolean ignoreEntityCriteria;
	private boolean isFowardOnly;
	private int maxResults;
	private int voRetrievePolicy;
	private int limitedResultSize;
	private Statement usedStm;
	private boolean buildExecutableSql;
	private EntityDAO.ExecutableSQLCommand executableSqlCommand;
	private Pagination pagination;
	private Map joinedColumns;
	private EntityDAO.JoinedColumnsMetadata joinedColumnsMetadata;
	private boolean useNoLock;
	private String customColumns;
	
	public FinderWrapper(String entity,String voAlias, String where){
		// Passes an empty, non-null argument array.
		this(entity,voAlias,where,new Object[] {});
	}
	
	public FinderWrapper(String entity,String voAlias, String where, Object paramValue){
		// Wraps the single argument in a one-element array, so a null argument becomes [null]
		// rather than no arguments.
		this(entity,voAlias,where,new Object[] { paramValue });
	}
	
	public FinderWrapper(String entity,String voAlias, String where, Object [] values){
		this.entity = entity;
		this.where = where;
		this.values = values;
		this.voAlias = voAlias;
		// -1 is kept until setVoRetrievePolicy is called.
		voRetrievePolicy = -1;
		// With no current session, or when the topmost handle uses the default row limit,
		// maxResults stays 0.
		if(JapeSession.hasCurrentSession()){
			JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
			if (!hnd.useDefaultFindersMaxRows ()){
				maxResults = hnd.getFindersMaxRows ();
			}
		}
	}
	
	/**
	 * Groups column names by path in a TreeMap, so paths come out sorted: adding (a, X) then (a,
	 * Y) gives a -> [X, Y], and a repeated name is stored twice.
	 */
	public void addJoinedColumn(String path, String colName){
		if(joinedColumns == null){
			joinedColumns = new TreeMap();
		}
		Collection fields = (Collection) joinedColumns.get(path);
		if(fields == null){
			fields = new ArrayList();
			joinedColumns.put(path, fields);
		}
		fields.add(colName);
	}
	
	public Map getJoinedColumns(){
		return joinedColumns;
	}

	public FinderWrapper(String entity, String where){
		// The constructors without an alias leave voAlias null.
		this(entity,null,where,new Object[] {});
	}
	
	public FinderWrapper(String entity,String where, Object paramValue){
		this(entity,null,where,new Object[] { paramValue });
	}
	
	public FinderWrapper(String entity,String where, Object [] values){
		this(entity,null,where,values);
	}
	
	public Map getAdditionalTables(){
		return additionalTables;
	}
	
	public String getEntity(){
		return entity;
	}
	
	public int getMaxResults(){
		return maxResults;
	}
	
	public String getOrderBy(){
		return orderBy;
	}
	
	public Object[] getValues(){
		return values;
	}
	
	public String getVoAlias(){
		return voAlias;
	}
	
	public int getVoRetrievePolicy(){
		return voRetrievePolicy;
	}
	
	public String getWhere(){
		return where;
	}
	
	public boolean isForUpdate(){
		return forUpdate;
	}

	public boolean isFowardOnly(){
		return isFowardOnly;
	}

	public boolean isIgnoreEntityCriteria(){
		return ignoreEntityCriteria;
	}

	public void putAdditionalTable(String table, String alias){
		if(additionalTables==null){
			additionalTables = new HashMap();
		}
		// Keyed by alias, so reusing an alias replaces its table, while one table under two
		// aliases gives two entries.
		additionalTables.put(alias,table);
	}
	
	public void setFinderArguments(Object[] values){
		// Replaces the array given at construction; the array is stored as passed.
		this.values = values;
	}
	
	public void setForUpdate(boolean forUpdate){
		this.forUpdate = forUpdate;
	}
	
	public void setFowardOnly(boolean isFowardOnly){
		this.isFowardOnly = isFowardOnly;
	}
	
	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria){
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}

	public void setMaxResults(int maxResults){
		// Overrides the limit taken from the session in the constructor.
		this.maxResults = maxResults;
	}

	public void setOrderBy(String orderBy){
		this.orderBy = orderBy;
	}
	
	public void setVoRetrievePolicy(int voRetrievePolicy){
		this.voRetrievePolicy = voRetrievePolicy;
	}
	
	public void setWhere(String where){
		this.where = where;
	}

	public int getLimitedResultSize() {
		return limitedResultSize;
	}

	public void setLimitedResultSize(int rows) {
		this.limitedResultSize = rows;
	}
	
	public Statement getUsedStm() {
		return usedStm;
	}

	public void setUsedStm(Statement usedStm) {
		this.usedStm = usedStm;
	}
	
	public EntityDAO.ExecutableSQLCommand getExecutableSqlCommand() {
		return executableSqlCommand;
	}

	public void setExecutableSqlCommand(EntityDAO.ExecutableSQLCommand executableSqlCommand) {
		this.executableSqlCommand = executableSqlCommand;
	}
	
	public boolean isBuildExecutableSql() {
		return buildExecutableSql;
	}

	public void setBuildExecutableSql(boolean buildExecutableSql) {
		this.buildExecutableSql = buildExecutableSql;
	}

	public void setUseNoLock(boolean useNoLock) {
		this.useNoLock = useNoLock;
	}

	public boolean isUseNoLock() {
		return useNoLock;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public Pagination getPagination() {
		return pagination;
	}

	/**
	 * Holds a page size, a page number and a more-pages flag. No method here checks their ranges
	 * or ties them together.
	 */
	public static class Pagination {
		private int pageSize;
		private int page;
		private boolean hasMore;

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public int getPage() {
			return page;
		}

		public void setMorePage(boolean hasMore) {
			// This is the flag that hasMore reads back.
			this.hasMore = hasMore;
		}

		public boolean hasMore() {
			return hasMore;
		}
	}
	
	public EntityDAO.JoinedColumnsMetadata getJoinedColumnsMetadata() {
		return joinedColumnsMetadata;
	}

	public void setJoinedColumnsMetadata(EntityDAO.JoinedColumnsMetadata joinedColumnsMetadata) {
		this.joinedColumnsMetadata = joinedColumnsMetadata;
	}

	public String getCustomColumns() {
		return customColumns;
	}

	public void setCustomColumns(String customColumns) {
		this.customColumns = customColumns;
	}	
	
}
