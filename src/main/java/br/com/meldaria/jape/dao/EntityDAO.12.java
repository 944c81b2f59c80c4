package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.sql.UpdateCommand;
import br.com.meldaria.jape.util.StringBufferUtil;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {
	private EntityMetaData entity;

	private SQLProvider sqlProvider;

	private int databaseType;

	private int databaseVersion;

	private long lastEntityUpdate; // Milisegundos

	private static Map preparedStatementSetterMethods;

	private void updateLOBColumns(JdbcWrapper jdbcWrapper,
			Collection descriptors, Object[] uidValues, Object[] data,
			String whereFragment) throws Exception {

		Collection descriptorsList = descriptors;
		int pass = 1;

		// Each pass re-reads the row with an updatable cursor and writes the LOBs. A column that
		// is still NULL in the database has no locator to write into, so the first pass stores an
		// empty LOB and queues the descriptor; the next pass re-reads the row, now with a locator,
		// and writes the data. Only the first pass may meet a NULL locator; a NULL on a later pass
		// raises a PersistenceError, so the loop cannot run forever.
		do {
			log("Updating LOB columns, pass " + pass);

			PreparedStatement pstm = jdbcWrapper.getPreparedStatement(
					getLongTypesRetrieveSql(descriptorsList, whereFragment),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			// The uid values bind in order to the where fragment, so they must match its
			// placeholders one for one.
			for (int i = 0; i < uidValues.length; i++) {
				pstm.setObject(i + 1, uidValues[i]);
			}

			ResultSet rset = pstm.executeQuery();
			Collection emptyLobs = new ArrayList();

			// Exactly one row is expected; if the key matches nothing, the update fails with a
			// PersistenceError instead of silently writing nothing.
			if (rset.next()) {
				int columnIndex = 1;
				Iterator ite = descriptorsList.iterator();

				while (ite.hasNext()) {
					EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite
							.next();
					EntityField field = descriptor.getField();
					Object fieldData = data[descriptor.getDataFrameIndex()];
					int fieldType = field.getType();

					// Texto gravado em coluna CLOB é tratado como texto longo
					if (fieldType == 1
							&& isCLOBTypeAtDatabase(descriptor
									.getColumnMetadata().getSqlDataType())) {
						fieldType = 4;
						if (fieldData != null) {
							fieldData = ((String) fieldData).toCharArray();
						}
					}

					if (fieldType == 4) {
						// A null or zero-length char array counts as null, and the column is set
						// to NULL instead of to an empty LOB.
						boolean dataIsNull = (fieldData == null) || (((char[]) fieldData).length <= 0);

						// A text value bound for a BLOB column is stored as ISO-8859-1 bytes, one
						// byte per char, so chars above 255 cannot round-trip through this path.
						if (descriptor.getColumnMetadata().getSqlDataType() == Types.BLOB) {
							byte[] dataAsBytes = null;

							if (!dataIsNull) {
								String s = new String((char[]) fieldData);
								dataAsBytes = s.getBytes("ISO-8859-1");
							}

							updateBlobColumnOnResultSet(dataAsBytes, rset,
									columnIndex, pass, emptyLobs, descriptor);
						} else {
							Clob clob = null;

							if (!dataIsNull) {
								clob = rset.getClob(columnIndex);

								if (clob == null) {
									if (pass != 1) {throw new PersistenceError(
											"Segundo passo em atualização de CLOB com valor nulo.");
									}
									clob = buildEmptyClob();
									emptyLobs.add(descriptor);
								} else {
									writeToCLOB(clob, (char[]) fieldData);
								}
							}

							rset.updateClob(columnIndex, clob);
						}
					} else if (fieldType == 3) {
						updateBlobColumnOnResultSet(fieldData, rset,
								columnIndex, pass, emptyLobs, descriptor);
					} else {
						throw new PersistenceError(
								"Erro ao inserir tipos longos, coluna não longa na lista de colunas em '"
										+ entity.getName() + "': "
										+ field.getName());
					}

					// Column positions in the select follow the iteration order of
					// descriptorsList, so this counter must advance once per descriptor, including
					// those set to NULL.
					columnIndex++;
				}

				rset.updateRow();
			} else {
				throw new PersistenceError(
						"Erro ao atualizar tipos longos, entidade '"
								+ entity.getName() + "' não encontrada.");
			}

			rset.close();

			// Only the columns that got an empty LOB placeholder are written again on the next
			// pass; the others are already done.
			if (emptyLobs.size() > 0) {
				descriptorsList = emptyLobs;
				pass++;
			} else {
				break;
			}
		} while (true);

	}

	private void updateBlobColumnOnResultSet(Object fieldData, ResultSet rset,
			int columnIndex, int pass, Collection emptyLobs,
			EntityPropertyDescriptor descriptor) throws Exception {
		Blob blob = null;

		// Same rules as for CLOBs: an empty or null array writes NULL, and a NULL locator on the
		// first pass gets an empty BLOB and is queued for another pass.
		if ((fieldData != null) && (((byte[]) fieldData).length > 0)) {
			blob = rset.getBlob(columnIndex);

			if (blob == null) {
				if (pass != 1) {throw new PersistenceError(
						"Segundo passo em atualização de BLOB com valor nulo.");
				}
				blob = buildEmptyBlob();
				emptyLobs.add(descriptor);
			} else {
				writeToBLOB(blob, (byte[]) fieldData);
			}
		}

		rset.updateBlob(columnIndex, blob);
	}

	private void checkDatabaseTX(boolean isBefore, JdbcWrapper jdbcWrapper)
			throws Exception {

		// Runs only on SQL Server, and only when the session property is Boolean true.
		// XACT_STATE() must return 1, meaning an active, committable transaction; any other value
		// aborts the update.
		if (databaseType == 1) {
			// Valida o estado da transação no SQL Server
			Object validadeThisSession = JapeSession
					.getProperty("br.com.jape.att.trace.valid.tx");

			if ((validadeThisSession != null)
					&& ((Boolean) validadeThisSession).booleanValue()) {
				PreparedStatement pstm = jdbcWrapper
						.getPreparedStatementForSearch("SELECT XACT_STATE()");

				ResultSet rs = pstm.executeQuery();

				if (rs.next()) {
					if (rs.getInt(1) != 1) {throw new Exception(
							entity.getName()
									+ ": "
									+ (isBefore ? "Transação não está ativa no banco de dados."
											: "A transação foi finalizada por um processo externo ao sistema (talvez uma trigger)."));
					}
				}

				pstm.close();
			}
		}
	}

	private boolean updateObject(String objectName,
			EntityDataFrame dataFrame, Collection dirtyFields,
			JdbcWrapper jdbcWrapper, AbstractBMPEntity bmp)
			throws Exception {
		Collection dirtyLongTypes = null;

		// On Oracle before version 10, LOB columns are removed from the UPDATE statement and
		// written afterwards through updateLOBColumns.
		if (isOracle() && (databaseVersion < 10)) {
			dirtyLongTypes = removeLongTypeDescriptors(dirtyFields);
		}

		UpdateCommand updateCommand = (UpdateCommand) sqlProvider
				.getUpdateCommands().get(objectName);
		Object[] data = dataFrame.getData();
		PersistentObjectUID objectUID = updateCommand.getObjectUID();
		boolean isPrimaryKeyUID = objectUID.getObjectName().equals(
				entity.getMainObject());
		EntityPropertyDescriptor[] uidDescriptors = objectUID
				.getFieldDescriptors();
		Object[] uidValues = new Object[uidDescriptors.length];
		boolean wasUpdated = false;

		// Para a chave primária, o WHERE usa os valores de bmp.getPrimaryKey().
		if (isPrimaryKeyUID) {
			uidValues = bmp.getPrimaryKey().getValues();
		} else {
			for (int i = 0; i < uidDescriptors.length; i++) {
				uidValues[i] = data[uidDescriptors[i].getDataFrameIndex()];

				if (uidValues[i] == null) {
					throw new PersistenceError(
							"Campo de um PersistentObjectUID com valor nulo na entidade "
									+ entity.getName());
				}
			}
		}

		// The SET parameters bind first, in dirtyFields order, to match getFieldsForUpdateSql; the
		// uid values then bind to the WHERE clause.
		if (dirtyFields.size() > 0) {
			wasUpdated = true;

			StringBuffer sqlCommandBuf = new StringBuffer(updateCommand
					.getSqlCommand());
			StringBufferUtil.replaceString("{field-list}",
					getFieldsForUpdateSql(dirtyFields), sqlCommandBuf, false);
			log(sqlCommandBuf.toString());

			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch(sqlCommandBuf.toString());

			int parameterIndex = 1;
			boolean pkFieldModified = false;

			Iterator ite = dirtyFields.iterator();

			while (ite.hasNext()) {
				EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite
						.next();
				Object fieldData = data[descriptor.getDataFrameIndex()];
				EntityField field = descriptor.getField();

				if (descriptor.isPrimaryKey()) {
					pkFieldModified = true;
				}

				if (field.getType() == 3) {
					pstm.setBytes(parameterIndex++, (byte[]) fieldData);
				} else if (field.getType() == 4) {
					if (fieldData != null) {
						pstm.setCharacterStream(parameterIndex++,
								new CharArrayReader((char[]) fieldData),
								((char[]) fieldData).length);
					} else {
						pstm.setCharacterStream(parameterIndex++, null, 0);
					}
				} else {
					Method setter = null;

					// Unix-timestamp fields bind through the setter registered for type 2, as
					// whole seconds. For example, 1500 ms becomes 1, because the division
					// truncates.
					if (field.isUnixTimestamp()) {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(2));

						if (fieldData != null) {
							fieldData = toUnixTime((Timestamp) fieldData);
						}
					} else if (isDateOnly(field)) {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(5));

						if (fieldData != null) {
							Date dt = new Date(((Timestamp) fieldData)
									.getTime());
							fieldData = dt;
						}
					} else {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(field.getType()));
					}

					if (setter == null) {
						throw new PersistenceError(
								"Método setter não encontrado para o tipo de dado "
										+ field.getType());
					}

					setter.invoke(pstm, new Object[] {
							new Integer(parameterIndex++), fieldData });
				}
			}

			// A changed primary key makes the cached BMP stale. It is evicted, marked invalid, and
			// the entity timestamp moves forward.
			if (isPrimaryKeyUID && pkFieldModified) {
				removeBMPFromCache(bmp);
				bmp.setValid(false);
				bmp.setPkHasChanged(true);
				updateTimestamp();
			}

			for (int i = 0; i < uidValues.length; i++) {
				switch (uidDescriptors[i].getField().getType()) {
				case 2:

					BigDecimal bd = null;

					// Numeric key parts may arrive as String and are converted to BigDecimal; any
					// other type is rejected.
					if (uidValues[i] instanceof BigDecimal) {
						bd = (BigDecimal) uidValues[i];
					} else if (uidValues[i] instanceof String) {
						bd = new BigDecimal((String) uidValues[i]);
					} else {
						throw new PersistenceError(entity.getName()
								+ " -> "
								+ uidDescriptors[i].getField().getName()
								+ ": Impossível converter para número: "
								+ uidValues[i]);
					}

					pstm.setBigDecimal(parameterIndex++, bd);
					break;
				default:
					pstm.setObject(parameterIndex++, uidValues[i]);
					break;
				}
			}

			// The transaction check runs both before and after the update, so a trigger that ends
			// the transaction is caught here.
			checkDatabaseTX(true, jdbcWrapper);
			int linesAfected = pstm.executeUpdate();
			checkDatabaseTX(false, jdbcWrapper);

			if (isPrimaryKeyUID
					&& !entityExistsAtDatabase(bmp.getPrimaryKey(), jdbcWrapper)) {
				bmp.setValid(false);
				bmp.setObjectWasRemoved(true);
			}

			String errorMsg = null;

			// A zero update count is not treated as an error on SQL Server; the existence check
			// above covers the primary-key case there.
			if ((linesAfected == 0) && (databaseType != 1)) {
				errorMsg = new String(
						"Objeto não encontrado. [LastUpdateCount = 0]");
			}

			if (errorMsg != null) {
				PersistenceException excp = new PersistenceException("'"
						+ entity.getName() + "->" + objectName
						+ "' não pôde ser atualizado, " + errorMsg);
				excp.initCause(pstm.getWarnings());
				throw excp;
			}
		}

		if ((dirtyLongTypes != null) && !dirtyLongTypes.isEmpty()) {
			wasUpdated = true;
			updateLOBColumns(jdbcWrapper, dirtyLongTypes, uidValues, data,
					updateCommand.getWhereFragment());
		}

		if (wasUpdated) {
			registryUpdate(bmp);
		}

		return wasUpdated;
	}

	private BigDecimal toUnixTime(Timestamp d) {
		return new BigDecimal(d.getTime() / 1000);
	}

	private void updateTimestamp() {
		// Set one second ahead, so later comparisons with times taken within the next second still
		// see this update as newer.
		lastEntityUpdate = System.currentTimeMillis() + 1000; // um segundo à frente do momento atual
	}

	private void writeToBLOB(Blob blob, byte[] byteArray) {
		try {
			switch (databaseType) {
			// Oracle: the driver's LOB class is reached by reflection, so the code compiles
			// without the Oracle driver. The LOB is trimmed to 0 before writing, so a shorter
			// value leaves no old tail bytes.
			case 0:

				Class clazz = ClasspathUtils
						.getClassFromContextClassLoader("oracle.sql.BLOB");
				Method trim = clazz.getMethod("trim",
						new Class[] { Long.TYPE });
				trim.invoke(blob, new Object[] { new Long(0) });
				Method m = clazz.getMethod("getBinaryOutputStream",
						new Class[] {});
				DataOutputStream dout = new DataOutputStream(
						(OutputStream) m.invoke(blob, new Object[] {}));
				dout.write(byteArray);
				dout.flush();
				dout.close();

				break;
			case 1:

				blob.setBytes(1, byteArray);

				break;
			default:
				throw new PersistenceError(
						"writeToBLOB não disponivel para este dialeto.");
			}
		} catch (Exception e) {
			PersistenceError error = new PersistenceError(
					"Erro ao escrever em um BLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	private void writeToCLOB(Clob clob, char[] charArray) {
		try {
			switch (databaseType) {
			case 0:

				Class clazz = ClasspathUtils
						.getClassFromContextClassLoader("oracle.sql.CLOB");
				Method trim = clazz.getMethod("trim",
						new Class[] { Long.TYPE });
				trim.invoke(clob, new Object[] { new Long(0) });

				Method m = clazz.getMethod("getCharacterOutputStream",
						new Class[] { Long.TYPE });
				Writer writer = (Writer) m.invoke(clob,
						new Object[] { new Long(0) });
				writer.write(charArray);
				writer.flush();
				writer.close();

				break;
			case 1:

				// On SQL Server, truncation is on unless the system property
				// jape.sqlserver.trunc.clob is "false". Without it, a shorter text would leave the
				// old trailing characters in place.
				if (Boolean.valueOf(
						System.getProperty("jape.sqlserver.trunc.clob", "true"))
						.booleanValue()) {
					clob.truncate(0L);
				}

				Writer charWriter = clob.setCharacterStream(1);
				charWriter.write(charArray);
				charWriter.flush();
				charWriter.close();

				break;
			default:
				throw new PersistenceError(
						"writeToCLOB não disponivel para este dialeto.");
			}
		} catch (Exception e) {
			PersistenceError error = new PersistenceError(
					"Erro ao escrever em um CLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public static Object convertToPrimitive(EntityPropertyDescriptor epd,
			String valueAsString, boolean nullIsZero) throws Exception {
		DBColumnMetadata cmd = epd.getColumnMetadata();

		Object result = null;

		final String dateAndTime = "dd/MM/yyyy HH:mm:ss";
		final String dateOnly = "dd/MM/yyyy";

		// With nullIsZero, an empty string still yields 0 for numeric types, but null for dates,
		// and the empty value itself for text types.
		if (nullIsZero
				|| (StringUtils.getEmptyAsNull(valueAsString) != null)) {
			switch (cmd.getJapeType()) {
			case 0:

				if (StringUtils.getEmptyAsNull(valueAsString) != null) {
					// The format is chosen by length only: 19 characters means date and time, 10
					// means date only; any other length throws.
					if (valueAsString.length() == dateAndTime.length()) {
						result = new java.sql.Timestamp(
								new java.text.SimpleDateFormat(dateAndTime)
										.parse(valueAsString).getTime());
					} else if (valueAsString.length() == dateOnly.length()) {
						result = new java.sql.Timestamp(
								new java.text.SimpleDateFormat(dateOnly)
										.parse(valueAsString).getTime());
					} else {
						throw new IllegalStateException(
								"Formato de data não suportado para conversão: "
										+ valueAsString);
					}
				}

				break;
			case 1:
			case 4:
				result = valueAsString;

				break;
			case 2:
				switch (cmd.getSqlDataType()) {
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					if (StringUtils.getEmptyAsNull(valueAsString) == null) {
						result = Integer.valueOf(0);
					} else {
						result = Double.valueOf(valueAsString);
					}

					break;
				default:
					if (StringUtils.getEmptyAsNull(valueAsString) == null) {
						result = Integer.valueOf(0);
					} else if (cmd.getColumnSize() <= 9) {
						result = Integer.valueOf(valueAsString);
					} else {
						result = Long.valueOf(valueAsString);
					}
				}

				break;
			}
		}

		return result;
	}
	
	private Map getAutoIncColumnByName(String tableName, JdbcWrapper jdbc) throws Exception {
		PreparedStatement pstm  = null;
		try {
			// The WHERE 1=2 clause returns no rows; only the metadata is read. The returned map
			// has the auto-increment column names as keys, each with a null value.
			pstm = jdbc.getPreparedStatement("SELECT * FROM " + tableName + " WHERE 1=2");

			ResultSet rsetIncrement = pstm.executeQuery();

			ResultSetMetaData resultSetMeta = rsetIncrement.getMetaData();

			int columnCount = resultSetMeta.getColumnCount();

			Map autoIncrementColumns = new HashMap();

			for (int i = 1; i <= columnCount; i++) {
				if (resultSetMeta.isAutoIncrement(i)) {
					autoIncrementColumns.put(resultSetMeta.getColumnName(i), null);
				}
			}
			return autoIncrementColumns;
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}
	

	public boolean isOracle() {
		return getDatabaseType() == 0;
	}

	public boolean isMSSQL() {
		return getDatabaseType() == 1;
	}

	public boolean isMySQL() {
		boolean isMySQL = false;
		String dbVendor = getDatabaseVendor();
		if (dbVendor != null && dbVendor.indexOf("mysql") > -1) {
			isMySQL = true;
		}
		return isMySQL;
	}
	
	private boolean isDateOnly(EntityField field) {
		// Applies only to type 0 fields; the date-only flag is ignored for other types.
		return field != null && field.isDateOnly() && field.getType() == 0;
	}

	public class CompiledCriteria {
		private Collection params;
		private String from;
		private String where;

		private Map referenceNodeByPath;

		public String getFrom() {
			return StringUtils.getEmptyAsNull(from);
		}

		public Collection getParams() {
			return params;
		}

		public String getWhere() {
			return StringUtils.getEmptyAsNull(where);
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public void setParams(Collection params) {
			this.params = params;
		}

		public void setWhere(String where) {
			this.where = where;
		}

		/**
		 * Returns null for a path with no reference node.
		 */
		public String getAliasByPath(String name) {
			if (referenceNodeByPath.containsKey(name)) {
				return (((CriteriaCompiler.ReferenceNode) referenceNodeByPath.get(name))
						.getAlias());
			} else {
				return (null);
			}
		}
	}

}
