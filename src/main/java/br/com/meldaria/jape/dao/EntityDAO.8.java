package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import com.meldaria.util.StringUtils;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EntityDAO {
    private static ThreadLocal currentFinder;
    private EntityMetaData entity;
    private SQLProvider sqlProvider;
    private boolean useStoredProcedureToQuery;
    private int databaseType;

    public static class PlainExecutableSQLCommand implements ExecutableSQLCommand {
        private String sqlCommand;
        private EntityDAO.SQLParameterFiller paramFiller;

        public ResultSet exec(JdbcWrapper jdbc) throws Exception {
            PreparedStatement pstm = jdbc.getPreparedStatementForSearch(this.sqlCommand);
            if (paramFiller != null) {
                this.paramFiller.fillParameters(pstm, this.sqlCommand);
            }
            ResultSet rset = pstm.executeQuery();
            return rset;
        }

        public String getSqlCommand() {
            return this.sqlCommand;
        }

        public void setSqlCommand(String sqlCommand) {
            this.sqlCommand = sqlCommand;
        }
    }

    private static class ProcExecutableSQLCommand implements ExecutableSQLCommand {
        private ProcedureCaller caller;
        private String sqlCommand;

        public ResultSet exec(JdbcWrapper jdbc) throws Exception {

            PreparedStatementProxyImpl.wrapStatement(caller.execute(jdbc.getConnection()), sqlCommand);
            return caller.resultAsResultSet("result");

        }

        public String getSqlCommand() {
            return sqlCommand;
        }

        public void setSqlCommand(String sqlCommand) {
            this.sqlCommand = sqlCommand;
            caller.changeParamValue(0, this.sqlCommand, false);
        }
    }

    private interface SQLParameterFiller {
        void fillParameters(PreparedStatement statement, String sqlCommand) throws SQLException;

        Object[] getParams() throws Exception;
    }

    /**
     * Coloca o nome da tabela (alias) em frente ao campo no select. Procura por todos os campos locais (Exceto os joins e
     * os campos já qualificados com um prefixo)
     */
    private void injectAliasOnLocalFields(StringBuffer buf) {
        String alias = this.entity.getEntityObject(this.entity.getMainObject()).getTable() + ".";
        String joinMarkup = "/*SQL_92_JOINED_TABLES*/";
        int whereStart = buf.indexOf(joinMarkup) + joinMarkup.length();
        StringBuffer workBuf = new StringBuffer(buf.subSequence(whereStart, buf.length()));
        Map literals = StringUtils.removeTokens(workBuf, "''", "S");

        Pattern p = Pattern.compile("EXISTS\\s*\\(", 42);
        Matcher m = p.matcher(workBuf);
        Collection exists = new ArrayList();

        while (m.find()) {
            int start = m.start();
            int nextBracket = workBuf.indexOf("(", start);
            int end = StringUtils.getDelimiterClosingPosition(workBuf, '(', ')', nextBracket) + 1;
            exists.add(workBuf.substring(start, end));
            workBuf.replace(start, end, "$exists$");
            m.reset();
        }

        p = Pattern.compile("\\(\\s*SELECT", 42);
        m = p.matcher(workBuf);
        Collection subselects = new ArrayList();

        while (m.find()) {
            int start = m.start();
            int end = StringUtils.getDelimiterClosingPosition(workBuf, '(', ')', start) + 1;
            subselects.add(workBuf.substring(start, end));
            workBuf.replace(start, end, "$subselect$");
            m.reset();
        }

        Map fields = this.sqlProvider.getPersistentFieldsByName();
        Iterator ite = fields.entrySet().iterator();

        while (ite.hasNext()) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            String fname = epd.getField().getColumn();
            Pattern fp = Pattern.compile("(?:[^.])\\b" + fname + "\\b", 42);
            Matcher fm = fp.matcher(workBuf);

            while (fm.find()) {
                int start = fm.start() + fm.group().indexOf(fname);
                workBuf.replace(start, fm.end(), alias + fname);
                fm.reset();
            }
        }

        Iterator subselectIterator = subselects.iterator();

        while (subselectIterator.hasNext()) {
            StringUtils.replaceString("$subselect$", (String) subselectIterator.next(), workBuf, false);
        }

        Iterator existsIterator = exists.iterator();

        while (existsIterator.hasNext()) {
            StringUtils.replaceString("$exists$", (String) existsIterator.next(), workBuf, false);
        }

        StringUtils.rollbackTokens(workBuf, literals, "S");
        buf.replace(whereStart, buf.length(), workBuf.toString());
    }

    /**
     * Inclui campos fisicos na clausula select.
     *
     * @param buf         - select builder
     * @param targetAlias - alias da view de referencia
     */
    private void appendJoinedField(EntityPropertyDescriptor epd, StringBuffer buf, String targetAlias, int refCount) {
        // O parametro targetAlias é o nome da subview de referencia.
        if (buf.length() > 0) {
            buf.append(",");
        }

        buf.append(targetAlias).append(".").append(epd.getField().getColumn()).append(" AS l").append(refCount).append("_")
                .append(epd.getField().getColumn());
    }

    private String parseCriteriaAlias(String criteria, String alias, String baseEntityName) {
        StringBuffer buf = new StringBuffer(criteria);
        StringUtils.replaceString("this.", alias + ".", buf, true);
        StringUtils.replaceString(baseEntityName + ".", alias + ".", buf, true);
        return buf.toString();
    }

    /**
     * Concatena o Join ao buffer do SELECT. localFld = r2a_id (fk) targetFld = id (pk)
     */
    private boolean appendJoinExpression(RelationshipManager rm, StringBuffer globalBuf, String thisTable, String targetAlias,
                                         Collection fieldsToInject, FinderWrapper finder) {
        try {
            EntityDAO targetDAO = rm.getTargetEntityDAO();
            StringBuffer lJoinBuf = new StringBuffer();
            String targetTable = targetDAO.getEntity().getEntityObject(targetDAO.getEntity().getMainObject()).getTable();
            EntityReference ref = rm.getReference();
            String strNolock = finder.isUseNoLock() && this.databaseType == 1 ? " (nolock) " : " ";
            lJoinBuf.append(" left join $target ").append(targetAlias).append(strNolock).append(" ON(");
            ReferenceLinkDescriptor[] vrld = rm.getDescriptors();
            EntityPropertyDescriptor[] targetPKFields = rm.getTargetEntityDAO().sqlProvider.getPkObjectUID().getFieldDescriptors();
            Set fList = new HashSet();

            int j;
            for (j = 0; j < targetPKFields.length; ++j) {
                fList.add(targetPKFields[j].getField().getName());
            }

            fList.addAll(fieldsToInject);

            for (j = 0; j < vrld.length; ++j) {
                ReferenceLinkDescriptor rld = vrld[j];
                lJoinBuf.append(thisTable).append(".").append(rld.getLocalField()).append(" = ").append(targetAlias).append(".")
                        .append(rld.getTargetField());
                if (j + 1 < vrld.length) {
                    lJoinBuf.append(" AND ");
                }
            }

            boolean criteriaWasInjected = false;

            if (ref.isForceOneToOneCardinality()) {

                String criteria = StringUtils.getEmptyAsNull(ref.getCriteria());

                Set missingKeys = new HashSet();
                int i;
                for (i = 0; i < targetPKFields.length; ++i) {
                    missingKeys.add(targetPKFields[i].getField().getName());
                }

                for (i = 0; i < vrld.length; ++i) {
                    ReferenceLinkDescriptor rld = vrld[i];
                    missingKeys.remove(rld.getTargetField());
                }

                if (!missingKeys.isEmpty()) {

                    String missingKeyName = (String) missingKeys.iterator().next();
                    boolean buildView = true;

                    if (criteria != null) {
                        String upper = criteria.toUpperCase();
                        boolean hasSubSelect = upper.indexOf("SELECT ") > -1;

                        if (!hasSubSelect) {
                            int resolvedKeys = 0;
                            Iterator ite = missingKeys.iterator();
                            while (ite.hasNext()) {
                                if (upper.indexOf("." + ite.next()) > -1) {
                                    resolvedKeys++;
                                }
                            }


                            if (resolvedKeys >= missingKeys.size()) {
                                lJoinBuf.append(" AND (").append(parseCriteriaAlias(criteria, targetAlias, ref.getTargetEntity()))
                                        .append(")");
                                buildView = false;
                            }

                            criteriaWasInjected = true;
                        }
                    }

                    if (buildView) {

                        if (missingKeys.size() > 1) {
                            return false;
                        }

                        for (i = 0; i < vrld.length; ++i) {
                            ReferenceLinkDescriptor rld = vrld[i];
                            fList.add(rld.getTargetField());
                        }

                        StringBuffer listBuf = new StringBuffer();
                        Iterator ite = fList.iterator();

                        while (ite.hasNext()) {
                            listBuf.append("X.").append(ite.next());
                            if (ite.hasNext()) {
                                listBuf.append(",");
                            }
                        }

                        StringBuffer maxBuf = new StringBuffer(150);
                        maxBuf.append("(SELECT $fields.list FROM ").append(targetTable).append(" X ").append(strNolock)
                                .append(" WHERE X.").append(missingKeyName).append(" = (");
                        maxBuf.append("SELECT MAX(Y.").append(missingKeyName).append(")").append(" FROM ").append(targetTable)
                                .append(" Y ").append(strNolock).append(" WHERE ");
                        int fieldsAdd = 0;

                        for (i = 0; i < targetPKFields.length; ++i) {
                            EntityField f = targetPKFields[i].getField();
                            if (!f.getName().equals(missingKeyName)) {

                                if (fieldsAdd > 0) {
                                    maxBuf.append(" AND ");
                                }

                                maxBuf.append("Y.").append(f.getName()).append(" = X.").append(f.getName());
                                ++fieldsAdd;
                            }
                        }

                        if (criteria != null) {
                            maxBuf.append(" AND (").append(parseCriteriaAlias(criteria, "Y", ref.getTargetEntity())).append(")");
                        }

                        maxBuf.append("))");
                        StringUtils.replaceString("$fields.list", listBuf.toString(), maxBuf, false);
                        StringUtils.replaceString(" (nolock) ", " ", lJoinBuf, false);
                        StringUtils.replaceString("$target", maxBuf.toString(), lJoinBuf, false);
                    }
                }
            }

            String targetReplace = targetTable;
            if (lJoinBuf.indexOf("$target") > -1 && this.databaseType == 0) {
                StringBuffer targetBuf = new StringBuffer();
                targetBuf.append("(SELECT ");
                if (criteriaWasInjected) {
                    fList.addAll(this.getTargetFieldsUsedOnCriteria(ref.getCriteria(), ref.getTargetEntity()));
                }

                Iterator ite = fList.iterator();
                while (ite.hasNext()) {
                    targetBuf.append(ite.next());
                    if (ite.hasNext()) {
                        targetBuf.append(",");
                    }
                }

                targetBuf.append(" FROM ").append(targetTable).append(")");
                targetReplace = targetBuf.toString();
            }

            StringUtils.replaceString("$target", targetReplace, lJoinBuf, false);
            lJoinBuf.append(")");
            globalBuf.append(lJoinBuf.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return true;
    }

    private Set getTargetFieldsUsedOnCriteria(String criteria, String targetEntityName) {
        Set result = new HashSet();

        Pattern p = Pattern.compile("this\\.\\b\\w+\\b", 42);
        Matcher m = p.matcher(criteria);

        String f;
        while (m.find()) {
            f = m.group();
            result.add(f.substring(f.indexOf(46) + 1).trim());
        }

        p = Pattern.compile(targetEntityName + "\\.\\b\\w+\\b", 42);
        m = p.matcher(criteria);

        while (m.find()) {
            f = m.group();
            result.add(f.substring(f.indexOf(46) + 1).trim());
        }

        return result;
    }

    private String injectPaginationMSSql(String sqlCommand, String orderBy, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        int offset = pageOffset * pageSize;
        StringBuffer sqlFirstPart = new StringBuffer("SELECT * FROM (SELECT d.*, ROW_NUMBER() ");
        if (!StringUtils.isEmpty(orderBy)) {
            sqlFirstPart.append(" OVER ( ORDER BY ").append(orderBy).append(" ) ");
        }

        sqlFirstPart.append(" AS NUM__ FROM (");
        buf.insert(0, sqlFirstPart);
        buf.append(") AS d ) AS f ");
        buf.append(" WHERE NUM__ >= ").append(offset + 1);
        buf.append(" AND NUM__ < ").append(offset + pageSize + 2).append(" ORDER BY NUM__ ");
        return buf.toString();
    }

    private String injectPaginationOrcl(String sqlCommand, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        int offset = pageOffset * pageSize;
        buf.insert(0, "SELECT * FROM (SELECT d.*, ROWNUM AS NUM__ FROM (");
        buf.append(") d WHERE ROWNUM < (").append(offset + pageSize + 2).append(") ");
        buf.append(") d WHERE NUM__ >= (").append(offset + 1).append(") ");
        return buf.toString();
    }

    /**
     * Injetas funções de paginação no SQLCommand
     */
    private String injectPaginationMySql(String sqlCommand, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer();

        //Passo 1, definicao do inicio e do fim do registro
        //o inicio é multiplicado pelo tamanho da pagina
        //o fim do registro é o inicio acrescido do tamanho da pagina
        int rowIni = pageOffset * pageSize;

        if (pageOffset > 0) {
            //evitar que a linha seja duplicada
            rowIni++;
        }

        int rowEnd = rowIni + pageSize;

        buf.append("SELECT d.*, @rn:=@rn+1 AS NUM__ FROM (");
        buf.append(sqlCommand);
        buf.append(") d, (SELECT @rn:=0) d2 LIMIT ").append(rowIni).append(",").append(rowEnd);

        return buf.toString();
    }

    private String injectLimitsOrderByOrcl(String sqlCommand, String orderBy, int limit, JdbcWrapper jdbcWrapper) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        ++limit;
        buf.insert(0, "SELECT * FROM (");
        buf.append(" ORDER BY ").append(orderBy);
        buf.append(") WHERE ROWNUM <= ");
        buf.append(limit);
        return buf.toString();
    }

    private String injectOrderBy(String sqlCommand, String orderBy) {
        if (!StringUtils.isEmpty(orderBy)) {
            sqlCommand = (new StringBuffer(sqlCommand)).append(" ORDER BY ").append(orderBy).toString();
        }

        return sqlCommand;
    }

    private QueryResult executeQuery(JdbcWrapper jdbcWrapper, SQLParameterFiller parameterFiller, String sqlCommand)
            throws Exception {
        QueryResult queryResult = new QueryResult();
        FinderWrapper finder = (FinderWrapper) currentFinder.get();
        SimpleDateFormat dateFormat;
        if (this.databaseType == 0 && this.useStoredProcedureToQuery && (finder == null || !finder.isForUpdate())) {
            ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sqlCommandBuffer = new StringBuffer(sqlCommand);
            if (parameterFiller != null) {
                int paramIndex = 0;
                int paramCollectionIndex = 0;
                Object[] params = parameterFiller.getParams();
                for (int i = 0; i < params.length; ++i) {
                    Object param = params[i];
                    String columnType = null;
                    String sqlParameter;
                    if (param instanceof Collection) {
                        int sequencia = 0;
                        String paramName = "DBCOLLECTION_" + paramCollectionIndex;
                        String clause = null;
                        boolean isFirst = true;
                        boolean canInjectTextParam = true;
                        Iterator ite = ((Collection) param).iterator();
                        while (ite.hasNext()) {
                            Object parameter = ite.next();
                            if (!(parameter instanceof Integer) && !(parameter instanceof Number) && !(parameter instanceof Timestamp) && !(parameter instanceof Date)) {
                                canInjectTextParam = canInjectTextParam && this.canInjectTextParam(String.valueOf(parameter));
                            }
                        }
                        ite = ((Collection) param).iterator();
                        while (ite.hasNext()) {
                            Object parameter = ite.next();
                            String paramValue = null;
                            if (parameter instanceof Integer) {
                                paramValue = String.valueOf(((Integer) parameter).intValue());
                                paramValue = String.format("%s", paramValue);
                            } else if (parameter instanceof Number) {
                                paramValue = ((Number) parameter).toString();
                                paramValue = String.format("%s", paramValue);
                            } else if (parameter instanceof Timestamp || parameter instanceof Date) {
                                paramValue = dateFormat.format(parameter);
                                paramValue = String.format("CAST(TO_TIMESTAMP('%s', 'yyyy-mm-dd HH24:MI:SS') AS DATE)",
                                        paramValue);
                            } else {
                                paramValue = String.valueOf(parameter);
                                if (canInjectTextParam) {
                                    paramValue = String.format("'%s'", parameter);
                                } else {
                                    columnType = "TEXTO";
                                    caller.addDBInputParameter("S", sequencia, paramName, parameter);
                                    sequencia++;
                                }
                            }
                            if (isFirst) {
                                isFirst = false;
                                clause = paramValue;
                            } else {
                                StringUtils.replaceString(",?", "", sqlCommandBuffer, false);
                                clause += "," + paramValue;
                            }
                        }
                        if ("TEXTO".equals(columnType) && !canInjectTextParam) {
                            StringUtils.replaceString("?",
                                    String.format(
                                            " SELECT %s FROM EXECPARAMS WHERE IDSESSAO = '%s' AND NOME = '%s'", new Object[]{
                                                    columnType, caller.getExecutionID(), paramName}),
                                    sqlCommandBuffer, false);
                            paramCollectionIndex++;
                        } else {
                            StringUtils.replaceString("?", clause, sqlCommandBuffer, false);
                        }
                    } else {
                        String paramName = "DBPARAM_" + paramIndex;
                        if (param instanceof Integer) {
                            String paramValue = String.valueOf(((Integer) param).intValue());
                            sqlParameter = String.format("%s", paramValue);
                        } else if (param instanceof Number) {
                            String paramValue = ((Number) param).toString();
                            sqlParameter = String.format("%s", paramValue);
                        } else if (param instanceof Timestamp || param instanceof Date) {
                            String paramValue = dateFormat.format(param);
                            sqlParameter = String.format("CAST(TO_TIMESTAMP('%s', 'yyyy-mm-dd HH24:MI:SS') AS DATE)",
                                    paramValue);
                        } else {
                            String paramValue = String.valueOf(param);
                            if (this.canInjectTextParam(paramValue)) {
                                sqlParameter = String.format("'%s'", paramValue);
                            } else {
                                sqlParameter = String.format(
                                        "(SELECT TEXTO FROM EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME = '%s') ",
                                        caller.getExecutionID(), paramName);
                                columnType = "S";
                                caller.addDBInputParameter(columnType, paramName, param);
                                paramIndex++;
                            }
                        }
                        StringUtils.replaceString("?", sqlParameter, sqlCommandBuffer, false);
                    }
                }
            }
            caller.addInputParameter(sqlCommandBuffer.toString());
            caller.addInputParameter(null);
            caller.addOutputParameter(-10, "result");
            if (finder != null && finder.isBuildExecutableSql()) {
                EntityDAO.ProcExecutableSQLCommand p = new EntityDAO.ProcExecutableSQLCommand();
                p.caller = caller;
                p.sqlCommand = sqlCommandBuffer.toString();
                finder.setExecutableSqlCommand(p);
            } else {
                queryResult.preparedStatement = PreparedStatementProxyImpl.wrapStatement(caller.execute(jdbcWrapper.getConnection()),
                        sqlCommandBuffer.toString());
                queryResult.resultSet = caller.resultAsResultSet("result");
            }
        } else if (finder != null && finder.isBuildExecutableSql()) {
            EntityDAO.PlainExecutableSQLCommand p = new EntityDAO.PlainExecutableSQLCommand();
            p.sqlCommand = sqlCommand;
            p.paramFiller = parameterFiller;
            finder.setExecutableSqlCommand(p);
        } else {
            queryResult.preparedStatement = jdbcWrapper.getPreparedStatementForSearch(sqlCommand);
            if (parameterFiller != null) {
                parameterFiller.fillParameters(queryResult.preparedStatement, sqlCommand);
            }
            queryResult.resultSet = queryResult.preparedStatement.executeQuery();
        }

        return queryResult;
    }

    private boolean canInjectTextParam(String paramValue) {
        return !Pattern.compile("\\bAND\\b|\\bOR\\b|\\bNOT\\b|\\(|\\)|'|\\\"", 10).matcher(paramValue).find();
    }

    private class QueryResult {
        PreparedStatement preparedStatement;
        ResultSet resultSet;
    }

    private String getFieldsForUpdateSql(Collection descriptors) {
        StringBuffer buf = new StringBuffer();
        Iterator ite = descriptors.iterator();

        while (true) {
            EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) ite.next();
            EntityField field = fieldDescriptor.getField();
            buf.append(field.getColumn());
            if (this.isDateOnly(field) && this.isOracle() && !this.isMySQL()) {
                buf.append(" = TRUNC(?)");
            } else {
                buf.append(" = ?");
            }

            if (!ite.hasNext()) {
                return buf.toString();
            }

            buf.append(',');
        }
    }
}
