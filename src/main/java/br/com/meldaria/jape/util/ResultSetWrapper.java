package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.vo.DynamicVO;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objeto que encapsula um modelo de objetos em formato ResultSet.
 *
 */

public class ResultSetWrapper {

	private Map<String, ColumnMetadata> metaByName;
	private Map<Integer, ColumnMetadata> metaByIndex;
	private List<Object[]> rows;

	private ResultSetWrapper() {
	}

	/**
	 * Retorna uma linha de acordo a posição informada
	 * @param index
	 * @return Object[]
	 */
	public Object[] getRow(int index) {
		// Rows returned here are the stored arrays themselves, so writing into one changes this
		// wrapper and every subset or proxy that shares it.
		return (Object[]) this.rows.get(index);
	}

	/**
	 * Retorna subconjunto dos dados deste ResultSetWrapper.
	 *
	 * @param rows a serem usadas no novo objeto.
	 * @return
	 */
	public ResultSetWrapper subset(List<Object[]> rows) {
		// The new wrapper shares the column maps with this one, so changing a ColumnMetadata index
		// affects both; the given rows must have the same column layout.
		ResultSetWrapper result = new ResultSetWrapper();
		result.metaByIndex = this.metaByIndex;
		result.metaByName = this.metaByName;
		result.rows = rows;
		return result;
	}

	/**
	 * Ordena linhas do ResultSteWrapper de acordo com as colunas informadas.
	 *
	 * @param columns a qual as linhas presentes no ResultSetWrapper serão ordenadas.
	 */
	public void sortBy(String[] columns) {
		// Sorts in place, so proxies already built over this row list see the new order. Nulls
		// sort first; a column name not in metaByName causes a NullPointerException.
		Collections.sort(this.rows, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] r1, Object[] r2) {
				int cmp = 0;
				// Columns are compared in the given order, and a later column is consulted only
				// while every earlier one is equal.
				for (int i = 0; i < columns.length && cmp == 0; i++) {
					ColumnMetadata cm = metaByName.get(columns[i]);
					@SuppressWarnings("unchecked")
					Comparable c1 = (Comparable) r1[cm.index - 1];
					@SuppressWarnings("unchecked")
					Comparable c2 = (Comparable) r2[cm.index - 1];
					if (c1 == null) {
						cmp = (c2 == null) ? 0 : -1;
					} else {
						cmp = (c2 == null) ? 1 : c1.compareTo(c2);
					}
				}
				return cmp;
			}
		});
	}

	/**
	 * Retorna um ResultSet do tipo FORWARD ONLY.
	 * Obs.: O metodo close() não faz nada, pois não existem recursos a serem fechados, ele é mantido
	 * 	     para permitir uso sequencial do try/catch/finally
	 *
	 * @return ResultSet
	 */
	public ResultSet getFowardOnlyResultSet() {

		// Each call builds a fresh handler with its cursor before the first row, yet all such
		// proxies share the same row list.
		return (ResultSet) Proxy.newProxyInstance(Thread.currentThread()
				.getContextClassLoader(), new Class[] { ResultSet.class },
				new ResultSetIHandler(this.rows, this.metaByName, this.metaByIndex));

	}

	/**
	 * Constrói um ResultSetWrapper usando todas as colunas da em um DAO
	 * OBS.: A ordem das colunas será a ordem do SQLProvider da entidade
	 *
	 * @param dataSet - Dados
	 * @param dao     - Referencia para entiade
	 * @return ResultSetWrapper
	 */
	public static ResultSetWrapper build(Collection<DynamicVO> dataSet, EntityDAO dao) throws Exception {
		return build(dataSet, dao, null);
	}

	/**
	 * Constroi um ResultSetWrapper com as colunas dadas
	 * OBS.: A ordem das colunas seguirá a ordem do SQLProvider da entidade e,
	 * 		 depois será seguida pela ordem de 'extraColumns'
	 *
	 * @param dataSet			- Dados
	 * @param dao				- Referencia para validar a entidade afetada pelos dados
	 * @param extraColumns  	- colunas que serão usadas para acessar os dados
	 * @return ResultSetWrapper
	 */
	public static ResultSetWrapper build(Collection<DynamicVO> dataSet, EntityDAO dao,
										 Collection<ColumnMetadata> extraColumns) throws Exception {
		Map<String, ColumnMetadata> metaByName = new HashMap<String, ColumnMetadata>();
		Map<Integer, ColumnMetadata> metaByIndex = new HashMap<Integer, ColumnMetadata>();
		// Carregar colunas
		Collection<EntityPropertyDescriptor> columns = dao.getSQLProvider()
				.getPersistentFieldsByName().values();

		boolean hasExtraColumns = extraColumns != null && !extraColumns.isEmpty();
		// Column indexes are 1-based, as in JDBC: with three entity fields they get 1, 2 and 3,
		// and the first extra column gets 4.
		int i = 1;
		for (EntityPropertyDescriptor epd : columns) {
			EntityField field = epd.getField();
			String cName = field.getColumn();
			ColumnMetadata cm = new ColumnMetadata(cName, field.getSqlType());
			cm.index = i++;
			metaByIndex.put(cm.index, cm);
			metaByName.put(cName, cm);
		}

		// Carrega demais colunas
		if (hasExtraColumns) {
			// The caller's ColumnMetadata objects have their index overwritten here, so one
			// instance should not be passed to two builds.
			for (ColumnMetadata cm : extraColumns) {
				cm.index = i++;
				metaByIndex.put(cm.index, cm);
				metaByName.put(cm.name, cm);

			}
		}

		// Carregar dados
		List<Object[]> rows = new ArrayList<Object[]>();

		// The count comes from the name map, so an extra column whose name repeats an entity
		// column shrinks the row and the later writes run past its end.
		int cCount = metaByName.size();
		for (DynamicVO vo : dataSet) {
			Object[] row = new Object[cCount];
			rows.add(row);
			// Dados das colunas do DAO
			int c = 0;
			// The values are filled in the same iteration order used for the indexes above, which
			// keeps position c equal to index - 1.
			for (EntityPropertyDescriptor epd : columns) {
				row[c++] = vo.getProperty(epd.getField().getColumn());
			}
			// Dados das demais colunas
			if (hasExtraColumns) {
				for (ColumnMetadata cm : extraColumns) {
					row[c++] = vo.getProperty(cm.name);
				}
			}
		}

		ResultSetWrapper rsw = new ResultSetWrapper();
		rsw.metaByIndex = metaByIndex;
		rsw.metaByName = metaByName;
		rsw.rows = rows;
		return rsw;
	}

	/**
	 * Constrói um ResultSetWrapper de forma estática, copiando dados do recordSet
	 * informado.
	 *
	 * @param rsToWrap resultSet a partir de onde os dados serão obtidos.
	 */
	public static ResultSetWrapper build(ResultSet rsToWrap) throws Exception {

		List<Object[]> rows = new ArrayList<Object[]>();
		ResultSetMetaData rsmd = rsToWrap.getMetaData();
		int cCount = rsmd.getColumnCount();
		Map<String, ColumnMetadata> metaByName = new HashMap<String, ColumnMetadata>();
		Map<Integer, ColumnMetadata> metaByIndex = new HashMap<Integer, ColumnMetadata>();
		// Sized cCount + 1 so the array can be indexed by the 1-based JDBC column number; slot 0
		// is unused.
		int[] cTypes = new int[cCount + 1];

		for (int c = 1; c <= cCount; c++) {
			String cName = rsmd.getColumnLabel(c);

			ColumnMetadata cm = new ColumnMetadata(cName, rsmd.getColumnType(c));
			cm.index = c;
			metaByIndex.put(c, cm);
			metaByName.put(cName, cm);
			cTypes[c] = cm.sqlType;
		}

		while (rsToWrap.next()) {
			Object[] row = new Object[cCount];
			rows.add(row);
			// Each type is read in a form the proxy getters later cast to: numbers as BigDecimal,
			// text as String, dates and timestamps as Timestamp. Any other type makes the whole
			// build fail on the first row.
			for (int c = 1; c < cTypes.length; c++) {
				switch (cTypes[c]) {
					// STRINGS
					case Types.VARCHAR:
					case Types.CHAR:
					case Types.NVARCHAR:
					case Types.NCHAR:
						row[c - 1] = rsToWrap.getString(c);
						break;
					// NUMBERS
					case Types.DECIMAL:
					case Types.NUMERIC:
					case Types.FLOAT:
					case Types.DOUBLE:
					case Types.REAL:
					case Types.SMALLINT:
					case Types.INTEGER:
					case Types.BIGINT:
						row[c - 1] = rsToWrap.getBigDecimal(c);
						break;
					// OUTROS
					case Types.TIMESTAMP:
						row[c - 1] = rsToWrap.getTimestamp(c);
						break;
					case Types.DATE:
						// DATE is stored as a Timestamp so getTimestamp on the proxy can cast it.
						row[c - 1] = rsToWrap.getTimestamp(c);
						break;
					default:
						throw new Exception("Tipo de dado não suportado: "
								+ cTypes[c]);
				}
			}
		}
		ResultSetWrapper rsw = new ResultSetWrapper();
		rsw.metaByIndex = metaByIndex;
		rsw.metaByName = metaByName;
		rsw.rows = rows;
		return rsw;
	}

	public static class ColumnMetadata {

		private int sqlType;
		private String name;
		private int index;

		public ColumnMetadata(String name, int sqlType) {
			this.sqlType = sqlType;
			this.name = name;
		}
	}

	/**
	 * ResultSet de apenas leitura que pode ser usado em qualquer lugar que use um ResultSet.
	 */
	private static class ResultSetIHandler implements InvocationHandler {

		Map<String, ColumnMetadata> metaByName;
		Map<Integer, ColumnMetadata> metaByIndex;
		List<Object[]> rows;

		/**
		 * Starts at -1 so the first next() moves to row 0, as with a JDBC cursor.
		 */
		int currentRow = -1;

		private ResultSetIHandler(List<Object[]> rows, Map<String, ColumnMetadata> metaByName,
								  Map<Integer, ColumnMetadata> metaByIndex) {
			this.rows = rows;
			this.metaByIndex = metaByIndex;
			this.metaByName = metaByName;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String mName = method.getName();
			// Only the methods named here are answered, matched by name alone; any overload, such
			// as getString with an index, is handled the same way. Every other ResultSet method
			// throws UnsupportedOperationException.
			if (mName.equals("getBigDecimal")) {
				return getBigDecimal(args[0]);
			} else if (mName.equals("getInt")) {
				return getInt(args[0]);
			} else if (mName.equals("getLong")) {
				return getLong(args[0]);
			} else if (mName.equals("getFloat")) {
				return getFloat(args[0]);
			} else if (mName.equals("getDouble")) {
				return getDouble(args[0]);
			} else if (mName.equals("getString")) {
				return getString(args[0]);
			} else if (mName.equals("getTimestamp")) {
				return getTimestamp(args[0]);
			} else if (mName.equals("next")) {
				// The cursor keeps moving past the end, so each further next() still returns
				// false.
				currentRow++;
				if (currentRow >= this.rows.size()) {
					return false;
				}
				return true;
			}
			// Close: não faz nada; usado no finally para 'fechar' o ResultSet
			else if (mName.equals("close")) {
				return null;
			} else {
				throw new UnsupportedOperationException(mName);
			}
		}

		private BigDecimal getBigDecimal(Object nameOrIndex) {
			return (BigDecimal) getAsObject(nameOrIndex);
		}

		private int getInt(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			// A null value reads as 0, as with JDBC primitive getters; callers cannot tell null
			// from zero here.
			return (b == null) ? 0 : b.intValue();
		}

		private float getFloat(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return (b == null) ? 0 : b.floatValue();
		}

		private double getDouble(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return (b == null) ? 0 : b.doubleValue();
		}

		private long getLong(Object nameOrIndex) {
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return (b == null) ? 0 : b.longValue();
		}

		private String getString(Object nameOrIndex) {
			return (String) getAsObject(nameOrIndex);
		}

		private Timestamp getTimestamp(Object nameOrIndex) {
			return (Timestamp) getAsObject(nameOrIndex);
		}

		private Object getAsObject(Object nameOrIndex) {

			// Only the upper bound is checked; a read before the first next() uses row -1 and
			// fails in List.get.
			if (currentRow >= this.rows.size()) {
				throw new IllegalStateException("ResultSetWrapper: no valid row position: " + currentRow);
			}

			ColumnMetadata cm = getColumnMetadata(nameOrIndex);
			Object[] row = this.rows.get(currentRow);
			return row[cm.index - 1];

		}

		private ColumnMetadata getColumnMetadata(Object nameOrIndex) {
			ColumnMetadata cm = null;
			if (nameOrIndex instanceof String) {
				cm = this.metaByName.get(nameOrIndex);
			} else {
				// An int index is boxed to Integer, which matches the Integer keys, so indexes are
				// 1-based; a long or other number type never matches.
				cm = this.metaByIndex.get(nameOrIndex);
			}
			if (cm == null) {
				throw new IllegalStateException("ResultSetWrapper: Coluna não encontrada: '" + nameOrIndex + "'");
			}
			return cm;
		}
	}
}
