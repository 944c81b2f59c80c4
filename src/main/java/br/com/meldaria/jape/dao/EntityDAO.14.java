package br.com.meldaria.jape.dao;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import com.meldaria.util.StringUtils;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EntityDAO {
	private static ThreadLocal currentFinder;
	private EntityMetaData entity;
	private boolean reloadAfterWrite = true;
	private int databaseType;
	private String databaseVendor;
	private boolean validateInteger;
	private DataSourceDescriptor dataSourceDescriptor;

	private static class LimitedResultSetProxy implements InvocationHandler {
		private ResultSet delegateRSet;
		private int rowCounter;
		private int limit;
		private FinderWrapper finder;

		private LimitedResultSetProxy(ResultSet rset, int limit) {
			this.delegateRSet = rset;
			this.limit = limit;
			this.finder = (FinderWrapper) EntityDAO.currentFinder.get();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = null;
			try {
				result = method.invoke(this.delegateRSet, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (method.getName().equals("next")) {
				this.rowCounter += 1;
				if (this.rowCounter > this.limit) {
					result = Boolean.FALSE;
					if (this.finder != null) {
						this.finder.setLimitedResultSize(this.limit);
					}
				}
			}
			return result;
		}

	}

	private static class JoinFieldsItetator {
		private EntityDAO baseDAO;

		public JoinFieldsItetator(EntityDAO dao) {
			this.baseDAO = dao;
		}

		public void iterate(Map joinedColumns, JoinableFieldsIteratorCallback callBack) throws Exception {
			String rootAlias = this.baseDAO.entity.getEntityObject(this.baseDAO.entity.getMainObject()).getTable();
			int refCount = 0;
			Map aliasByPath = new HashMap();
			Iterator ite = joinedColumns.entrySet().iterator();
			l1: while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				String path = (String) entry.getKey();
				Collection fieldsToInject = (Collection) entry.getValue();
				RelationshipManager rm = this.baseDAO.getJoinableOneToOneRelation(path);
				if ((rm != null) && (isLocalDatabaseEntity(rm))) {
					if ((allFieldsOnLinkArePersistent(rm)) && (allFieldsToInjectArePersistent(rm, fieldsToInject))) {
						String targetAlias = null;
						if (path.indexOf('.') > -1) {
							String[] vpath = path.split("\\.");
							EntityDAO curDAO = this.baseDAO;
							String leftAlias = rootAlias;
							for (int i = 0; i < vpath.length; i++) {
								String pathToken = vpath[i].trim();
								String curPath = buildCurrentPath(vpath, i);

								targetAlias = (String)aliasByPath.get(curPath);

								rm = curDAO.getRelationshipManager(pathToken);
								if (targetAlias == null) {
									boolean isLastTokenOnPath = i + 1 == vpath.length;
									if (!isLastTokenOnPath && (!isLocalDatabaseEntity(rm)
											|| !isAnJoinableOneToOneRelation(rm.getReference())
											|| !allFieldsOnLinkArePersistent(rm))) {
										continue l1;
									}
									targetAlias = rm.getReference().getName().replaceAll(" ", "");
									if (i > 0) {
										targetAlias = targetAlias + refCount + "_" + i;
									}
									Collection fields = new ArrayList();
									if (isLastTokenOnPath) {
										fields.addAll(fieldsToInject);
									}
									fields.addAll(fieldsUsedOnOtherRelations(curPath, rm, joinedColumns));
									if (!callBack.onReference(rm, leftAlias, targetAlias, fields)) {
										continue l1;
									}
									aliasByPath.put(curPath, targetAlias);
								}
								curDAO = rm.getTargetEntityDAO();
								leftAlias = targetAlias;
							}
						} else {
							targetAlias = rm.getReference().getName();
							Collection fields = new ArrayList();
							fields.addAll(fieldsToInject);
							fields.addAll(fieldsUsedOnOtherRelations(path, rm, joinedColumns));
							if (!callBack.onReference(rm, rootAlias, targetAlias, fields)) {
								continue;
							}
							aliasByPath.put(path, targetAlias);
						}

						Map persistentFields = rm.getTargetEntityDAO().getSQLProvider().getPersistentFieldsByName();
						Iterator ite2 = fieldsToInject.iterator();
						while (ite2.hasNext()) {
							String fName = (String) ite2.next();
							callBack.onField(path, (EntityPropertyDescriptor) persistentFields.get(fName), targetAlias,
									refCount);
						}

						refCount++;
					}
				}
			}
		}

		private Collection fieldsUsedOnOtherRelations(String curPath, RelationshipManager rm, Map joinedColumns)
				throws Exception {
			if (this.baseDAO.databaseType != 0) {
				return Collections.EMPTY_LIST;
			}

			String[] vpath = curPath.split("\\.");
			String pathToSearch = curPath + ".";
			Collection result = new ArrayList();
			Iterator ite = joinedColumns.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				String path = (String) entry.getKey();
				if ((path.equals(curPath)) || (!path.startsWith(pathToSearch))) {
					continue;
				}

				String relationName = path.split("\\.")[vpath.length].trim();
				RelationshipManager rmr = rm.getTargetEntityDAO().getRelationshipManager(relationName);
				ReferenceLinkDescriptor[] rld = rmr.getDescriptors();
				Map persistentFields = rm.getTargetEntityDAO().getSQLProvider().getPersistentFieldsByName();
				for (int i = 0; i < rld.length; i++) {
					String localField = rld[i].getLocalField();
					if (persistentFields.containsKey(localField)) {
						result.add(localField);
					}
				}
			}
			return result;
		}

		private String buildCurrentPath(String[] vpath, int curIndex) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i <= curIndex; i++) {
				if (i > 0) {
					buf.append('.');
				}
				buf.append(vpath[i].trim());
			}

			return buf.toString();
		}

		private boolean allFieldsOnLinkArePersistent(RelationshipManager rm) {
			ReferenceLinkDescriptor[] rld = rm.getDescriptors();
			Map f = rm.getSourceDAO().getSQLProvider().getPersistentFieldsByName();
			for (int i = 0; i < rld.length; i++) {
				if (!f.containsKey(rld[i].getLocalField())) {
					return false;
				}
			}
			return rld.length > 0;
		}

		private boolean isLocalDatabaseEntity(RelationshipManager rm) throws Exception {
			return rm.getTargetEntityDAO().getEntity().getDatasourceForData() == null;
		}

		private boolean isAnJoinableOneToOneRelation(EntityReference ref) {
			return (ref.getRelationType() == 0) || (ref.isForceOneToOneCardinality());
		}

		private boolean allFieldsToInjectArePersistent(RelationshipManager rm, Collection fieldsToInject)
				throws Exception {
			Map fields = rm.getTargetEntityDAO().getSQLProvider().getAllFieldsByName();
			Iterator ite2 = fieldsToInject.iterator();
			while (ite2.hasNext()) {
				String fName = (String) ite2.next();
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fields.get(fName);
				if ((epd == null) || (epd.getField().isTransient())) {
					return false;
				}
			}
			return true;
		}
	}

	public static class PlainExecutableSQLCommand implements EntityDAO.ExecutableSQLCommand {
		private String sqlCommand;
		private SQLParameterFiller paramFiller;

		@Override
		public ResultSet exec(JdbcWrapper jdbc) throws Exception {
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(this.sqlCommand);
			if (this.paramFiller != null) {
				this.paramFiller.fillParameters(pstm, this.sqlCommand);
			}

			ResultSet rset = pstm.executeQuery();
			return rset;
		}

		@Override
		public String getSqlCommand() {
			return this.sqlCommand;
		}

		@Override
		public void setSqlCommand(String sqlCommand) {
			this.sqlCommand = sqlCommand;
		}
	}

	private static class ProcExecutableSQLCommand implements EntityDAO.ExecutableSQLCommand {
		private ProcedureCaller caller;
		private String sqlCommand;

		@Override
		public ResultSet exec(JdbcWrapper jdbc) throws Exception {
			PreparedStatementProxyImpl.wrapStatement(this.caller.execute(jdbc.getConnection()), this.sqlCommand);
			ResultSet rs = this.caller.resultAsResultSet("result");

			return rs;
		}

		@Override
		public String getSqlCommand() {
			return this.sqlCommand;
		}

		@Override
		public void setSqlCommand(String sqlCommand) {
			this.sqlCommand = sqlCommand;
			this.caller.changeParamValue(0, this.sqlCommand, false);
		}
	}

	public void evaluateFieldScript(EntityField descriptor, JdbcWrapper jdbcWrapper, String expressao,
			String tableName) throws Exception {
		if (StringUtils.getEmptyAsNull(expressao) == null) {
			return;
		}

		ScriptEvaluer evaluer = new ScriptEvaluer();
		evaluer.addScript(new Object(), expressao);
		evaluer.addField(descriptor);

		if (expressao.startsWith("#type.sql#")) {
			String queryString = buildSqlValidation(expressao, tableName, jdbcWrapper.getDialect());
			NativeSql query = new NativeSql(jdbcWrapper);
			query.appendSql(queryString);
			query.executeQuery();
			NativeSql.releaseResources(query);
		} else {
			evaluer.injectBuildinCommands();

			evaluer.prepareScriptedMethods(true);
		}
	}

	private String buildSqlValidation(String expressao, String tableName, int dialect) {
		expressao = expressao.replace("#type.sql#", "");
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT ");
		buffer.append(" \t( " + expressao + ") ");
		buffer.append(" FROM " + tableName + " ");
		buffer.append(" WHERE 1=2 ");
		MacroTranslator.translate(dialect, buffer);
		return buffer.toString();
	}

	public boolean isReloadAfterWrite() {
		return this.reloadAfterWrite;
	}
	
	public String getDatabaseVendor() {
		return this.databaseVendor;
	}
	
	public boolean isValidateInteger() {
		return this.validateInteger;
	}

	public void setValidateInteger(boolean validateInteger) {
		this.validateInteger = validateInteger;
	}

	public static class JoinedColumnsMetadata {
		Collection columns = new ArrayList();
		Map columnsByReference = new HashMap();
		int startIndex;

		private JoinedColumnsMetadata() {
		}

		private void addColumn(String refPath, EntityPropertyDescriptor epd) {
			EntityDAO.JoinedColumnsMetadata.Column c = new EntityDAO.JoinedColumnsMetadata.Column();
			c.epd = epd;

			c.index = this.columns.size();
			this.columns.add(c);

			Map refColumns = (Map) this.columnsByReference.get(refPath);
			if (refColumns == null) {
				refColumns = new HashMap();
				this.columnsByReference.put(refPath, refColumns);
			}
			refColumns.put(epd.getField().getName(), c);
		}

		public Collection getColumns() {
			return this.columns;
		}

		public EntityDAO.JoinedColumnsMetadata.Column getColumn(String referenceName, String fieldName) {
			Map refColumns = (Map) this.columnsByReference.get(referenceName);
			return (EntityDAO.JoinedColumnsMetadata.Column) (refColumns == null ? null : refColumns.get(fieldName));
		}

		public int getSize() {
			return this.columns.size();
		}

		public int getStartIndex() {
			return this.startIndex;
		}

		public static class Column {
			EntityPropertyDescriptor epd;
			int index;

			public int getIndex() {
				return this.index;
			}
		}
	}

	public DataSourceDescriptor getDataSourceDescriptor() throws Exception {
		if (this.dataSourceDescriptor == null) {
			throw new PersistenceException("Erro ao buscar datasource de dados para a entidade " + this.entity.getName());
		}
		return this.dataSourceDescriptor;
	}

	private static abstract interface SQLParameterFiller {
		public abstract Object[] getParams() throws Exception;

		public abstract void fillParameters(PreparedStatement pstm, String sqlCommand)
				throws SQLException;
	}

	private static abstract interface JoinableFieldsIteratorCallback {
		public abstract boolean onReference(RelationshipManager rm, String leftAlias,
                                            String targetAlias, Collection fields);

		public abstract void onField(String path, EntityPropertyDescriptor epd,
                                     String targetAlias, int refCount);
	}

	public static abstract interface ExecutableSQLCommand {
		public abstract ResultSet exec(JdbcWrapper jdbc) throws Exception;

		public abstract String getSqlCommand();

		public abstract void setSqlCommand(String sqlCommand);
	}
}
