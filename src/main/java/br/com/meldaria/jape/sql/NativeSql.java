/*
 * Runs native SQL through a JdbcWrapper, binding positional values and named parameters. The SQL
 * comes from a caller string or from an internal buffer that can be loaded from a classpath
 * resource and edited through comment-tagged blocks. Every execution goes through executeInternal.
 * It opens the session and either reuses the last PreparedStatement or prepares a new one,
 * possibly taken from a connection-level cache. It then binds values and dispatches to a query, an
 * update or a batch step. When a statement is prepared, parseNamedParameters rewrites each :NAME
 * to ? and records the order, and buildParameterList turns that order into values from
 * namedParameters. Statements prepared outside the connection cache are collected so
 * releaseResources can close them.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe utilitária para executar SQL nativo.
 */
public class NativeSql {
	/**
	 * Matches a colon followed by a word and an optional ".word", e.g. ":CAB.NUNOTA" or ":code";
	 * the match is case-insensitive.
	 */
	private static final Pattern regexNamedParams = Pattern.compile(":\\b\\w+(\\.\\w+)?\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Each statement prepared without the connection-level cache is added here, and
	 * releaseResources closes them all.
	 */
	private Collection pstms;
	private JdbcWrapper conn;
	/**
	 * Positional values, bound in insertion order after every named value.
	 */
	private List parameters;
	// armazenar nome dos parâmetros na ordem em que ocorrem no texto do SQL.
	private List parametersSequence;
	// armazenar os parâmetros nomeados e seus valores.
	private Map namedParameters;
	// última instância de PreparedStatement utilizada
	private PreparedStatement lastPrepareUsed;
	//SQL utilizado
	private String lastSqlExecuted;
	/**
	 * SQL used by the no-argument executeQuery/executeUpdate, addBatch and flushBatchTail; built
	 * with appendSql or loadSql and edited by the comment methods.
	 */
	private StringBuffer sqlBuf;
	/**
	 * Only values of 0 or more are applied, and only to queries.
	 */
	private int fetchSize = -1; // indica nenhum
	/**
	 * Applied only when above zero, and only when a statement is newly prepared.
	 */
	private int maxRows;
	//cache de PreparedStatement por SQL
	private boolean reuseStatements;
	// criar um ResultSet rolavel
	private boolean scrollableResult;
	
	/**
	 * When true, named parameters are parsed even if none were set, and any missing name binds
	 * null instead of throwing.
	 */
	private boolean fillNamedParametersWithNull;
	/**
	 * Set by setScrollableResult so the next execution prepares a statement with the other
	 * result-set type.
	 */
	private boolean recreateStatementOnNextExecution;

	/**
	 * Number of queued addBatch calls that triggers executeBatch; 0 makes addBatch and
	 * flushBatchTail throw.
	 */
	private int batchUpdateSize = 0;
	/**
	 * Rows queued in the current batch that have not yet been executed.
	 */
	private int batchCount = 0;
	/**
	 * Key for the connection-level statement cache; used only with reuseStatements and a
	 * ReusableConnection.
	 */
	private String idStatementFromCache;

	/**
	 * Command codes that executeInternal dispatches on.
	 */
	private static final int EDIT_SQL = 0;
	private static final int QUERY_SQL = 1;
	private static final int ADD_BATCH = 2;
	private static final int FLUSH_BATCH = 3;


	/**
	 * No session is opened here; executeInternal opens it on each execution.
	 */
	public NativeSql(final JdbcWrapper conn) {
		this.conn = conn;
        this.parameters = new ArrayList();
		this.pstms = new ArrayList();
		this.sqlBuf = new StringBuffer();
		this.parametersSequence = new ArrayList();
		this.namedParameters = new HashMap();
	}

    /**
     * Appends the resource text to the buffer, so the no-argument execute methods run it.
     */
    public NativeSql(final JdbcWrapper conn, final Class baseClass, final String resourcePath) throws Exception {
    	this(conn);
    	loadSql(baseClass, resourcePath);
    }

	public void addParameter(final Object value) {
		this.parameters.add(value);
	}

	/**
	 * Each element becomes its own positional parameter, in the collection's iteration order.
	 */
	public void addParameter(final Collection c) {
		this.parameters.addAll(c);
	}


	/**
	 * Keys print upper-cased, as setNamedParameter stored them.
	 */
	public void logNamedParameters() {

		System.out.println("Listing parameters..." );
		Iterator ite = this.namedParameters.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			System.out.println(entry.getKey() + ": [" + entry.getValue() + "]");
		}
	}

	/**
	 * Only values are cleared; parametersSequence, the SQL buffer and open statements are kept.
	 */
	public void cleanParameters() {
		this.parameters.clear();
		this.namedParameters.clear();
	}

	public ResultSet executeQuery(final StringBuffer sql, final Collection params) throws Exception {
		return executeQuery(sql.toString(), params);
	}

	/**
	 * Passes the live parameters list, so later addParameter calls affect the next execution.
	 */
	public ResultSet executeQuery(final StringBuffer sql) throws Exception {
		return executeQuery(sql.toString(), this.parameters);
	}

	public ResultSet executeQuery(final String sql) throws Exception {
		return executeQuery(sql, this.parameters);
	}

	public ResultSet executeQuery() throws Exception {
		return executeQuery(sqlBuf.toString(), this.parameters);
	}

	/**
	 * With QUERY_SQL, executeInternal returns the ResultSet from executeQuery.
	 */
	public ResultSet executeQuery(String sql, final Collection params) throws Exception {
		return (ResultSet) executeInternal(sql, params, QUERY_SQL);
	}
	
	/**
	 * Alterar o número de registros lidos por hit de disco (onde é possível).
 	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * Número máximo de registros a ser retornado pela consulta.
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	private Object executeInternal(String sql, final Collection params, final int commandType) throws Exception {
		PreparedStatement pstm = null;
		boolean useConnectionLevelCache = false;
		
		// The session is opened and macro translation turned on before any statement is prepared.
		this.conn.openSession();
		this.conn.setTranslateMacros(true);
		// A new statement is prepared when one is forced, when reuse is off, when none exists, or
		// when the SQL text differs from the last one.
		if (this.recreateStatementOnNextExecution || !this.reuseStatements || this.lastPrepareUsed == null
				|| !this.lastSqlExecuted.equals(sql)) {
			recreateStatementOnNextExecution = false;
			if (this.lastSqlExecuted != null) {
				// Throws instead of replacing the statement while rows are still queued, since
				// they would otherwise be lost.
				if (batchCount > 0)
					throw new IllegalStateException("PreparedStatement recriado com batchUpdate pendente");
				if (this.lastPrepareUsed != null)
					this.lastPrepareUsed.close();
			}
			// The connection-level cache requires reuse, a cache id and a ReusableConnection all
			// together.
			useConnectionLevelCache = this.reuseStatements && this.idStatementFromCache != null && conn.getConnection() instanceof ReusableConnection;
			final StringBuffer buf = new StringBuffer(sql);
			// The original text is stored before rewriting, so the next comparison is against the
			// caller's unparsed SQL.
			this.lastSqlExecuted = sql;
			this.parseNamedParameters(buf);
			sql = buf.toString();
			if (useConnectionLevelCache) {
				// A cached statement keeps the previous user's bindings and warnings, so both are
				// cleared first.
				pstm = (PreparedStatement)((ReusableConnection) conn.getConnection()).getStatementFromCache(idStatementFromCache);
				if (pstm != null) {
					pstm.clearParameters();
					pstm.clearWarnings();
				}
			}
			if (pstm == null) {
				// Scrollable results get an insensitive, read-only statement; otherwise the
				// wrapper's search statement is used.
				if (this.scrollableResult) {
					pstm = conn.getPreparedStatement(sql, 
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else {
					pstm = conn.getPreparedStatementForSearch(sql);
				}
				// The new statement is registered under the id so other NativeSql instances on
				// this connection can reuse it.
				if (useConnectionLevelCache)
					((ReusableConnection) conn.getConnection()).addStatementToCache(idStatementFromCache, (AutoCloseableStatement) pstm);
			}
			if ((this.maxRows > 0)) {
				pstm.setMaxRows(this.maxRows);
			}

			// Errors are ignored because this statement may already have been closed above.
			if (this.lastPrepareUsed != null) {
				try {
					this.lastPrepareUsed.close();
				} catch (final Exception ignored) {}
			}
			
			// Cached statements stay out of pstms, so releaseResources does not close statements
			// shared through the connection.
			if (!useConnectionLevelCache) {
				this.lastPrepareUsed = pstm;
				this.pstms.add(pstm);
			}
		} else {
			// Same SQL with reuse on: the existing statement is rebound, and parametersSequence
			// from the last parse still applies.
			pstm = this.lastPrepareUsed;
		}
		int paramIndex = 1;
		Collection finalParametersList = params;
		// Named values come first, in order of occurrence, then positional ones. E.g. "A = :A AND
		// B = :B" with a=1, b=2 binds [1, 2] followed by params.
		if (!this.namedParameters.isEmpty() || this.fillNamedParametersWithNull) {
		    finalParametersList = buildParameterList();
		    finalParametersList.addAll(params);
		}
		final Iterator ite = finalParametersList.iterator();
		while (ite.hasNext()) {
			final Object o = ite.next();
			// Null and any unlisted type go to setObject; BigDecimal is first normalised by
			// adjustBigDecimalValue.
			if (o instanceof BigDecimal) {
				pstm.setBigDecimal(paramIndex++, 
				 		adjustBigDecimalValue((BigDecimal) o));
			} else if (o instanceof Timestamp) {
				pstm.setTimestamp(paramIndex++, (Timestamp) o);
			} else if (o instanceof Date) {
				pstm.setDate(paramIndex++, (Date) o);
			} else if (o instanceof String) {
				pstm.setString(paramIndex++, (String) o);
			} else {
				pstm.setObject(paramIndex++, o);
			}
		}
		// Forgetting the statement forces the next call to prepare again; the old statement
		// remains in pstms for releaseResources.
		if (!this.reuseStatements) {
			this.lastPrepareUsed = null;
			this.lastSqlExecuted = null;
		}
		if (commandType == QUERY_SQL) {
		    // The fetch size is set on every query execution, including on a reused statement.
		    if (fetchSize > -1) {
		    	pstm.setFetchSize(fetchSize);
		    }
		    return pstm.executeQuery();
		} else if (commandType == ADD_BATCH) {
			// Both checks run after binding but before anything is queued.
			if (this.batchUpdateSize == 0)
				throw new IllegalStateException("addBatch() com 'batchUpdateSize' <= 0");
			else if (!this.reuseStatements) 
				throw new IllegalStateException("addBatch() suportado apenas para 'reuseStatements' = true");
			pstm.addBatch();
			batchCount++;
			// E.g. with size 100, the 100th call executes and clears the batch, and counting
			// restarts at 0.
			if (batchCount >= this.batchUpdateSize) {
				pstm.executeBatch();
				pstm.clearBatch();
				batchCount = 0;
			}
			return false;
		} else if (commandType == FLUSH_BATCH) {
			// Executes only the remainder queued since the last automatic executeBatch.
			if (this.batchUpdateSize == 0)
				throw new IllegalStateException("flushBatchTail() com 'batchUpdateSize' <= 0");
			else if (!this.reuseStatements) 
				throw new IllegalStateException("flushBatchTail() suportado apenas para 'reuseStatements' = true");
			else if (batchCount > 0) {
				pstm.executeBatch();
				pstm.clearBatch();
				batchCount = 0;
			}
			return false;
		} else if (commandType == EDIT_SQL) {
            // True when at least one row was affected; unknown command codes fall through to
            // execute().
            return pstm.executeUpdate() > 0;
		}
		// demais tipos de comando
		return new Boolean(pstm.execute());
	}

	/**
	 * E.g. 1E+3 (unscaled 1, scale -3) becomes 1000 with scale 0 through its plain string.
	 */
	private BigDecimal adjustBigDecimalValue(BigDecimal o) {
		if ((o != null) && (o.scale() < 0)) {
			o = new BigDecimal(o.toPlainString());
		}
		return o;
	}

	public boolean executeUpdate(final String sql) throws Exception {
		return executeUpdate(sql, this.parameters);
	}
	
	public boolean executeUpdate() throws Exception {
		return executeUpdate(sqlBuf.toString(), this.parameters);
	}

	/**
	 * Adicionar comando SQL para atualização com lote (batch)
	 */
	public void addBatch() throws Exception {
		// Uses the buffer and this.parameters each time, so the same SQL keeps reusing one
		// statement.
		executeInternal(sqlBuf.toString(), this.parameters, ADD_BATCH);
	}
	
	/**
	 * Executar comandos SQL remanescentes do lote de atualização (batch)
	 */
	public void flushBatchTail() throws Exception {
		// Does nothing when no rows are queued.
		if (batchCount > 0)
			executeInternal(sqlBuf.toString(), this.parameters, FLUSH_BATCH);
	}

	public boolean executeUpdate(final StringBuffer sql) throws Exception {
		return executeUpdate(sql.toString(), this.parameters);
	}

	public boolean executeUpdate(final StringBuffer sql, final Collection params) throws Exception {
		return executeUpdate(sql.toString(), params);
	}

	public boolean executeUpdate(final String sql, final Collection params) throws Exception {
	    return ((Boolean) executeInternal(sql, params, EDIT_SQL)).booleanValue();
	}

	/**
	 * Closing errors are ignored so every statement is attempted; a null argument is accepted.
	 */
	public static void releaseResources(final NativeSql o) {
		if (o != null) {
			final Iterator ite = o.pstms.iterator();
			while (ite.hasNext()) {
				final PreparedStatement pstm = (PreparedStatement) ite.next();
				try {
					pstm.close();
				} catch (final Exception ignored) {}
			}
			if (o.lastPrepareUsed != null) {
				try {
					o.lastPrepareUsed.close();
				} catch (final Exception ignored) {}
			}
		}
	}

	/**
	 * Returns this so appends can be chained.
	 */
	public NativeSql appendSql(final String s) {
		this.sqlBuf.append(s);
		return this;
	}

	/**
	 * The live buffer is returned; edits to it change the SQL used later.
	 */
	public StringBuffer getSqlBuf() {
		return this.sqlBuf;
	}

	public boolean isScrollableResult() {
		return this.scrollableResult;	
	}


	/**
	 * Resolved relative to baseClass. Read in 1024-byte chunks, each decoded as ISO-8859-1, a
	 * single-byte charset, so chunk boundaries never split characters.
	 */
	public static String loadSQLFromResource(final Class baseClass, final String resourcePath) throws Exception {
		final InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		if (inStream == null) {
    		throw new IllegalArgumentException("Arquivo de SQL não encontrado: " + 
   		    		baseClass.getName() + " -> " + resourcePath);
		} else {
			final byte[] buf = new byte[1024];
			 int readen;
			 final StringBuffer sqlBuf = new StringBuffer();
			 while ((readen = inStream.read(buf)) > 0) {
				 sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
			 }
			 return sqlBuf.toString();
		}
	}

	/**
	 * Appends to any SQL already in the buffer rather than replacing it.
	 */
	public void loadSql(final Class baseClass, final String resourcePath) throws Exception {
		this.sqlBuf.append(loadSQLFromResource(baseClass, resourcePath));
	}

	/**
	 * Remover as marcas de comentário identificadas pela chave (de bloco e de linha, ex: --),
	 * tornando ativo o trecho comentado.
	 */
	public void removeSQLComment(String commentKey) {
		StringUtils.replaceString("/*" + commentKey, "", sqlBuf, true);
		StringUtils.replaceString(commentKey + "*/", "", sqlBuf, true);
		StringUtils.replaceString("--" + commentKey, "", sqlBuf, true);
	}

	/**
	 * Substituir o comentário (deve estar em uma linha de comentário, ex: --).
	 */
	public void replaceSQLComment(String commentKey, String toReplace) {
		// Only the "--KEY" marker is replaced; the rest of that line stays.
		StringUtils.replaceString("--" + commentKey, toReplace, sqlBuf, true);
	}

	
	/**
	 * Remover um bloco de comando SQL.<br>
	 * O bloco deve estar delimitado com comentário de bloco.<br>
	 * Ex: /*TAG<br>
	 * ...<br>
	 * ...<br>
     *		TAG*&#47;<br>
	 */
	public void removeSQLBlock(String commentKey) {
		removeSQLBlock(sqlBuf, commentKey);
	}
	
	/**
	 * Remover um bloco de comando SQL.<br>
	 * O bloco deve estar delimitado com comentário de bloco.<br>
	 * Ex: /*TAG<br>
	 * ...<br>
	 * ...<br>
     *		TAG*&#47;<br>
	 */
	public static void removeSQLBlock(StringBuffer sqlBuf, String commentKey) {
		final String startComment = "/*" + commentKey;
		final String endComment = commentKey + "*/";
		int posEndComment = 0;
		int posStartComment = sqlBuf.toString().indexOf(startComment);
		while ((posEndComment = sqlBuf.toString().indexOf(endComment)) != -1) {
			sqlBuf.delete(posStartComment, posEndComment + endComment.length());
			posStartComment = sqlBuf.toString().indexOf(startComment);
		}
	}

	/**
	 * A new buffer is created, so a buffer obtained earlier from getSqlBuf no longer affects
	 * execution.
	 */
	public void resetSqlBuf() {
		this.sqlBuf = new StringBuffer(); 
	}
	
	/**
	 * Names are stored upper-cased to match parseNamedParameters, so "nunota" fills ":NUNOTA".
	 */
	public void setNamedParameter(final String name, final Object value) {
		namedParameters.put(name.toUpperCase(), value);
	}

	/**
	 * Looks the name up as given, without upper-casing.
	 */
	public Object getValueParameter(final String name) {
		Object result = null;
		if (namedParameters.containsKey(name)) {
			result =  namedParameters.get(name);
		}
		return result;
	}

	
	/**
	 * Index is zero-based and must already exist in the list.
	 */
	public void setParameter(int index, final Object value) {
		this.parameters.set(index, value);
	}

	/**
	 * Returns null for an index past the end.
	 */
	public Object getValueParameter(final int index) throws Exception {
		Object result = null;
		if (index < parameters.size()) {
			result =  parameters.get(index);
		}
		return result;
	}

	public void setReuseStatements(boolean b) {
		this.reuseStatements = b;
	}

	/**
	 * Changing the type while a statement exists forces the next execution to prepare again.
	 */
	public void setScrollableResult(boolean scrollableResult) {
		if (this.scrollableResult != scrollableResult) {
			if (lastPrepareUsed != null)
				this.recreateStatementOnNextExecution = true;
		}
		this.scrollableResult = scrollableResult;
	}

	public void setFillNamedParametersWithNull(boolean value) throws Exception {
		this.fillNamedParametersWithNull = value;
	}

	/**
	 * Each ? outside the tokens set aside by StringUtils.removeTokens becomes :prefix_i. E.g.
	 * prefix "P": "A = ? AND B = ?" becomes "A = :P_0 AND B = :P_1", returning [P_0, P_1]. The
	 * matcher is reset after each replacement because the buffer length changes.
	 */
	public static Collection changeToNamedParameters(StringBuffer sql, final String paramPrefix) {
        Map literals = StringUtils.removeTokens(sql, "''", "literal_str");
		Collection paramsNames = new ArrayList();
		Pattern regexParams = Pattern.compile("\\?", Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = regexParams.matcher(sql);
		int i = 0;
		while (matcher.find()) {
			StringBuffer namedParam = new StringBuffer();
			namedParam.append(":").append(paramPrefix).append("_").append(i);
			sql.replace(matcher.start(), matcher.end(), namedParam.toString());
			matcher.reset();
			paramsNames.add(namedParam.substring(1));
			i++;
		}
		StringUtils.rollbackTokens(sql, literals, "literal_str");
		return paramsNames;
	}

	/**
	 * One value per occurrence, so a name used twice binds twice; a missing name gives null only
	 * with the fill flag, otherwise it throws.
	 */
	private Collection buildParameterList() {
	    Collection result = new ArrayList();
	    Iterator ite = parametersSequence.iterator();
	    while (ite.hasNext()) {
	        String pName = (String) ite.next();
	        if (!namedParameters.containsKey(pName) && !fillNamedParametersWithNull) {
                throw new IllegalArgumentException("Parâmetro '" + pName + "' não informado.");
            }
	        Object value = namedParameters.get(pName);
	        result.add(value);
	    }
	    return result;
	}

	/**
	 * Runs only with named values or the fill flag; otherwise the SQL, comments included, is left
	 * unchanged. Block comments are deleted first so parameters inside them are not counted. Then
	 * each match is upper-cased, checked, recorded and replaced by ?, e.g. ":cab.nunota" records
	 * "CAB.NUNOTA".
	 */
	private void parseNamedParameters(final StringBuffer sql) throws Exception {
		if (!this.namedParameters.isEmpty() || fillNamedParametersWithNull) {
		    this.parametersSequence.clear();
		    // Non-greedy and DOTALL, so each comment ends at its first closing marker, even across
		    // lines.
		    Pattern regexComments = Pattern.compile("/\\*.*?\\*/", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		    Matcher comments = regexComments.matcher(sql);
		    while (comments.find()) {
		    	sql.replace(comments.start(), comments.end(), "");
		    	comments.reset();
		    }
			Map literals = StringUtils.removeTokens(sql, "''", "literal_str");
			final Matcher m = regexNamedParams.matcher(sql);
			while (m.find()) {
				String pName = m.group();
				pName = pName.substring(1).toUpperCase();
				if (!namedParameters.containsKey(pName) && !fillNamedParametersWithNull) {
					throw new IllegalStateException("NativeSQL: Parâmetro '" +
							pName + "' não informado.");
				}
				parametersSequence.add(pName);
				sql.replace(m.start(), m.end(), "?");
				m.reset();
		    }
			StringUtils.rollbackTokens(sql, literals, "literal_str");
		}
	}

	public JdbcWrapper getConn() {
		return this.conn;
	}

	/** 
	 * Número máximo de comandos SQL que serão agrupados em um lote de atualização (batch).<br>
	 * Padrão é 0 (zero); com esse valor addBatch() não é permitido.
	 */
	public void setBatchUpdateSize(int batchUpdateSize) {
		this.batchUpdateSize = batchUpdateSize;
	}

	/**
	 * Chave para reutilização de PreparedStatement no nível da conexão (reaproveitar em outros NativeSql)
	 */
	public void setIdStatementFromCache(String id) {
		this.idStatementFromCache = id;
	}
	
	/**
	 * Retornar o valor de uma coluna específica.
	 */
	public static Object getColumnValue(String columnName, String table, String whereOrderGroup, JdbcWrapper jdbcWrapper) throws Exception {
		return getColumnValue(columnName, table, whereOrderGroup, null, jdbcWrapper);
	}

	/**
	 * Retornar o valor de uma coluna específica.
	 */
	public static Object getColumnValue(String columnName, String table, String whereOrderGroup, Object[] params, JdbcWrapper jdbcWrapper) throws Exception {
		boolean localSession = false;
		// A session is opened, and later closed, only when the wrapper had no connection.
		if (jdbcWrapper.getConnection() == null) {
			jdbcWrapper.openSession();
			localSession = true;
		}
		// The quoted alias lets rs.getObject(columnName) find the column by that exact name.
		String columnAlias = " AS \"" + columnName + "\" ";
		ResultSet rs = null;
		NativeSql ns = new NativeSql(jdbcWrapper);
		StringBuffer query = new StringBuffer();
		query.append(" SELECT "); 
		query.append(columnName + columnAlias);
		query.append(" FROM ");
		query.append(table);
		query.append(" WHERE ");
		// A null filter becomes 1=1; named placeholders become ? so params bind by position.
		query.append(whereOrderGroup == null ? "1=1" : whereOrderGroup.replaceAll(":\\w+", "?"));
		try {				
			if (params != null) {
				rs = ns.executeQuery(query, Arrays.asList(params));
			} else {
				rs = ns.executeQuery(query);
			}
			// Only the first row is read; no row yields null.
			if (rs.next()) {
				Object o = rs.getObject(columnName);
				if (o == null) {
					return null;
				}
				
				if (o instanceof BigDecimal) {
					return (BigDecimal) o;
				} else if (o instanceof Double) {
					// Double, Integer and Short become BigDecimal through a double. new
					// BigDecimal(0.1) gives its exact binary value
					// 0.1000000000000000055511151231257827..., while 5 stays 5.
					return new BigDecimal(((Double) o).doubleValue());
				} else if (o instanceof Integer) {
					return new BigDecimal(((Integer) o).doubleValue());
				} else if (o instanceof Short) {
					return new BigDecimal(((Short) o).doubleValue());
				} else if (o instanceof Timestamp) {
					return (Timestamp) o;
				} else if (o instanceof Date) {
					return (Date) o;
				} else if (o instanceof String) {
					return (String) o;
				} else {
					return o;
				}
			}
		} finally {
			// Statements are closed first, then the result set, then a session opened here.
			releaseResources(ns);
			JdbcUtils.closeResultSet(rs);		
			if (localSession) {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
		return null;
	}
}
