/*
 * Wraps a JDBC Connection in a dynamic proxy that intercepts close, prepareStatement and
 * getMetaData, and wraps every Statement, ResultSet, metadata ResultSet and Clob it hands out in
 * further proxies. Each statement is registered with a ResourceResetPoint (the thread's current
 * one, or the connection's global one), so closing a reset point or the connection closes what it
 * owns. Statement proxies record bound parameters, validate SELECT text, report running commands
 * to JDBCResourcesMonitor, log to JDBCSpy and DMLStats, and on SQL Server pass strings through a
 * shared DBEncoder on write and read. Static recorders count connections per thread and trace open
 * statements for diagnostic dumps.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.ConnectionInfoProvider;
import br.com.meldaria.jape.core.ConnectionLifeCycleListener;
import br.com.meldaria.jape.core.DMLStats;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.jape.util.ConnectionStatsInfo;
import br.com.meldaria.jape.util.ThreadUtils;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;

import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper para o objeto Connection obtido a partir do datasource.
 */
public class ConnectionProxy implements InvocationHandler, ReusableConnection, ConnectionInfoProvider, ResourceResetPoint.ResourceResetPointListener {
	// esta configuração indica se, deve-se alertar sobre select statements com formato sql inválido
	private static boolean checkSelectStatements = Boolean.valueOf(System.getProperty("jape.jdbc.check.select", "true"));
	private static boolean jdbcSpy = Boolean.valueOf(System.getProperty("jape.jdbc.spy", "false"));
	/**
	 * Applied to every statement created through the proxy when positive; otherwise the 0 fetch
	 * size hint is set, which JDBC treats as leaving the choice to the driver.
	 */
	private static int jdbcFetchSize = Integer.valueOf(System.getProperty("jape.jdbc.fetchsize", "0"));
	// timeout global definido em segundos
	public static int globalQueryTimeout = Integer.valueOf(System.getProperty("jape.global.query.timeout","300"));
	/**
	 * When true, every open and close through this class is counted per thread in
	 * connUsageRecorder, which feeds dumpConnectionUsage and dumpTooManyConnections.
	 */
	private static boolean useConnectionRecorder = Boolean.valueOf(System.getProperty("jape.use.connection.recorder", "true"));
	/**
	 * When true, wrapConnection hands out a JavaMelody connection proxy around this proxy, so the
	 * listener and callers see the outer wrapper.
	 */
	private static boolean sqlMonitor = Boolean.valueOf(System.getProperty("jape.use.sql.monitor", "false"));
	
	/**
	 * Zero lets the driver pick its own fetch size.
	 */
	private static final int DEFAULT_STATEMENT_FETCH_SIZE = 0;
	/**
	 * Reported as COLUMN_SIZE for Oracle CLOB columns by ResultSetMetadataProxy.
	 */
	private static int MAX_VALUE = Integer.MAX_VALUE;
	/**
	 * Shared by all connections in the JVM; its public methods are synchronized for that reason.
	 */
	private static final ConnectionUsageRecorder connUsageRecorder = new ConnectionUsageRecorder();
	/**
	 * Static and set by the first SQL Server connection, then shared by every proxy. When non-null
	 * and encodable, string parameters are encoded on the way in and getString, getObject and
	 * getClob results are decoded on the way out.
	 */
	private static DBEncoder dbEncoder;
	private static final Pattern BLOCK_COMMENT = Pattern.compile("\\/\\*.*?\\*\\/",Pattern.MULTILINE | Pattern.DOTALL);
	private static final Pattern LINE_COMMENT = Pattern.compile("--.*?$",Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * The real driver connection; every call not intercepted by invoke goes straight to it.
	 */
	private Connection delegateConn;
	/**
	 * Reset points created by markResetPoint; entries leave through closed() and all are closed
	 * when the connection closes.
	 */
	private Collection registeredResetPoints;
	/**
	 * Comes from the dsJndiName argument of wrapConnection; getDsName reads the text before '@',
	 * and it is the value handed to the CloseListener.
	 */
	private String uniqueID;
	/**
	 * Held weakly so this proxy does not keep the listener reachable; it is notified after close.
	 */
	private WeakReference closeListenerWeakRef;
	/**
	 * Per-connection statement id, used as the key in reset points; it only grows, e.g. the third
	 * statement created gets id 2.
	 */
	private int statementCounter;
	/**
	 * Loaded lazily from the "connection.lifecycle.listener" parameter and shared by all
	 * connections.
	 */
	private static ConnectionLifeCycleListener connectionLifeCicleListener;
	/**
	 * Statements cached by caller-chosen key; cleared when the connection closes.
	 */
	private Map statementCache = new HashMap();
	private boolean isMySql;
	private boolean isOracle;
	private boolean isMSSQL;
	/**
	 * Only when this system property is true does adjustSQLCase change MySQL SQL.
	 */
	private boolean mysqlLowerCase =  Boolean.getBoolean("jape.mysql.lowercase");
	/**
	 * Built on the first getMetaData call and returned for every later one.
	 */
	private DatabaseMetaData cachedDatabaseMetadata;
	/**
	 * Fallback owner of statements when the thread has no current reset point, and the final home
	 * of cached statements; closed last in closeAllResetPoints.
	 */
	private ResourceResetPoint globalResetPoint;
	/**
	 * Database user name from metadata, passed to DMLStats with each DML execution.
	 */
	private String dbUserName;
	private static StatementTraceManager statementTraceRegister = new StatementTraceManager();

    /**
     * Runs a metadata round trip through defineDatabase, so a failing connection makes
     * construction throw; wrapConnection then closes the raw connection.
     */
    private ConnectionProxy(Connection c, CloseListener closeListener, String uniqueID) {
        this.delegateConn = c;
        this.registeredResetPoints = new ArrayList();
        this.closeListenerWeakRef = new WeakReference(closeListener);
        this.uniqueID = uniqueID;
        
        defineDatabase();
    }

	/**
	 * identifica o SGBD
	 */
	private void defineDatabase() {
		try {
			 // Vendor is detected by substring of the upper-cased product name, e.g. "Microsoft
			 // SQL Server" sets only isMSSQL.
			 DatabaseMetaData md = delegateConn.getMetaData();
			 String databaseName = md.getDatabaseProductName().toUpperCase();
			 isMySql = databaseName.indexOf("MYSQL")>-1;
			 isOracle = databaseName.indexOf("ORACLE")>-1; 
			 isMSSQL = databaseName.indexOf("SQL SERVER") > -1;
			 // Only the first SQL Server connection seen builds the encoder; later connections
			 // reuse it.
			 if (dbEncoder==null && isMSSQL)
				 dbEncoder = DBEncoder.getInstance(delegateConn);
			 dbUserName = md.getUserName();
		}catch(Exception e) {
			// Wrapped unchecked so the constructor needs no throws clause; wrapConnection catches
			// it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With no listener and no id, getDsName on this connection returns null.
	 */
	public static Connection wrapConnection(Connection c) throws Exception {
		return wrapConnection(c, null, null);
	}
	
	/**
	 * Cancela os comandos em execução pela thread informada.
	 */
	public static void cancelRunningStatement(Thread owner) {
		// Both cancel methods make the same monitor call, so either one stops any statement or
		// result set the thread has registered as running.
		JDBCResourcesMonitor.killRunningCommands(owner);
	}

	/**
	 * Cancela os comandos em execução pela thread informada.
	 */
	public static void cancelRunningResultSet(Thread owner) {
		JDBCResourcesMonitor.killRunningCommands(owner);
	}

	/**
	 * Builds the handler, its global reset point and the proxy, wraps it for SQL monitoring if
	 * enabled, then fires the open notifications; any failure closes the raw connection and
	 * rethrows as IllegalStateException.
	 */
	public static Connection wrapConnection(Connection c, CloseListener closeListener, String dsJndiName) throws Exception {
		try {
			ConnectionProxy proxy = new ConnectionProxy(c, closeListener, dsJndiName);
			// Set after construction because the reset point needs the finished handler, and
			// before any statement can be created.
			proxy.globalResetPoint = new ResourceResetPoint(proxy);
			// Exposing ReusableConnection too lets callers cast the returned connection and reach
			// markResetPoint or the statement cache, which invoke runs on this handler.
			Connection proxyMeldaria = (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {Connection.class, ReusableConnection.class}, proxy);
			
			// se o monitoramento de sql está habilitado, encapsula a conexao do javamelody para monitoramento
			if (sqlMonitor)
				proxyMeldaria = net.bull.javamelody.JdbcWrapper.SINGLETON.createConnectionProxy(proxyMeldaria);
			
			// The listener receives the outermost connection, which is the JavaMelody wrapper when
			// sqlMonitor is on.
			notifyConnectionOpen(proxyMeldaria, proxy);
			return proxyMeldaria;
		}catch(Exception e) {
			// Errors from close are ignored so the original cause is what reaches the caller.
			try{c.close();}catch(Exception ignored) {}
			throw new IllegalStateException("Error while proxing conection. Underling connection was closed to avoid leaks",e);
		}
	}

	/**
	 * Listener afterOpen runs before the usage recorder counts the connection; an exception from
	 * the listener propagates and makes wrapConnection close the connection.
	 */
	private static void notifyConnectionOpen(Connection c, ConnectionInfoProvider p) throws Exception {
		initConnectionLifeCycleListener();
		if (connectionLifeCicleListener!=null)
			connectionLifeCicleListener.afterOpen(c, p);
		if (useConnectionRecorder)
			connUsageRecorder.connectionOpened();
	}

	/**
	 * The recorder is decremented first, then the listener runs with the raw connection, then
	 * global stats are updated.
	 */
	private static void notifyConnectionClosing(Connection c, ConnectionInfoProvider p) throws Exception {
		if (useConnectionRecorder)
			connUsageRecorder.connectionClosed();
		initConnectionLifeCycleListener();
		if (connectionLifeCicleListener!=null)
			connectionLifeCicleListener.beforeClose(c, p);
		ConnectionStatsInfo connStats = ConnectionStatsInfo.getInstance();
		connStats.connectionWasClosed();
	}

	/**
	 * Instantiated once with a no-arg constructor; while the parameter is absent the lookup
	 * repeats on every open and close.
	 */
	private static void initConnectionLifeCycleListener() throws Exception {
		if (connectionLifeCicleListener==null) {
			String clazzName = Jape.getSingleton().getParameter("connection.lifecycle.listener");
			if (clazzName!=null)
				connectionLifeCicleListener = (ConnectionLifeCycleListener) ClasspathUtils.getClassFromContextClassLoader(clazzName).newInstance();
		}
	}

	/**
	 * Routes ReusableConnection methods to this handler, everything else to the driver connection,
	 * and wraps returned statements; the CloseListener is notified in finally once close has been
	 * seen.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		boolean closeCalled = false;
		try {
			Object result = null;

			try {
				// These methods are invoked on this object itself, not on the driver connection.
				if (method.getDeclaringClass().equals(ReusableConnection.class)) {
					result = method.invoke(this, args);
				} else {
					// Reset points are closed and listeners notified before the driver close runs,
					// so owned statements are closed while the connection is still open.
					if (method.getName().equalsIgnoreCase("close")) {
						closeAllResetPoints();
						notifyConnectionClosing(delegateConn, this);
						statementCache.clear();
						// Set before the driver close runs, so the listener in finally is notified
						// even if that close throws.
						closeCalled = true;
					} else if (isMySql && method.getName().equalsIgnoreCase("prepareStatement")) {
						// Rewrites args[0] in place, so the driver receives the altered SQL.
						adjustSQLCase(args);
					}

					// The metadata proxy is built once; its getConnection returns the outer proxy
					// so callers never reach the raw connection through metadata.
					if (method.getName().equalsIgnoreCase("getMetaData")) {
						if (cachedDatabaseMetadata == null) {
							DatabaseMetadataProxy sp = new DatabaseMetadataProxy((DatabaseMetaData) method.invoke(delegateConn, args), proxy);
							cachedDatabaseMetadata = (DatabaseMetaData) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { DatabaseMetaData.class }, sp);
						}
						result = cachedDatabaseMetadata;
					} else {
						result = method.invoke(delegateConn, args);
					}

					// Every statement, from createStatement, prepareStatement or prepareCall, gets
					// the fetch size and timeout before it is wrapped.
					if (result instanceof Statement) {
						StatementProxy sp = null;
						((Statement) result).setFetchSize(jdbcFetchSize > 0 ? jdbcFetchSize : DEFAULT_STATEMENT_FETCH_SIZE);
	
						// A negative value skips the call and keeps the driver default; the
						// default property value is 300 seconds.
						if (globalQueryTimeout > -1) {
							((Statement) result).setQueryTimeout(globalQueryTimeout);
						}
	
						// CallableStatement is tested first because it extends PreparedStatement;
						// in the other order a callable would be proxied only as PreparedStatement
						// and a cast to CallableStatement would fail.
						if (result instanceof CallableStatement) {
							// args[0] is the SQL string of prepareCall or prepareStatement and
							// becomes preparedSql.
							sp = new StatementProxy((Statement) result, (String) args[0], statementCounter);
							result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { CallableStatement.class, AutoCloseableStatement.class }, sp);
						} else if (result instanceof PreparedStatement) {
							sp = new StatementProxy((Statement) result, (String) args[0], statementCounter);
							result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { PreparedStatement.class, AutoCloseableStatement.class }, sp);
						} else {
							// A plain Statement carries no SQL yet; its SQL arrives later in each
							// execute call.
							sp = new StatementProxy((Statement) result, null, statementCounter);
							result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Statement.class, AutoCloseableStatement.class }, sp);
						}
						
						// The handler keeps its own proxy so closeOnTopMost can re-register that
						// proxy with the global reset point.
						sp.proxy = result;
						// The owner is chosen once, at creation, from the calling thread's current
						// reset point.
						sp.resetPoint = getCurrentResetPoint();
						sp.resetPoint.addStatement((Statement) result, new Integer(statementCounter));
						statementCounter++;
					} else if (result instanceof DatabaseMetaData) {
					}
				}
			} catch (InvocationTargetException e) {
				// Unwrapped so callers see the driver's SQLException, not the reflection wrapper.
				throw e.getCause();
			}

			return result;
		} finally {
			// Any error from the listener is swallowed so it cannot replace the method's own
			// result or exception.
			if (closeCalled && closeListenerWeakRef.get()!=null) {
				try {
					((CloseListener) closeListenerWeakRef.get()).connectionWasClosed(uniqueID);
				}catch(Throwable ignored) {}
			}
		}
	}

	/**
	 * Converte o SQL para minúsculas, preservando o conteúdo entre aspas simples.
	 */
	private void adjustSQLCase(Object[] args) throws Exception {
		// StringUtils.removeQuotes alters the buffer and returns a map whose keys are placed in
		// the SQL and whose values are the quoted text; after lower-casing, each key is found
		// again and swapped back, so quoted literals keep their case.
		if (mysqlLowerCase && args.length > 0 && args[0] != null) {
			StringBuffer query = new StringBuffer(args[0].toString());
			Map quotes = StringUtils.removeQuotes(query, '\'');
			query = new StringBuffer(query.toString().toLowerCase());
			for (Iterator ite = quotes.entrySet().iterator(); ite.hasNext();) {
				Map.Entry token = (Map.Entry) ite.next();
				String key = token.getKey().toString().toLowerCase();
				int index = query.indexOf(key);
				query.replace(index, index + key.length(), token.getValue().toString());
			}
			args[0] = query.toString();
		}
	}

	/**
	 * Handler for each statement proxy: closes its result sets, records parameters, checks and
	 * times executions, and wraps returned ResultSets.
	 */
	private class StatementProxy implements InvocationHandler, AutoCloseableStatement {
		/**
		 * Open ResultSet proxies of this statement keyed by resultSetCounter; all are closed when
		 * the statement closes.
		 */
		Map resulSets;
		Integer id;
		Object proxy;
		Statement delegateStm = null;
		/**
		 * Null for plain statements, whose SQL is taken from the execute arguments instead.
		 */
		String preparedSql;
		int resultSetCounter;
		/**
		 * Set during close so ResultSetProxy does not remove entries from resulSets while close is
		 * iterating it, which would throw ConcurrentModificationException.
		 */
		boolean statementIsClosing;
		/**
		 * TreeMap keeps parameters ordered by index for logs; values stay until overwritten, and
		 * the same map is shared with result set proxies.
		 */
		Map params;
		/**
		 * Trace id from StatementTraceManager; 0 when open-cursor tracing is off.
		 */
		long globalID;
		String stackTraceWhenClosed;
		ResourceResetPoint resetPoint;
		
		StatementProxy(Statement stm, String preparedSql, int id) {
			this.delegateStm = stm;
			this.resulSets = new HashMap();
			this.preparedSql = preparedSql;
			this.id = new Integer(id);
			this.params = new TreeMap();
			this.globalID = statementTraceRegister.registryStatement(this);
		}

		/**
		 * Moves the statement from its creating reset point to the global one, so closing the
		 * narrower reset point leaves a cached statement open until the connection closes.
		 */
		public void closeOnTopMost() {
			resetPoint.removeStatement(id);
			globalResetPoint.addStatement((Statement)proxy, id);
		}
		
		private void registryCloseStackTrace() {
			// Only the first close is recorded, and only when close tracing is enabled.
			if (stackTraceWhenClosed==null && traceCloseStatement())
				stackTraceWhenClosed = ThreadUtils.getCurretStackTrace(Thread.currentThread());
		}
		
		private boolean traceCloseStatement() {
			// Read on every call, so the system property can be toggled while running.
			return Boolean.getBoolean("jape.trace.statement.close");
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				Object result = null;
				String methodName = method.getName();

				if (method.getDeclaringClass().equals(AutoCloseableStatement.class)) {
					result = method.invoke(this, args);
				} else {
					// Result sets are closed first with errors ignored, then the statement leaves
					// both the global and its own reset point, since it may be held by either.
					if (methodName.equalsIgnoreCase("close")) {
						registryCloseStackTrace();
						statementIsClosing = true;
						for (Iterator ite = resulSets.values().iterator(); ite.hasNext();) {
							try {
								((ResultSet) ite.next()).close();
							} catch (Exception ignored) {
							}
						}
						resulSets.clear();
						globalResetPoint.removeStatement(id);
						resetPoint.removeStatement(id);
						statementTraceRegister.unregistryStatement(globalID);
					} else if (methodName.equalsIgnoreCase("executeQuery")) {
						if (args == null || args.length==0) {
							checkSelectCommand(preparedSql);
						} else {
							checkSelectCommand((String)args[0]);
						}
					}
		
					// Only index-based PreparedStatement setters are captured; name-based
					// CallableStatement setters have a String in args[0] and are skipped.
					if (args!=null && args[0] instanceof Integer && method.getDeclaringClass().equals(PreparedStatement.class) && methodName.startsWith("set")) 	{
						Object value = args[1];
						// args[1] is replaced before params.put below, so params holds the encoded
						// value.
						if (((methodName.equals("setString")|| (methodName.equals("setObject") && value instanceof String )) && dbEncoder!=null && dbEncoder.isEncodable()) ) {
							args[1] = dbEncoder.encode((String)value);
						}
						// The whole stream is read into memory, encoded and handed to the driver
						// as a StringReader.
						if ( methodName.equals("setCharacterStream") && args[1] != null && dbEncoder!=null && dbEncoder.isEncodable() ){
							args[1] = encodeReader((Reader)value);
						}		
						// For setNull args[1] is a SQL type code, so null is stored instead.
						if (methodName.equals("setNull")) {
							params.put(args[0], null);
						} else {
							params.put(args[0], args[1]);
						}
					}

					String errorMsg = null;
					// Initialized here so the finally block has a start time even when the call
					// fails before invoke.
					long start = System.currentTimeMillis();
					long totalTimeToRun = 0;
					boolean isExecute = methodName.startsWith("execute");
					// isDML is every execute variant except executeQuery, so plain execute and
					// executeBatch count as DML.
					boolean isDML = isExecute && !methodName.equals("executeQuery");
					boolean logOnResultSetNext = false;
					String sqlToLog = null;
					try {
						String sql = null;
						int txStatus = -1;
						
						if (isExecute) {
							// Captured before running so it can be compared with the status
							// afterwards.
							txStatus = getDatabaseTXStatus();
							sql = preparedSql;
							if (sql == null) {
								if (args != null && args.length > 0 && args[0] instanceof String) {
									if (isMySql)
										adjustSQLCase(args);
									sql = (String)args[0];
								}
							}
							// Registered so cancelRunningStatement from another thread can find
							// and cancel it.
							registryRunningStatement(sql, params);
						}
						try {
							start = System.currentTimeMillis();
							result = method.invoke(delegateStm, args);
							totalTimeToRun=System.currentTimeMillis() - start;
						}catch(Exception e) {
							// With close tracing on, a failing call on a closed statement prints
							// where it was closed.
							if (!methodName.equalsIgnoreCase("close") && traceCloseStatement() && stackTraceWhenClosed!=null) {
								System.out.println("[StatementProxy] Method call on closed statement. Close stack trace:\n"+stackTraceWhenClosed);
							}
							throw e;
						}

						// On SQL Server any change in XACT_STATE fails; on Oracle only a drop
						// fails, e.g. 1 active transaction before and 0 after. With validation off
						// both reads are -1 and nothing is thrown.
						if (isExecute) {
							boolean txStatusChanged = false;
							if (isMSSQL)
								txStatusChanged = txStatus != getDatabaseTXStatus();
							else if (isOracle)
								txStatusChanged = getDatabaseTXStatus() < txStatus; 
								
							if (txStatusChanged)
								throw new IllegalStateException("Status da transação no BD foi alterado por processo externo ao sistema (Possivelmente Trigger).");
						}
					}catch(InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof SQLException) {
							String msg = cause.getMessage();
							// When the driver reports ORA-01000, all traced open statements are
							// printed.
							if (msg!=null && msg.indexOf("ORA-01000")>-1)
								statementTraceRegister.dumpOpenStatements();
						}
						// Kept for the JDBCSpy log written in finally.
						errorMsg = cause.getMessage();
						throw e;
					}finally {
						// DML statistics are recorded in finally, so failed executions are counted
						// too. For a plain Statement the SQL is args[0]; execute variants without
						// arguments, such as executeBatch, have no SQL to record.
						if (isDML) {
							if (delegateStm instanceof PreparedStatement)
								DMLStats.registryDMLActivity(dbUserName, preparedSql, totalTimeToRun, start, result);
							else if (args != null)
								DMLStats.registryDMLActivity(dbUserName, (String)args[0], totalTimeToRun, start, result);
						}
						
						// Unregistered in finally so a failed command does not stay marked as
						// running.
						if (isExecute) {
							unregistryRunningStatement();
							if (JDBCSpy.isMonitoring()) {
								// Non-query results are logged at once; a ResultSet defers logging
								// to its first next so fetch time is included.
								if (! (result instanceof ResultSet)) {
									if (delegateStm instanceof PreparedStatement)
										JDBCSpy.logSql(preparedSql, totalTimeToRun, params, errorMsg);
									else
										JDBCSpy.logSql(args != null ? (String)args[0] : null, totalTimeToRun, params, errorMsg);
								} else {
									logOnResultSetNext = true;
									if (delegateStm instanceof PreparedStatement)
										sqlToLog = preparedSql;
									else
										sqlToLog = (String)args[0];
								}
							}
						}
					}
					if (result instanceof ResultSet) {
						// Ids restart per statement, e.g. the first result set of a statement gets
						// 0.
						Integer rsetID = new Integer(resultSetCounter++);
						ResultSetProxy rsProxy = new ResultSetProxy((ResultSet) result, rsetID);
						rsProxy.logOnResultSetNext = logOnResultSetNext;
						rsProxy.timeToRunExecuteQuery = totalTimeToRun;
						rsProxy.sqlToLog = sqlToLog;
						// The map is shared, not copied, so the logged parameters are those bound
						// when the first next runs.
						rsProxy.params = this.params;
						result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, rsProxy);
						resulSets.put(rsetID, result);
					}
				}

				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		/**
		 * Throws when the text is not a SELECT. WITH queries pass, except on databases other than
		 * Oracle when the original SQL contains an INSERT, UPDATE or DELETE word.
		 */
		private void checkSelectCommand(String sql) {
			if (checkSelectStatements) {
				StringBuffer buf = new StringBuffer(sql);
				replace(BLOCK_COMMENT, buf);
				replace(LINE_COMMENT, buf);
				String command = buf.toString().trim();
				// Shorter text is kept whole, e.g. "WITH" stays four characters and still matches
				// startsWith below.
				if (command.length() > 5) {
					command = buf.toString().trim().substring(0, 6).toUpperCase();
				}
				if (!"SELECT".equals(command) && (!command.startsWith("WITH") || !isOracle && Pattern.matches("(?is).*\\b(INSERT|UPDATE|DELETE)\\b.*", sql))) {
					throw new IllegalStateException("O comando SELECT está em formato inválido.");
				}
			}
		}
		
		private void replace(Pattern p, StringBuffer buf) {
			// The matcher reads a snapshot of the text, so the buffer can be cleared and rebuilt
			// with every match removed.
			Matcher m = p.matcher(buf.toString());
			buf.setLength(0);

			while (m.find())
				m.appendReplacement(buf, "");
			m.appendTail(buf);
		}
		
		/**
		 * Returns -1 unless the current session sets the trace property to true; otherwise SQL
		 * Server's XACT_STATE() or, on Oracle, the count of active transactions of this session.
		 */
		private int getDatabaseTXStatus() throws Exception {
			int status = -1;
			if (JapeSession.hasCurrentSession()) {
				Object validadeThisSession = JapeSession.getProperty("br.com.jape.att.trace.valid.tx");
				if (validadeThisSession!=null && ((Boolean)validadeThisSession).booleanValue()) {
					if (isMSSQL) {
						// A separate statement on the same connection, so the probe does not
						// disturb the caller's statement.
						Statement stm = delegateStm.getConnection().createStatement();
						ResultSet rs = stm.executeQuery("SELECT XACT_STATE()"); 
						if (rs.next())
							status = rs.getInt(1);
						stm.close();
					}else
					if (isOracle) {
						Statement stm = delegateStm.getConnection().createStatement();
						StringBuffer buf = new StringBuffer();
						buf.append("SELECT count(1)");
						buf.append(" FROM v$transaction t, v$session s");
						buf.append(" WHERE t.ses_addr = s.saddr");
						buf.append(" AND s.sid = (SELECT MAX(m.sid) FROM v$mystat m)");
						buf.append(" AND t.STATUS = 'ACTIVE'");
						try {
							ResultSet rs = stm.executeQuery(buf.toString());
							if (rs.next())
								status = rs.getInt(1);
						}catch(Exception e) {
							// Any failure of the probe is reported as missing privileges on the
							// views it queries.
							throw new IllegalStateException("Para usar monitoramento de transações no Oracle é necessário privilégios de acesso às seguintes VIEWS:\nV_$TRANSACTION\nV_$MYSTAT\nV_$SESSION");
						}
						stm.close();
					}
				}
			}
			return status;
		}

		/**
		 * Drains the reader 512 chars at a time, then encodes the full text in one call.
		 */
		private Reader encodeReader(Reader reader) throws Exception {
			int BUFFER = 512;
			char [] cbuf = new char[BUFFER];
			StringBuilder stb = new StringBuilder();
			int readen=0; 
			while ((readen=reader.read(cbuf,0,BUFFER))>-1) {
				stb.append(cbuf, 0, readen);
			}
			return new StringReader(dbEncoder.encode(stb.toString()));
		}

		private void registryRunningStatement(String sql, Map params) {
			JDBCResourcesMonitor.registryRunningStatement(delegateStm, sql, params);
		}

		private void unregistryRunningStatement() {
			JDBCResourcesMonitor.unregistryRunningCommand();
		}

		/**
		 * Handler for each ResultSet: marks next and updateRow as running, decodes strings and
		 * Clobs, writes the deferred spy log and leaves the statement's map on close.
		 */
		private class ResultSetProxy implements InvocationHandler {
			ResultSet delegateResultSet;
			Integer id;
			long timeToRunExecuteQuery;
			boolean logOnResultSetNext;
			String sqlToLog;
			Map params;

			ResultSetProxy(ResultSet delegateResultSet, Integer id) {
				this.delegateResultSet = delegateResultSet;
				this.id = id;
			}

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					long nextInit = 0;
					long nextTime = 0;
					boolean isNext = method.getName().equals("next");
					boolean isUpdateRow = method.getName().equals("updateRow");
					// Registered before the call and unregistered in finally, so a fetch can be
					// cancelled while it runs.
					if (isNext || isUpdateRow)
						registryRunningResultSet();
					if (logOnResultSetNext && isNext)
						nextInit = System.currentTimeMillis();
					Object result=null;
					try {
						result = method.invoke(delegateResultSet, args);
						if (logOnResultSetNext && isNext)
							nextTime = System.currentTimeMillis() - nextInit;
					}finally{
						if (isNext || isUpdateRow)
							unregistryRunningResultSet();
					}
					
					// Only getString, string getObject and getClob results are decoded; other
					// getters pass through unchanged.
					if (result!=null && dbEncoder!=null && dbEncoder.isEncodable()) {
						if ("getString".equals(method.getName()) || ("getObject".equals(method.getName()) && result instanceof String)) {
							result = dbEncoder.decode((String)result);
						}
						else 
						if ("getClob".equals(method.getName())) {
							result = wrapDecodableClob((Clob)result);
						}
					}

					if (logOnResultSetNext && isNext) {
						// The deferred log sums execute time and first-fetch time, e.g. 120 ms
						// plus 30 ms logs 150 ms; the flag is then cleared so it is written once.
						long totalTime = timeToRunExecuteQuery + nextTime;
						JDBCSpy.logSql(sqlToLog, totalTime , params, null);
						logOnResultSetNext = false;
					}
					
					// Skipped while the statement is closing because its loop is iterating the
					// same map.
					if (method.getName().equalsIgnoreCase("close") && !StatementProxy.this.statementIsClosing) {
						StatementProxy.this.resulSets.remove(id);
					}

					return result;

				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}

			/**
			 * Only getCharacterStream is decoded, by reading the whole Clob and decoding it; every
			 * other Clob method goes to the driver Clob.
			 */
			private Clob wrapDecodableClob(Clob inputClob) throws Exception {
				InvocationHandler ih = new InvocationHandler() {
					Clob delegateClob = inputClob;
					
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Object invocationResult = null;
						if (method.getName().equals("getCharacterStream")) 	{
							Reader reader = delegateClob.getCharacterStream();
							int BUFFER = 512;
							char [] cbuf = new char[BUFFER];
							StringBuilder stb = new StringBuilder();
							int readen=0;
							while ((readen=reader.read(cbuf,0,BUFFER))>-1) {
								stb.append(cbuf, 0, readen);
							}
							invocationResult = new StringReader(dbEncoder.decode(stb.toString()));
						} else {
							invocationResult = method.invoke(delegateClob, args);
						}

						return invocationResult;
					}
				};

				Clob clobProxy = (Clob) java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Clob.class }, ih);
				return clobProxy;
			}

			private void registryRunningResultSet() {
				JDBCResourcesMonitor.registryRunningResultSet(delegateResultSet, sqlToLog, params);
			}

			private void unregistryRunningResultSet() {
				JDBCResourcesMonitor.unregistryRunningCommand();
			}
		}
	}

	public ResourceResetPoint markResetPoint() {
		// The new reset point is tracked so connection close can close it; it reports back through
		// closed().
		ResourceResetPoint r = new ResourceResetPoint(this);
		registeredResetPoints.add(r);
		return r;
	}

	@Deprecated
	public void reset() {
	}

	/**
	 * Caches Number and String results keyed by method name only; arguments are not part of the
	 * key, and ResultSets are never cached.
	 */
	private class DatabaseMetadataProxy implements InvocationHandler {
		DatabaseMetaData dbmd = null;
		Object connectionProxy;
		Map cachedValues;
		
		DatabaseMetadataProxy(DatabaseMetaData dbmd, Object connectionProxy) {
			this.dbmd = dbmd;
			this.connectionProxy = connectionProxy;
			this.cachedValues = new HashMap();
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Returns the connection proxy so metadata users stay inside the wrapper.
				if (method.getName().equals("getConnection")) {
					return connectionProxy;
				} 

				if (cachedValues.containsKey(method.getName())) {
					return cachedValues.get(method.getName());
				}
				
				Object result = method.invoke(dbmd, args);
				if (result instanceof ResultSet) {
					ResultSetMetadataProxy rsProxy = new ResultSetMetadataProxy((ResultSet) result);
					result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, rsProxy);
					// Metadata result sets join the current reset point and are closed with it if
					// the caller does not close them.
					ResourceResetPoint resetPoint = getCurrentResetPoint();
					rsProxy.resetPoint = resetPoint;
					resetPoint.addResultSet((ResultSet) result);
				} else if (result instanceof Number || result instanceof String) {
					cachedValues.put(method.getName(), result);
				}
				
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * Adjusts Oracle column metadata read through getInt by column label: a DECIMAL with size 0
	 * reports size 10 and negative digits as 0; a CLOB reports Integer.MAX_VALUE as size.
	 */
	private class ResultSetMetadataProxy implements InvocationHandler {
		ResultSet rs;
		ResourceResetPoint resetPoint;

		public ResultSetMetadataProxy(ResultSet rs) {
			this(rs, null);
		}
		public ResultSetMetadataProxy(ResultSet rs, ResourceResetPoint resetPoint) {
			this.rs = rs;
			this.resetPoint = resetPoint;
		}
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				if ("getInt".equals(method.getName())) {
					if (isOracle && ("COLUMN_SIZE".equals(args[0]) || "DECIMAL_DIGITS".equals(args[0]))) {
						if (Types.DECIMAL == rs.getInt("DATA_TYPE") && rs.getInt("COLUMN_SIZE") == 0 ) {
							if ("COLUMN_SIZE".equals(args[0])) {
								return 10;
							}
							else
							if ("DECIMAL_DIGITS".equals(args[0]) && rs.getInt("DECIMAL_DIGITS") < 0) {
								return 0;
							}
						}
						else
						if (Types.CLOB == rs.getInt("DATA_TYPE") && "COLUMN_SIZE".equals(args[0])) {
							return MAX_VALUE;
						}
					}
				} else if (resetPoint!=null && "close".equals(method.getName())) {
					// Leaves the reset point before the driver close so the reset point does not
					// close it again.
					resetPoint.removeResultSet((ResultSet)proxy);
				}
				
				return method.invoke(rs, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * Notified with the connection's uniqueID after close.
	 */
	public interface CloseListener {
		public void connectionWasClosed(String uniqueID);
	}
	
	/**
	 * É utilizado para manter o cache de cada conexão especificamente.
	 */
	public void addStatementToCache(String key, AutoCloseableStatement stm) {
		// Moved to the global reset point first, so it survives the closing of the reset point
		// that created it.
		stm.closeOnTopMost();
		statementCache.put(key, stm);
	}

	/**
	 * É utilizado para obter o cache de cada conexão especificamente.
	 */
	public AutoCloseableStatement getStatementFromCache(String key) {
		return (AutoCloseableStatement) statementCache.get(key);
	}

	public static String dumpConnectionUsage() {
		return connUsageRecorder.dumpUsage();
	}

	public static String dumpTooManyConnections() {
		return connUsageRecorder.dumpTooManyConnections();
	}
	
	/**
	 * Counts open connections per thread, keyed by id plus name; counts rise in connectionOpened
	 * and fall in connectionClosed.
	 */
	private static class ConnectionUsageRecorder {
		private Map threadsUsingConnections = new HashMap();
		private Map tooManyConnections = new HashMap();
		
		public synchronized void connectionOpened() {
			Thread t = Thread.currentThread();
			String id =  t.getId() + ":" + t.getName();
			ThreadUsingConnections tu = (ThreadUsingConnections) threadsUsingConnections.get(id);
			if (tu==null) {
				tu = new ThreadUsingConnections();
				tu.t = t;
				tu.since = System.currentTimeMillis();
				threadsUsingConnections.put(id, tu);
			}
			tu.nbrOfConnections++;
			// With the system property on, a thread holding two or more connections records its
			// stack trace.
			if (tu.nbrOfConnections>1 && Boolean.getBoolean("jape.trace.too.many.connections.usage"))
				registryTooManyConnections(tu);
		}

		private void registryTooManyConnections(ThreadUsingConnections tu) {
			JapeSession.StackTraceInfo si = JapeSession.generateStackTraceInfo(tu.t);
			// Entries are grouped by the stack trace id from JapeSession; maxConnections takes the
			// count at the latest over-one open.
			TooManyConnectionsRegister reg = (TooManyConnectionsRegister) tooManyConnections.get(si.uid);
			if (reg==null) {
				reg = new TooManyConnectionsRegister();
				reg.stacktrace = si.stacktrace;
				tooManyConnections.put(si.uid, reg);
			}
			reg.maxConnections = tu.nbrOfConnections;
		}

		public synchronized void connectionClosed() {
			Thread t = Thread.currentThread();
			String id =  t.getId() + ":" + t.getName();
			ThreadUsingConnections tu = (ThreadUsingConnections) threadsUsingConnections.get(id);
			if (tu!=null) {
				tu.nbrOfConnections--;
				// The entry is dropped at zero, so since restarts on the thread's next open.
				if (tu.nbrOfConnections<=0)
					threadsUsingConnections.remove(id);
			}
		}

		public synchronized String dumpUsage() {
			StringBuffer buf = new StringBuffer();
			List c = new ArrayList(threadsUsingConnections.values());
			if (c.isEmpty()) 
				return "\nNão há conexões em uso no momento.";
		
			// Oldest holders first.
			Collections.sort(c, new Comparator() {
				public int compare(Object o1, Object o2) {
					return (int) (((ThreadUsingConnections)o1).since - ((ThreadUsingConnections)o2).since);
				}
			});
			long now = System.currentTimeMillis();

			buf.append("\n==== LISTAGEM DAS CONEXÕES EM USO PELO SISTEMA ====\n");
			int total = 0;
			for (Iterator ite = c.iterator(); ite.hasNext();) {
				ThreadUsingConnections tu = (ThreadUsingConnections) ite.next();
				buf.append("\nThread: ").append(tu.t.getName());
				buf.append("\nTime: ").append((now - tu.since)).append(" ms");
				buf.append("\nConnections in use: ").append(tu.nbrOfConnections);
				buf.append("\nCurrent stack-trace:");
				appendCurrentStackTrace(tu.t, buf);
				buf.append("\n---------------------------------------");
				total+=tu.nbrOfConnections;
			}
			buf.append("\n****** TOTAL DE ").append(total).append(" CONEXÕES EM ").append(c.size()).append(" THREADS");
			return buf.toString();
		}
		
		public synchronized String dumpTooManyConnections() {
			StringBuffer buf = new StringBuffer();
			List c = new ArrayList(tooManyConnections.values());
			if (c.isEmpty()) 
				return "\nNão há registro de sessões que usam mais de uma conexão.";
		
			// Ascending by connection count.
			Collections.sort(c, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((TooManyConnectionsRegister)o1).maxConnections - ((TooManyConnectionsRegister)o2).maxConnections;
				}
			});

			buf.append("\n==== LISTAGEM DAS SESSÕES QUE USAM MAIS DE UMA CONEXÃO SIMULTANEAMENTE ====\n");
			int total = 0;
			for (Iterator ite = c.iterator(); ite.hasNext();) {
				TooManyConnectionsRegister tu = (TooManyConnectionsRegister) ite.next();
				buf.append("\nNro máximo de conexões: ").append(tu.maxConnections);
				buf.append("\nstack-trace:");
				buf.append(tu.stacktrace);
				buf.append("\n---------------------------------------");
				total++;
			}
			buf.append("\n****** TOTAL DE ").append(total).append(" SESSÕES");
			return buf.toString();
		}

		private void appendCurrentStackTrace(Thread t, StringBuffer buf) {
			StackTraceElement[] et = t.getStackTrace();
			for (int i = 0; i < et.length; i++) {
				buf.append("\n").append("\t\t").append(et[i].toString());
			}
		}
	}

	/**
	 * Per-thread entry: the thread, when it first opened a connection, and how many it holds.
	 */
	private static class ThreadUsingConnections {
		private Thread t;
		private long since;
		private int nbrOfConnections;
	}
	
	/**
	 * Stack trace of a code path that held more than one connection and the count recorded for it.
	 */
	private static class TooManyConnectionsRegister {
		private String stacktrace;
		private int maxConnections;
	}
	
	/**
	 * 
	 * Gerencia os statements abertos
	 * 
	 */
	private static class StatementTraceManager {

		private Map openStatements= new HashMap();
		private long openStatementCounter;
		private static final String SESSION_KEY = StatementTraceManager.class.getName()+".session.data";
		/**
		 * Both flags are read once when the manager is created.
		 */
		private boolean useStatementTracing =  Boolean.getBoolean("jape.trace.open.cursors");
		private boolean showStatementUsageStatistics =  Boolean.getBoolean("jape.show.statement.usage.statistics");
		
		/**
		 * Returns 0 when tracing is off; otherwise ids start at 1.
		 */
		private synchronized long registryStatement(StatementProxy stm) {
			if (! useStatementTracing)
				return 0;
			
			StatementTraceItem sttrace = new StatementTraceItem();
			sttrace.stm = stm;
			sttrace.stackTrace = Thread.currentThread().getStackTrace();
			openStatementCounter++;
			openStatements.put(openStatementCounter, sttrace);
			if (showStatementUsageStatistics)
				registryStatementStatistic(sttrace);
			return openStatementCounter;
		}
		
		private synchronized void unregistryStatement(long globalId) {
			if (! useStatementTracing)
				return;
			openStatements.remove(new Long(globalId));
			// Restarting at 0 when nothing is open keeps ids small; they begin again at 1.
			if (openStatements.isEmpty())
				openStatementCounter = 0L;
		}
		
		/**
		 * Per session, counts statement creations by the hash of the filtered stack text; the
		 * first item is stored and later ones add to its count. A close listener prints the counts
		 * in descending order.
		 */
		private void registryStatementStatistic(StatementTraceItem sttrace) {
			if (JapeSession.hasCurrentSession()) {
				Map statementStatistics = (Map) JapeSession.getProperty(SESSION_KEY);
				if (statementStatistics==null) {
					statementStatistics = new HashMap();
					JapeSession.putProperty(SESSION_KEY, statementStatistics);
					JapeSession.getCurrentSession().addCloseListener(new Runnable() {
						public void run() {
							Map m = (Map) JapeSession.getProperty(SESSION_KEY);
							System.out.println("[STATEMENT_STATISTIC]>>>>>>>>>>>>>>>>>>>>>>>>");
							List ordered = new ArrayList();
							ordered.addAll(m.values());
							Collections.sort(ordered, new Comparator() {
								public int compare(Object st1, Object st2) {
									return ((StatementTraceItem)st2).executionCouter - ((StatementTraceItem)st1).executionCouter;
								}
							});
							for (Iterator ite = ordered.iterator();ite.hasNext();) {
								StatementTraceItem st = (StatementTraceItem)ite.next();
								System.out.println("Used " + st.executionCouter + " times");
								System.out.println(buildStackTraceText(st.stackTrace));
								System.out.println("-------------------------------------");
							}
							System.out.println("[STATEMENT_STATISTIC]<<<<<<<<<<<<<<<<<<<<<");
						}
					});
				}
				Integer stackID = buildStackTraceText(sttrace.stackTrace).hashCode();
				StatementTraceItem st = (StatementTraceItem) statementStatistics.get(stackID);
				if (st == null) 
					statementStatistics.put(stackID, sttrace);
				else
					st.executionCouter++;
			}
		}
		
		/**
		 * Drops frames from proxies, reflection, containers, java.lang and JavaMelody so equal
		 * code paths give equal text.
		 */
		private String buildStackTraceText(StackTraceElement [] ste) {
			StringBuffer buf = new StringBuffer();
			String [] ignored = new String [] {"com.sun.proxy.$", "sun.reflect.", "org.jboss.", "org.apache.", "java.lang.","net.bull.javamelody.", };
			nextElement:
			for (int i = 0; i < ste.length; i++) {
				String s = ste[i].toString();
				for (int j = 0; j < ignored.length; j++) {
					if (s.startsWith(ignored[j]))
						continue nextElement;
				}
				buf.append(s).append("\n");
			}
			return buf.toString();
		}

		private void dumpOpenStatements() {
			// Prints every traced open statement with its open result set count and creation
			// stack.
			System.out.println("[STATEMENT_DUMP] total open:" + openStatements.size());
			for (Iterator ite = openStatements.values().iterator(); ite.hasNext();) {
				StatementTraceItem sttrace = (StatementTraceItem) ite.next();
				System.out.println("-------------------------------------");
				System.out.println("open resultSets: " + sttrace.stm.resulSets.size());
				for (int i = 0; i < sttrace.stackTrace.length; i++) {
					System.out.println("\t" + sttrace.stackTrace[i].toString());
				}
			}
		}
		
		private static class StatementTraceItem {
			private StatementProxy stm;
			private StackTraceElement [] stackTrace;
			private int executionCouter=1;
		}
		
	}

	public boolean isSqlServer() {return isMSSQL;}
	public boolean isOracle() {return isOracle;}
	/**
	 * Returns the text of uniqueID before its '@'.
	 */
	public String getDsName() {
		if (uniqueID==null)
			return null;
		return uniqueID.substring(0, uniqueID.indexOf("@"));
	}
	/**
	 * Called by a reset point that closes itself, so it leaves the list.
	 */
	public void closed(ResourceResetPoint r) {
		registeredResetPoints.remove(r);
	}

    /**
     * Fecha todas as reset points e libera os recursos.
     */
    public void closeAllResetPoints() {
        // Iterates over a copy because closing a reset point can call closed() and remove it from
        // the list.
        Collection localCopy = new ArrayList(registeredResetPoints);
        for (Iterator i = localCopy.iterator(); i.hasNext();) {
            ResourceResetPoint r = (ResourceResetPoint) i.next();
            if (r!=null)
                r.close();
        }
        // Closed last, after every reset point created by markResetPoint.
        globalResetPoint.close();
    }
    
    /**
     * <p>Obtém o resetpoint levando em conta a seguinte regra:</p>
     * 	<ol>
     * 		<li>caso não seja uma thread que possui resetpoint definido, a resetpoint default será a global</li>
     * 		<li>caso exista um resetpoint definido, esse será o devolvido</li>
     * 	</ol>
     * @return o resetpoint atual
     */
	private ResourceResetPoint getCurrentResetPoint() {
		// Uses the thread's current reset point, or the global one when the thread has none.
		ResourceResetPoint result = ResourceResetPoint.getCurrent();
		if (result == null) {
			result = globalResetPoint;
		}
	    return result;
    }
}
