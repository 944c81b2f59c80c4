/*
 * Copies the column layout of a JDBC ResultSet into a RowSet, sorting each column into one of four
 * type codes by the class name the driver reports. It then either reads every row into memory as
 * Object arrays or, in online mode, keeps the ResultSet and reads rows on demand. Rows are handed
 * out as Row views that share those arrays and find a column by label or by zero-based position.
 * The offline iterator and RowSetNavigator walk the buffered list, while the online iterator moves
 * the live cursor, so in online mode size() is 0 and the navigator has no rows.
 */
package br.com.meldaria.jape.util;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Um container para dados de um ResultSet preparado para navegação dos dados.
 * 
 * 
 */
public class RowSet implements Serializable {

	/**
	 * Keyed by column label in driver order; a repeated label replaces the earlier entry, so name
	 * lookup reaches the later column while positional access still reaches both.
	 */
	private Map columnsMetadata = new LinkedHashMap();
	List rows = new ArrayList();
	ResultSet rset;
	/**
	 * One code per column, zero-based, picked once in buildFromResultSet and reused for every row
	 * read.
	 */
	int[] types;
	/**
	 * When true, rset is kept and rows stays empty.
	 */
	boolean online;

	public static class ColumnMetadata implements Serializable {
		private int sqlType;
		private int precision;
		private int scale;
		private String name;
		/**
		 * Zero-based, one less than the JDBC column number, so it indexes a row's data array
		 * directly.
		 */
		private int index;

		public ColumnMetadata(String name, int sqlType, int index) {
			this.name = name;
			this.sqlType = sqlType;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public int getPrecision() {
			return precision;
		}

		public int getScale() {
			return scale;
		}

		public int getSqlType() {
			return sqlType;
		}
	}

	private RowSet() {
	}

	public static RowSet buildFromResultSet(ResultSet rset) throws Exception {
		return buildFromResultSet(rset, Boolean.FALSE);
	}

	/**
	 * The Boolean is unboxed at the assignment below, so passing null throws NullPointerException.
	 */
	public static RowSet buildFromResultSet(ResultSet rset, Boolean online)
			throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();
		int columnCount = rsmd.getColumnCount();

		RowSet rowSet = new RowSet();
		rowSet.online = online;
		rowSet.types = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			Class type = Class.forName(rsmd.getColumnClassName(i + 1));

			int precision = 0;
			int scale = 0;
			// Any Number subclass, such as Integer or Long, becomes DECIMAL and is later read with
			// getBigDecimal; precision and scale stay 0 for every other type.
			if (Number.class.isAssignableFrom(type)) {
				rowSet.types[i] = Types.DECIMAL;
				precision = rsmd.getPrecision(i + 1);
				scale = rsmd.getScale(i + 1);
			} else if (Date.class.isAssignableFrom(type)
					|| java.util.Date.class.isAssignableFrom(type)) {
				// Timestamp and Time both extend java.util.Date, so they land here too and are all
				// read back as Timestamp.
				rowSet.types[i] = Types.DATE;
			} else if (String.class.isAssignableFrom(type)) {
				rowSet.types[i] = Types.CHAR;
			} else {
				rowSet.types[i] = Types.OTHER;
			}

			String name = rsmd.getColumnLabel(i + 1);
			ColumnMetadata cm = new ColumnMetadata(name, rowSet.types[i], i);
			cm.precision = precision;
			cm.scale = scale;

			rowSet.columnsMetadata.put(name, cm);
		}
		// Offline mode drains the cursor here and leaves it past the last row; online mode leaves
		// it unmoved for the iterator.
		if (!online) {
			while (rset.next()) {
				rowSet.rows.add(buildColumnsFromResultSet(rset, rowSet.types));
			}
		} else {
			rowSet.rset = rset;
		}

		return rowSet;
	}

	public Collection getColumnsMetadata() {
		return Collections.unmodifiableCollection(columnsMetadata.values());
	}

	/**
	 * The online iterators share the single rset, so a second iterator carries on from where the
	 * first stopped.
	 */
	public Iterator iterator() {
		if (online)
			return new RowSetOnlineIterator();
		return new RowSetIterator();
	}

	public RowSetNavigator navigator() {
		return new RowSetNavigator();
	}

	public int size() {
		return rows.size();
	}

	static Object[] buildColumnsFromResultSet(ResultSet rset, int[] types)
			throws Exception {
		Object[] row = new Object[types.length];

		// The JDBC column number, always i + 1.
		int col = 1;
		for (int i = 0; i < types.length; i++) {
			Object value = null;
			switch (types[i]) {
				case Types.CHAR: {
					value = rset.getString(col);
					break;
				}
				case Types.DATE: {
					value = rset.getTimestamp(col);
					break;
				}
				case Types.DECIMAL: {
					value = rset.getBigDecimal(col);
					break;
				}
				case Types.OTHER: {
					value = rset.getObject(col);
					break;
				}
			}
			row[i] = value;
			col++;
		}
		return row;
	}

	/**
	 * Inner class, so it resolves names through the enclosing RowSet's columnsMetadata; data is
	 * the same array held in rows, not a copy.
	 */
	public class Row implements Serializable {

		private Object[] data;

		public BigDecimal getBigDecimal(String name) {
			return (BigDecimal) getObject(name);
		}

		public BigDecimal getBigDecimal(int index) {
			return (BigDecimal) getObject(index);
		}

		public BigDecimal getBigDecimalOrZero(String name) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) getObject(name));
		}

		public BigDecimal getBigDecimalOrZero(int index) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) getObject(index));
		}

		public double getDouble(String name) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(name))
					.doubleValue();
		}

		public double getDouble(int index) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(index))
					.doubleValue();
		}

		/**
		 * Obtém o valor de uma coluna como long.
		 * 
		 * @param name coluna.
		 * @return o valor da coluna como long.
		 */
		public long getLong(String name) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(name))
					.longValue();
		}

		public long getLong(int index) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(index))
					.longValue();
		}

		/**
		 * Obtém o valor de uma coluna como int.
		 * 
		 * @param name coluna.
		 * @return o valor da coluna como int.
		 */
		public int getInt(String name) {
			// BigDecimal.intValue drops the fraction, so a stored 2.75 gives 2, and it keeps only
			// the low 32 bits of a larger value.
			return BigDecimalUtil.getValueOrZero(getBigDecimal(name))
					.intValue();
		}

		public int getInt(int index) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(index))
					.intValue();
		}

		public Object getObject(String name) {
			ColumnMetadata cmd = (ColumnMetadata) columnsMetadata.get(name);
			if (cmd == null) {
				throw new IllegalArgumentException("Coluna não existe: '"
						+ name + "'");
			}
			return data[cmd.getIndex()];
		}

		public Object getObject(int index) {
			// Zero-based, unlike ResultSet: getObject(0) returns the first column.
			if (index >= 0 && index < data.length) {
				return data[index];
			}
			throw new IllegalArgumentException(
					"Indice fora dos limites deste RowSet");
		}

		public String getString(String name) {
			// Throws ClassCastException when the column was typed otherwise, for example getString
			// on a DECIMAL column.
			return (String) getObject(name);
		}

		public String getString(int index) {
			return (String) getObject(index);
		}

		public Timestamp getTimestamp(String name) {
			return (Timestamp) getObject(name);
		}

		public Timestamp getTimestamp(int index) {
			return (Timestamp) getObject(index);
		}

	}

	/**
	 * Iterador para as linhas realizado sobre o ResultSet.
	 * 
	 * 
	 */
	private class RowSetOnlineIterator implements Iterator {

		/**
		 * True while the cursor has not yet been moved for the row the next call will return.
		 */
		boolean mustCallNext = true;
		boolean hasRow;

		@Override
		public boolean hasNext() {
			try {
				// hasNext itself moves the cursor, and next then reads the current row without
				// moving it again. Calling hasNext again before next returns the same answer.
				if (!mustCallNext)
					return hasRow;
				mustCallNext = false;
				hasRow = rset.next();
				return hasRow;
			} catch (SQLException e) {
				IllegalStateException error = new IllegalStateException();
				error.initCause(e);
				throw error;
			}
		}

		@Override
		public Object next() {
			try {
				// When next is called without a prior hasNext, the cursor is moved here instead.
				if (mustCallNext && !rset.next())
					throw new IllegalStateException(
							"ResultSet não possui mais linhas.");
				Row row = new Row();
				row.data = buildColumnsFromResultSet(rset, types);
				// Reset so the following hasNext moves the cursor again.
				mustCallNext = true;
				return row;
			} catch (Exception e) {
				IllegalStateException error = new IllegalStateException();
				error.initCause(e);
				throw error;
			}

		}

		@Override
		public void remove() {
			throw new IllegalStateException("Operação não suportada.");
		}
	}

	/**
	 * Iterador para as linhas.
	 * 
	 * 
	 */
	private class RowSetIterator implements Iterator {

		private Iterator delegateIterator;

		private RowSetIterator() {
			// Wraps the shared rows list, so remove() drops the buffered row from this RowSet and
			// lowers size().
			delegateIterator = rows.iterator();
		}

		@Override
		public boolean hasNext() {
			return delegateIterator.hasNext();
		}

		@Override
		public Object next() {
			Row row = new Row();
			row.data = (Object[]) delegateIterator.next();
			return row;
		}

		@Override
		public void remove() {
			delegateIterator.remove();
		}

	}

	/**
	 * Navegador para as linhas.
	 * 
	 * 
	 */
	public class RowSetNavigator implements Serializable {

		/**
		 * -1 means before the first row; the first next() moves to 0.
		 */
		private int actualLine = -1;

		private RowSetNavigator() {
		}

		public Row getActualLine() {
			if (actualLine < 0 || actualLine >= rows.size())
				throw new IllegalStateException(
						"Indice fora dos limites deste RowSet: " + actualLine);
			Row row = new Row();
			row.data = (Object[]) rows.get(actualLine);
			return row;
		}

		public int getActualLineNumber() {
			return actualLine;
		}

		public void goToLineNumber(int actualLine) {
			// Accepts 0 through rows.size(): with 3 rows, 3 is accepted but getActualLine then
			// throws, and -1 cannot be set here.
			if (actualLine < 0 || actualLine > rows.size())
				throw new IllegalArgumentException(
						"Indice fora dos limites deste RowSet");
			this.actualLine = actualLine;
		}

		public boolean hasNext() {
			// With 3 rows this is true at positions -1, 0 and 1.
			return actualLine < (rows.size() - 1);
		}

		public boolean hasPrevious() {
			return actualLine > 0;
		}

		public Row next() {
			// The position moves before the check, so a failed call leaves it moved: with 3 rows,
			// next() at 2 throws with actualLine 3, and previous() then returns row 2.
			actualLine++;
			if (actualLine < 0 || actualLine >= rows.size())
				throw new IllegalStateException(
						"Indice fora dos limites deste RowSet: " + actualLine);
			Row row = new Row();
			row.data = (Object[]) rows.get(actualLine);
			return row;
		}

		public Row previous() {
			actualLine--;
			if (actualLine < 0 || actualLine >= rows.size())
				throw new IllegalStateException(
						"Indice fora dos limites deste RowSet: " + actualLine);
			Row row = new Row();
			row.data = (Object[]) rows.get(actualLine);
			return row;
		}
	}
}
