/*
 * Wraps one lazily opened JDBC connection from a DataSourceDescriptor. It returns prepared
 * statements with macro translation, a row limit and a query timeout applied. openSession must be
 * called before any statement method, or a PersistenceError is thrown, and closeSession releases
 * the connection. The dialect, the database user name and translated SQL are cached, the last two
 * in JapeSession properties when a session exists.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.MacroTranslator;

import com.meldaria.util.StringUtils;
import com.meldaria.util.Worker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcWrapper {

	private Connection connection;
	private DataSourceDescriptor dsDescriptor;
	private boolean translateMacros;

	private int dbDialect;
	private int maxRows;
	private int queryTimeout;

	private String userName;

	private boolean bindNewConnectionToSession = true;

	public JdbcWrapper(DataSourceDescriptor dsDescriptor, int maxRows,
			int queryTimeout) {
		super();
		// A global timeout above -1 overrides the value passed in.
		if (ConnectionProxy.globalQueryTimeout > -1) {
			this.queryTimeout = ConnectionProxy.globalQueryTimeout;
		} else {
			this.queryTimeout = queryTimeout;
		}
		this.dsDescriptor = dsDescriptor;
		this.maxRows = maxRows;
		// Integer.MIN_VALUE marks the dialect as not yet read. getDialect then queries the
		// connection once and keeps the result.
		this.dbDialect = Integer.MIN_VALUE;
		this.translateMacros = true;
	}

	/**
	 * Errors while closing are swallowed. The field is always nulled, so a later openSession opens
	 * a new connection.
	 */
	public void closeSession() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		} finally {
			connection = null;
		}
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null)
			jdbc.closeSession();
	}

	public Connection getConnection() {
		return connection;
	}

	public int getDialect() throws Exception {
		dbDialect = (dbDialect == Integer.MIN_VALUE) ? dsDescriptor
				.getDialect(connection) : dbDialect;
		return dbDialect;
	}

	public String getDatabaseVendor() {
		try {
			return dsDescriptor.getDatabaseVendor(connection);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int getMaxRows() {
		return maxRows;
	}

	public PreparedStatement getPreparedStatement(String sql) throws Exception {
		// The default statement is forward-only and updatable, while getPreparedStatementForSearch
		// asks for read-only.
		return getPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_UPDATABLE);
	}

	public PreparedStatement getPreparedStatement(String sql,
			int resultSetType, int resultSetConcurrency) throws Exception {
		assertConnection();
		PreparedStatement pstm = PreparedStatementProxyImpl
				.wrapStatement(connection,
						(translateMacros) ? doTranslateMacros(sql) : sql,
						resultSetType, resultSetConcurrency);
		// A negative maxRows becomes 0, which JDBC treats as no row limit.
		pstm.setMaxRows(maxRows < 0 ? 0 : maxRows);
		pstm.setQueryTimeout(queryTimeout);
		return pstm;
	}

	private void assertConnection() {
		if (connection == null)
			throw new PersistenceError(
					"JDBC Wrapper: Sessão não inicializada.");
	}

	public PreparedStatement getPreparedStatementForSearch(String sql)
			throws Exception {
		return getPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * Does nothing when a connection is already open. Within a session, the user name is stored
	 * under "<jndiName>:userName", so metadata is queried once per data source per session. Any
	 * failure is rethrown as an SQLException carrying the original cause.
	 */
	public void openSession() throws SQLException {
		if (connection == null) {
			try {
				connection = JapeSession.openJDBCConnection(dsDescriptor
						.getJndiName(), dsDescriptor.getDataSource(),
						bindNewConnectionToSession);

				if (JapeSession.hasCurrentSession()) {
					userName = JapeSession
							.getPropertyAsString(dsDescriptor.getJndiName()
									+ ":userName");
					if (userName == null) {
						userName = connection.getMetaData().getUserName();
						JapeSession.putProperty(dsDescriptor.getJndiName()
								+ ":userName", userName);
					}
				} else {
					userName = connection.getMetaData().getUserName();
				}

			} catch (Exception e) {
				SQLException error = new SQLException();
				error.initCause(e);
				throw error;
			}
		}
	}

	public String getDSJndiName() {
		return dsDescriptor.getJndiName();
	}

	public DataSource getDataSource() {
		return dsDescriptor.getDataSource();
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public void setTranslateMacros(boolean translateMacros) {
		this.translateMacros = translateMacros;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Within a session, results are cached by the raw SQL text, so a repeated statement skips
	 * translation. Quoted literals in single or double quotes are swapped for tokens before
	 * translation and restored afterwards, so macros inside literals stay untouched. Translation
	 * needs an open connection for the dialect and vendor.
	 */
	private String doTranslateMacros(String s) throws Exception {

		String translatedCacheKey = "__jdbc.wrapper.translated.cache";

		Map cachedTranslated;

		if (JapeSession.hasCurrentSession()) {

			cachedTranslated = (Map) JapeSession.getProperty(translatedCacheKey);

			if (cachedTranslated == null) {
				cachedTranslated = new HashMap();
				JapeSession.putProperty(translatedCacheKey, cachedTranslated);
			} else {
				String translated = (String) cachedTranslated.get(s);
				if (translated != null) {
					return translated;
				}
			}
		}

		StringBuffer buf = new StringBuffer(s);
		Map stringLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
		MacroTranslator.translate(getDialect(), buf, getDatabaseVendor(),
				this.userName);
		StringUtils.rollbackTokens(buf, stringLiterals, "S");

		String result = buf.toString();

		if (JapeSession.hasCurrentSession()) {
			// The map is read again from the session before the translated text is stored.
			cachedTranslated = (Map) JapeSession.getProperty(translatedCacheKey);
			cachedTranslated.put(s, result);
		}

		return result;
	}

	/**
	 * On a ReusableConnection the statement is looked up by key, and sql is only used when none is
	 * cached yet. A second call with the same key but different SQL therefore gets the first
	 * statement. Reused statements have their parameters and warnings cleared instead of being
	 * closed, and others are closed after the worker runs.
	 */
	public void doWithCachedStatement(String key, String sql, Worker w)
			throws Exception {
		assertConnection();
		boolean reuse = false;
		PreparedStatement pstm = null;
		if (connection instanceof ReusableConnection) {
			pstm = (PreparedStatement) ((ReusableConnection) connection)
					.getStatementFromCache(key);
			reuse = true;
		}

		if (pstm == null) {
			pstm = this.getPreparedStatementForSearch(sql);
			if (reuse) {
				((ReusableConnection) connection).addStatementToCache(key,
						(AutoCloseableStatement) pstm);
			}
		}

		if (w == null)
			throw new RuntimeException("Worker is null");

		w.doWork(pstm);

		if (reuse) {
			pstm.clearParameters();
			pstm.clearWarnings();
		} else {
			pstm.close();
		}

	}

	/**
	 * The flag is passed to JapeSession.openJDBCConnection on the next openSession that finds no
	 * connection.
	 */
	public void setBindNewConnectionToJapeSession(
			boolean bindNewConnectionToSession) {
		this.bindNewConnectionToSession = bindNewConnectionToSession;

	}

}
