/*
 * Caches query results in memory, one dataset per id in a static registry, and serves them back as
 * JDBC ResultSet proxies with optional filtering and sorting. getDataSet holds a per-id lock. It
 * reuses the registered dataset unless it was invalidated or a table it observes was marked
 * modified at or after its load time. Otherwise a DatasetPreparer builds the SQL, which is run and
 * every row copied into an Object array. Callers then use query() to filter, post-process and sort
 * rows, and exec wraps the chosen rows in a proxy that reads them by column label or 1-based
 * index.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InMemoryDataSet {
	/**
	 * A Filter that also receives the list of accepted rows before sorting; afterFilter may change
	 * that list in place, and exec sorts and exposes whatever is left in it.
	 */
	public interface FilterAfter  extends Filter {
		void afterFilter(List<Object[]>  rows, InMemoryDataSet mds);
	}
	public interface Filter {
		/**
		 * Read view over one cached row; the numeric accessors read the BigDecimal stored for the
		 * column and return zero when it is null.
		 */
		public interface Row{
			public BigDecimal asBigDecimal(String name);
			public BigDecimal asBigDecimal(int col);

			public int asInt(String name);
			public int asInt(int col);

			public long asLong(String name);
			public long asLong(int col);

			public double asDouble(String name);
			public double asDouble(int col);

			public String asString(String name);
			public String asString(int col);

			public Timestamp asTimestamp(String name);
			public Timestamp asTimestamp(int col);

			public Object asObject(String name);
			public Object asObject(int col);
		}
		/**
		 * Called once per cached row by Query.exec; returning true keeps the row. The same Row
		 * object is reused for the next row, so it must not be kept past the call.
		 */
		public boolean aceptRow(Row row);
	}
	/**
	 * Sets up the query on the given NativeSql before getDataSet executes it; it may also call
	 * addObservingTable on the new dataset so later table changes force a reload.
	 */
	public interface DatasetPreparer {
		public void prepare(NativeSql sql, InMemoryDataSet mds) throws Exception;
	}
	/**
	 * Column label to metadata; with duplicate labels the later column wins here, while
	 * metaByIndex still holds every column keyed by its 1-based position.
	 */
	private Map<String, ColumnMetadata> metaByName;
	private Map<Integer, ColumnMetadata> metaByIndex;
	/**
	 * One Object array per result row, with column c at position c - 1.
	 */
	private List<Object[]> rows;
	/**
	 * Set by invalidateById or invalidateAll; the next getDataSet for this id then reloads instead
	 * of reusing.
	 */
	private boolean invalidated;
	private Set<String> observingTables = new HashSet<String>();
	/**
	 * Taken just before the preparer runs and compared against table modification times.
	 */
	private long loadTimestamp; 



	/**
	 * Table name to the last time tableWasModified was called for it; read and written only under
	 * its own monitor.
	 */
	private static Map<String, Long> lastModificationByTableName = new HashMap<String, Long>();

	/**
	 * sqlType is the JDBC Types code from the result set metadata; index is the 1-based column
	 * position, so row values sit at index - 1.
	 */
	private static class ColumnMetadata{
		private int sqlType;
		private int index;
	}
	private InMemoryDataSet() {
		rows = new ArrayList<Object[]>();
		metaByName = new HashMap<String, InMemoryDataSet.ColumnMetadata>();
		metaByIndex = new HashMap<Integer, InMemoryDataSet.ColumnMetadata>();
	}

	/**
	 * Tables listed here are checked by databaseWasModified on each getDataSet call for this
	 * dataset.
	 */
	public void addObservingTable(String tableName) {
		observingTables.add(tableName);
	}
	
	/**
	 * Looks the column up by label and reads it from the given row; an unknown label throws
	 * IllegalStateException.
	 */
	public Object getColumnValue(String name, Object[] row) {
		ColumnMetadata cmd = getMetadata(name);
		return row[cmd.index - 1];
	}

	public Object getColumnValue(int col, Object[] row) {
		ColumnMetadata cmd = getMetadata(col);
		return row[cmd.index - 1];
	}

	/**
	 * Returns the dataset registered under id, building a fresh one when needed. Calls for the
	 * same id take one ResourceLock, so loads for an id run one at a time and a caller waiting
	 * behind a load then finds the new dataset registered.
	 */
	public static InMemoryDataSet getDataSet(String id, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception {
		String lockId = InMemoryDataSet.class.getName() + "@" + id;
		ResourceLock.LockHandle lhnd = null;
		try {
			lhnd = ResourceLock.getLock(lockId);
			InMemoryDataSet  mds = registeredDataSets.get(id);
			// Reload cases: nothing registered, flagged invalid, or an observed table changed at
			// or after the load time.
			if(mds == null || mds.invalidated || databaseWasModified(mds) ) {
				NativeSql sql = null;
				ResultSet rset = null;
				try {
					mds = new InMemoryDataSet();
					sql = new NativeSql(jdbc);
					// Stamped before preparing and querying, so a table change reported while the
					// query runs carries a time at or after this stamp and triggers a reload on
					// the next call.
					mds.loadTimestamp = System.currentTimeMillis();
					preparer.prepare(sql, mds);
					rset = sql.executeQuery();
					fillDataset(rset, mds);
					// Registered only after fillDataset succeeds; if preparing, querying or
					// filling throws, any previous dataset stays registered and the finally block
					// still closes the result set and releases the SQL resources.
					registeredDataSets.put(id, mds);
				} finally {
					JdbcUtils.closeResultSet(rset);
					NativeSql.releaseResources(sql);
				}
			}
			return mds;	
		}finally {
			ResourceLock.release(lhnd);
		}

	}

	private ColumnMetadata getMetadata(String name){
		ColumnMetadata cmd = metaByName.get(name);
		if(cmd == null)
			throw new IllegalStateException("MemoryDataSet: column metadata do not exists: " + name);
		return cmd;
	}

	private ColumnMetadata getMetadata(int index){
		ColumnMetadata cmd = metaByIndex.get(index);
		if(cmd == null)
			throw new IllegalStateException("MemoryDataSet: index out of range for column metadata: " + index);
		return cmd;
	}

	/**
	 * Flags only an existing dataset; an unknown id is ignored, and its first getDataSet loads
	 * anyway.
	 */
	public static void invalidateById(String id) {
		InMemoryDataSet mds  = registeredDataSets.get(id);
		if(mds != null)
			mds.invalidated = true;
	}
	/**
	 * Works on a copy of the registry values, so datasets registered meanwhile are not flagged.
	 */
	public static void invalidateAll() {
		for(InMemoryDataSet mds : new ArrayList<InMemoryDataSet>(registeredDataSets.values())) {
			mds.invalidated = true;
		}
	}
	/**
	 * Example: loaded at 1000 with observed table T; tableWasModified(T) at 1000 gives 1000 >=
	 * 1000, so true, while a last change at 999 gives false. Tables never marked are skipped, and
	 * no observed tables means false.
	 */
	private static boolean databaseWasModified(InMemoryDataSet mds) {
		if(!mds.observingTables.isEmpty()) {
			synchronized (lastModificationByTableName) {
				Iterator i = mds.observingTables.iterator();
				while(i.hasNext()) {
					String table = (String) i.next();
					Long lastModification = lastModificationByTableName.get(table);
					if(lastModification != null && lastModification >= mds.loadTimestamp)
						return true;
				}
			}
		}
		return false;
	}
	/**
	 * Records the current time for the table; datasets observing it that loaded at or before that
	 * time reload on their next getDataSet.
	 */
	public static void tableWasModified(String tableName) {
		synchronized (lastModificationByTableName) {
			lastModificationByTableName.put(tableName, new Long(System.currentTimeMillis()));
		}
	}
	public Query query() {
		return new Query();
	}

	/**
	 * Registry of datasets by id, a synchronized map because getDataSet calls for different ids
	 * run under different locks.
	 */
	private static Map<String, InMemoryDataSet>  registeredDataSets = Collections.synchronizedMap(new HashMap<String, InMemoryDataSet>());

	/**
	 * Copies column metadata, then every row, converting by JDBC type: numeric types become
	 * BigDecimal, character types String, DATE and TIMESTAMP a Timestamp. Any other column type
	 * aborts the load with an Exception on the first row, while an empty result never reaches the
	 * type check.
	 */
	private static void fillDataset(ResultSet rsToWrap, InMemoryDataSet mds) throws Exception {
		ResultSetMetaData rsmd = rsToWrap.getMetaData();

		int cCount = rsmd.getColumnCount();
		// Sized cCount + 1 so cTypes[c] matches JDBC's 1-based column numbers; slot 0 is unused.
		int[] cTypes = new int[cCount+1];
		for(int c = 1; c <= cCount; c++){
			String cName = rsmd.getColumnLabel(c);
			ColumnMetadata cm = new ColumnMetadata();
			cm.index = c;
			cm.sqlType = rsmd.getColumnType(c);

			mds.metaByIndex.put(c, cm);
			mds.metaByName.put(cName, cm);

			cTypes[c] = cm.sqlType;
		}
		while(rsToWrap.next()){
			Object[] row = new Object[cCount];
			mds.rows.add(row);
			for(int c = 1;  c < cTypes.length; c++){
				switch (cTypes[c]) {
				
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.REAL:
				case Types.SMALLINT:
				case Types.BIGINT:
				case Types.NUMERIC:
					row[c-1] = rsToWrap.getBigDecimal(c);;
					break;
				
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.NVARCHAR:
				case Types.NCHAR:
					row[c-1] = rsToWrap.getString(c);
					break;
					
				case Types.TIMESTAMP:
				case Types.DATE:
					row[c-1] = rsToWrap.getTimestamp(c);
					break;
					
				default:
					throw new Exception("MemoryDataSet: Tipo de dado não suportado: " + cTypes[c]); 
				}
			}
		}

	}


	/**
	 * Backs a ResultSet proxy over a fixed row list with a cursor starting before the first row,
	 * as JDBC does. Each proxy has its own cursor but shares the dataset's metadata maps and, when
	 * exec neither filters nor sorts, its row list.
	 */
	private static class ResultSetIHandler implements InvocationHandler {
		Map<String, ColumnMetadata> metaByName;
		Map<Integer, ColumnMetadata> metaByIndex;
		List<Object[]> rows;
		int currentRow = -1;

		private ResultSetIHandler(List<Object[]> rows, Map<String, ColumnMetadata> metaByName, Map<Integer, ColumnMetadata> metaByIndex) {
			this.rows = rows;
			this.metaByIndex = metaByIndex;
			this.metaByName = metaByName;
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String mName = method.getName();
			if(mName.equals("getBigDecimal"))
				return  getBigDecimal(args[0]);
			if(mName.equals("getInt"))
				return  getInt(args[0]);
			if(mName.equals("getLong"))
				return  getLong(args[0]);
			if(mName.equals("getFloat"))
				return  getFloat(args[0]);
			if(mName.equals("getDouble"))
				return  getDouble(args[0]);
			if(mName.equals("getString"))
				return  getString(args[0]);
			if(mName.equals("getTimestamp"))
				return getTimestamp(args[0]);
			if(mName.equals("next")){
				// Example: with two rows, next moves currentRow from -1 to 0 and then 1, returning
				// true, then to 2 and returns false; getters after that throw
				// IllegalStateException.
				currentRow++;
				if(currentRow >= rows.size())
					return false;
				return true;
			}
			if(mName.equals("close"))
				return null;
			throw new UnsupportedOperationException(mName);
		}

		private BigDecimal getBigDecimal(Object nameOrIndex) {
			return (BigDecimal) getAsObject(nameOrIndex);
		}

		/**
		 * Numeric getters expect the BigDecimal stored by fillDataset; a string or timestamp
		 * column fails the cast, and SQL NULL reads as 0.
		 */
		private int getInt(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b == null? 0: b.intValue();
		}

		private float getFloat(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b == null? 0: b.floatValue();
		}

		private double getDouble(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b == null? 0: b.doubleValue();
		}

		private long getLong(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b == null? 0: b.longValue();
		}
		private String getString(Object nameOrIndex) {
			return (String) getAsObject(nameOrIndex);
		}
		private Timestamp getTimestamp(Object nameOrIndex) {
			return (Timestamp) getAsObject(nameOrIndex);
		}

		private Object getAsObject(Object nameOrIndex) {
			if(currentRow >= rows.size())
				throw new IllegalStateException("MemoryDataSet: currentRow index is over dataSet size limit: " + currentRow);
			ColumnMetadata cm = getColumnMetadata(nameOrIndex);
			Object[] row = rows.get(currentRow);
			return row[cm.index - 1];
		}

		/**
		 * A String key looks up the label map; any other key, normally the Integer from an int
		 * overload, looks up the position map.
		 */
		private ColumnMetadata getColumnMetadata(Object nameOrIndex) {
			ColumnMetadata cm = null;
			if(nameOrIndex instanceof String)
				cm = metaByName.get(nameOrIndex);
			else
				cm = metaByIndex.get(nameOrIndex);
			if(cm == null)
				throw new IllegalStateException("MemoryDataSet: Column not found: '" + nameOrIndex + "'");
			return cm;
		}


	}

	/**
	 * Inner class, so its lookups use the enclosing dataset's metadata; Query.exec points data at
	 * each row in turn.
	 */
	private class FilterRowImpl implements Filter.Row {
		Object[] data;


		@Override
		public BigDecimal asBigDecimal(String name) {
			return (BigDecimal) asObject(name);
		}

		@Override
		public BigDecimal asBigDecimal(int col) {
			return (BigDecimal) asObject(col);
		}

		@Override
		public double asDouble(String name) {
			BigDecimal b =  asBigDecimal(name);
			return b==null?0.0:b.doubleValue();
		}

		@Override
		public double asDouble(int col) {
			BigDecimal b =  asBigDecimal(col);
			return b==null?0.0:b.doubleValue();
		}

		@Override
		public int asInt(String name) {
			BigDecimal b =  asBigDecimal(name);
			return b==null?0:b.intValue();
		}

		@Override
		public int asInt(int col) {
			BigDecimal b =  asBigDecimal(col);
			return b==null?0:b.intValue();
		}

		@Override
		public long asLong(String name) {
			BigDecimal b =  asBigDecimal(name);
			return b==null?0:b.longValue();
		}

		@Override
		public long asLong(int col) {
			BigDecimal b =  asBigDecimal(col);
			return b==null?0:b.longValue();
		}

		@Override
		public Object asObject(String name) {
			ColumnMetadata cmd = getMetadata(name);
			return data[cmd.index - 1];
		}

		@Override
		public Object asObject(int col) {
			ColumnMetadata cmd = getMetadata(col);
			return data[cmd.index - 1];
		}

		@Override
		public String asString(String name) {
			return (String) asObject(name);
		}

		@Override
		public String asString(int col) {
			return (String) asObject(col);
		}

		@Override
		public Timestamp asTimestamp(String name) {
			return (Timestamp) asObject(name);
		}

		@Override
		public Timestamp asTimestamp(int col) {
			return (Timestamp) asObject(col);
		}

	}
	/**
	 * Settings for one read: filter and sortedBy store them and return this for chaining, and exec
	 * applies them.
	 */
	public class Query {
		private Filter filter;
		private String[] sortByColumns;
		public Query filter(Filter f) {
			this.filter = f;
			return this;
		}
		public Query sortedBy(String[] colName) {
			this.sortByColumns = colName;
			return this;
		}
		/**
		 * With no filter and no sort the proxy reads the dataset's own row list; sorting without a
		 * filter sorts a copy, so the cached order stays as loaded. With a filter, accepted rows
		 * go to a new list that afterFilter may edit before it is sorted.
		 */
		public ResultSet exec() {
			if(rows.isEmpty())
				return buildResultSetProxy(rows);
			if(this.filter == null)
				return buildResultSetProxy((sortByColumns==null || sortByColumns.length == 0)? rows: sort(new ArrayList<Object[]>(rows)));

			List<Object[]>  filteredRows = new ArrayList<Object[]>();
			FilterRowImpl row = new FilterRowImpl();
			for(Object[] r: rows){
				row.data = r;
				if(this.filter.aceptRow(row))
					filteredRows.add(r);
			}
			if(this.filter instanceof FilterAfter){
				((FilterAfter) filter).afterFilter(filteredRows, InMemoryDataSet.this);
			}
			return buildResultSetProxy(sort(filteredRows));
		}
		private List<Object[]> sort(List<Object[]> rows) {
			if( sortByColumns == null ||  sortByColumns.length <= 0)
				return rows;
			Collections.sort(rows, new Comparator<Object[]>(){
				@Override
				public int compare(Object[] r1, Object[] r2) {
					int cmp = 0;
					for(int i = 0; i < sortByColumns.length && cmp == 0; i++){
						// Each sort name must be a loaded column label. Nulls sort before any
						// value, and later columns only break ties: sorting by A then B puts
						// (null,'z') first, then (1,'a'), then (1,'x').
						ColumnMetadata cm = metaByName.get(sortByColumns[i]);
						@SuppressWarnings("rawtypes")
						Comparable c1 = (Comparable) r1[cm.index - 1];
						@SuppressWarnings("rawtypes")
						Comparable c2 = (Comparable) r2[cm.index - 1];
						if(c1 == null){
							if(c2 == null)
								cmp = 0;
							else
								cmp = -1;
						}else if(c2 == null)
							cmp = 1;
						else
							cmp = c1.compareTo(c2);
					}
					return cmp;
				}

			});
			return rows;
		}
		private ResultSet buildResultSetProxy(List<Object[]>  rowSet){
			// Uses the current thread's context class loader to define the proxy class for
			// ResultSet.
			return (ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{java.sql.ResultSet.class},
					new ResultSetIHandler(rowSet, metaByName, metaByIndex));
		}
	}
}
