/*
 * Wraps a JDBC PreparedStatement in a dynamic proxy whose handler remembers the SQL text.
 * wrapStatement builds the proxy, and invoke sends each call either to the handler or to the
 * wrapped statement. While reporting is on, a SQLException from the statement is thrown again with
 * the SQL appended to its message.
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Envolve um PreparedStatement guardando o seu SQL, que é acrescentado à mensagem dos erros de SQL
 * enquanto o relato estiver ligado.
 */
public class PreparedStatementProxyImpl implements InvocationHandler, PreparedStatementProxy, AutoCloseableStatement {

	private PreparedStatement delegate;

	private String sql;

	/**
	 * On by default, so a new proxy appends the SQL until it is told not to.
	 */
	private boolean reportSQLErros = true;

	private PreparedStatementProxyImpl(PreparedStatement delegate, String sql) {
		this.delegate = delegate;
		this.sql = sql;
	}

	public static PreparedStatement wrapStatement(Connection conn, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return wrapStatement(conn.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
	}

	public static PreparedStatement wrapStatement(PreparedStatement stmt, String sql) {
		// A CallableStatement is proxied under that interface so callers can cast the result back
		// and register out parameters; any other statement is proxied only as PreparedStatement.
		Class type = stmt instanceof CallableStatement ? CallableStatement.class : PreparedStatement.class;
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatementProxyImpl.class.getClassLoader(),
				new Class[] { type, PreparedStatementProxy.class, AutoCloseableStatement.class },
				new PreparedStatementProxyImpl(stmt, sql));
	}

	public void setReportSQLErros(boolean reportErros) {
		this.reportSQLErros = reportErros;
	}

	/**
	 * Fecha o statement envolvido na implementação de mais alto nível, quando ele a tiver.
	 */
	public void closeOnTopMost() {
		if (delegate instanceof AutoCloseableStatement) {
			((AutoCloseableStatement) delegate).closeOnTopMost();
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class declaring = method.getDeclaringClass();
		// Methods declared by the two extra interfaces run on this handler; every other method,
		// Object's equals, hashCode and toString included, goes to the wrapped statement.
		Object target = declaring == PreparedStatementProxy.class || declaring == AutoCloseableStatement.class ? this : delegate;
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the target threw, so the cause is taken out and thrown
			// instead of the InvocationTargetException.
			Throwable cause = e.getCause();
			if (reportSQLErros && cause instanceof SQLException) {
				SQLException error = (SQLException) cause;
				// The new error keeps the SQL state and vendor code and chains the original; only
				// the message grows, by a newline, "SQL: " and the statement text.
				throw new SQLException(error.getMessage() + "\nSQL: " + sql, error.getSQLState(), error.getErrorCode(), error);
			}
			throw cause;
		}
	}
}
