package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper para simplificar a manipulação de queries ou atualizações SQL.<br>
 */
public class EasySQL
{
    private JdbcWrapper   conn;
    private Map             params;
    private ResultSet   rset;
    private int maxRows;

    /**
     * Cria uma nova instância.
     *
     * @param conn  conexão.
     */
    public EasySQL(JdbcWrapper conn)
    {
        if (conn == null)
        {
            throw new IllegalArgumentException("EasySQL com conexão nula.");
        }

        this.conn   = conn;
        this.params = new HashMap();
        // Queries return at most 100 rows unless setMaxRows changes it.
        this.maxRows = 100;
    }

    /**
     * Reinicializa o wrapper e fecha a sessão da conexão.
     */
    public void close()
    {
        // reset runs first so the last statement and result set are closed before the session is.
        this.reset();
        this.conn.closeSession();
    }

    /**
     * Retorna o valor da coluna como BigDecimal. Mesma
     * semantica de ResultSet.getBigDecimal(String columnName). 
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como BigDecimal.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public BigDecimal getBigDecimal(String colName) throws Exception
    {   
    	// Every getter returns null, 0 or false when no query has run or after reset, so a 0 does
    	// not prove the column held 0.
    	return (this.rset == null) ? null : this.rset.getBigDecimal(colName);
    }
    
    /**
     * Retorna o valor da coluna como double. Mesma
     * semantica de ResultSet.getDouble(String columnName).  
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como double.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public double getDouble(String colName) throws Exception
    {
        return (this.rset == null) ? 0D : this.rset.getDouble(colName);
    }

    /**
     * Retorna o valor da coluna como int. Mesma
     * semantica de ResultSet.getInt(String columnName).
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como int.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public int getInt(String colName) throws Exception
    {
        return (this.rset == null) ? 0 : this.rset.getInt(colName);
    }

    /**
     * Retorna o valor da coluna como String. Mesma
     * semantica de ResultSet.getString(String columnName).
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como String.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public String getString(String colName) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getString(colName);
    }

    /**
     * Retorna o valor da coluna como Timestamp. Mesma
     * semantica de ResultSet.getTimestamp(String columnName).
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como Timestamp.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public Timestamp getTimestamp(String colName) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getTimestamp(colName);
    }

    /**
     * Retorna o valor da coluna como Date. Mesma
     * semantica de ResultSet.getDate(String columnName).
     *
     * @param colName Nome da coluna.
     *
     * @return Valor da coluna como Date.
     *
     * @throws Exception Nome de coluna inválido ou erro de
     * 					 conversão de tipos.
     */
    public Date getDate(String colName) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getDate(colName);
    }
    
    /**
     * Retorna o valor da coluna como BigDecimal. Mesma
     * semantica de ResultSet.getBigDecimal(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como BigDecimal.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public BigDecimal getBigDecimal(int col) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getBigDecimal(col);
    }

    /**
     * Retorna o valor da coluna como double. Mesma
     * semantica de ResultSet.getDouble(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como double.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public double getDouble(int col) throws Exception
    {
        return (this.rset == null) ? 0D : this.rset.getDouble(col);
    }

    /**
     * Retorna o valor da coluna como int. Mesma
     * semantica de ResultSet.getInt(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como int.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public int getInt(int col) throws Exception
    {
        return (this.rset == null) ? 0 : this.rset.getInt(col);
    }

    /**
     * Retorna o valor da coluna como String. Mesma
     * semantica de ResultSet.getString(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como String.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public String getString(int col) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getString(col);
    }

    /**
     * Retorna o valor da coluna como Timestamp. Mesma
     * semantica de ResultSet.getTimestamp(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como Timestamp.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public Timestamp getTimestamp(int col) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getTimestamp(col);
    }

    /**
     * Retorna o valor da coluna como Date. Mesma
     * semantica de ResultSet.getDate(int jdbcIndex).
     *
     * @param col   Posicao da coluna.
     *
     * @return Valor da coluna como Date.
     *
     * @throws Exception Índice de coluna invalido ou erro de
     * 					 conversão de tipos.
     */
    public Date getDate(int col) throws Exception
    {
        return (this.rset == null) ? null : this.rset.getDate(col);
    }

    /**
     * Avança para a próxima linha do resultado da query. Mesma
     * semantica de ResultSet.next().
     *
     * @return Retorna true se existir uma próxima linha ou false
     * se não houverem mais linhas disponiveis no <code>ResultSet</code>.
     *
     * @throws Exception Erro de cursor.
     */
    public boolean next() throws Exception
    {
        return (this.rset == null) ? false : this.rset.next();
    }

    /**
     * Reinicializa o wrapper. Tecnicamente, todos os parametros
     * são descartados e o resultado da última
     * query é fechado. 
     */
    public void reset()
    {
        // Parameters are discarded too, so they must be set again before the next query.
        this.params.clear();
        if (this.rset != null)
        {
            try
            {
                // The statement is closed before its result set, each in its own try, so one
                // failure does not skip the other; both errors are ignored.
                this.rset.getStatement().close();
            }
            catch (Exception ignored)
            {
            }

            try
            {
                this.rset.close();
            }
            catch (Exception ignored)
            {
            }

            this.rset = null;
        }
    }

    /**
     * Executa uma query do tipo SELECT. É uma versão simplificada
     * que chama o método <code>select(String columns, String from, String criteria)</code>
     * com o terceiro argumento nulo (criteria == null).
     *
     * @param columns   Nomes das colunas separadas por vírgula.
     * @param from      Nomes das tabelas.
     *
     * @throws Exception Erro na montagem ou na execução da query.
     *
     * @see EasySQL#select(String, String, String)
     */
    public void select(String columns, String from) throws Exception
    {
        this.select(columns, from, null);
    }

    /**
     * Executa uma query do tipo SELECT. Sendo que a query executada
     * terá uma estrutura similar a: <pre>
     *     SELECT ${columns} FROM ${from} [ WHERE ${criteria} ]
     * </pre>
     * Onde ${columns} armazena o parâmetro <code>columns</code>, ${from}
     * armazena o parâmetro <code>from</code> e finalmente ${criteria}
     * possui o parâmetro <code>criteria</code>. Note que se o argumento
     * <code>criteria</code> for nulo ou vazio, a cláusula WHERE não é colocada
     * na query.
     *
     * @param columns   Nomes das colunas separadas por vírgula.
     * @param from      Nomes das tabelas.
     * @param criteria  Restrição da pesquisa.
     *
     * @throws Exception Erro na montagem ou na execução da query.
     */
    public void select(String columns, String from, String criteria)
        throws Exception
    {
        StringBuffer buf = new StringBuffer("SELECT ${columns} FROM ${from}");

        if (StringUtils.getEmptyAsNull(criteria) != null)
        {
            buf.append(" WHERE ").append(criteria);
        }

        StringUtils.replaceString("${columns}", columns, buf, true);
        StringUtils.replaceString("${from}", from, buf, true);

        this.runSQL(buf.toString(), false);
    }

    /**
     * Executa uma query do tipo SELECT exatamente igual à fornecida.
     *
     * @param query Query a ser executada.
     *
     * @throws Exception Erro na execução da query.
     */
    public void nativeSelect(String query) throws Exception
    {
        this.runSQL(query, false);
    }

    /**
     * Qualquer tipo de atualização via SQL. Executa o SQL
     * passado com o argumento <i>update</i> igual a <code>true</code>.
     *
     * @param query Query a ser executada.
     *
     * @throws Exception Erro na execução da query.
     */
    public void update(String query) throws Exception
    {
        this.runSQL(query, true);
    }

    /**
     * Executa uma procedure cadastrada na base de dados. Os valores
     * dos parâmetros de saida são retornados num <code>Map</code>
     * indexado pelo nome do parâmetro.<br>
     * Sendo: <pre>
     * Collection inPar  = new ArrayList();
     * Collection outPar = new ArrayList();
     * 
     * inPar.add("01");
     *
     * outPar.add("Valor1");
     * outPar.add("Valor2");
     *
     * Map result = easySql.executeProcedure("SP_MODELO", inPar, outPar);
     * Object oValor1 = result.get("Valor1");
     * Object oValor2 = result.get("Valor2");
     * </pre>
     *
     * @param name              Nome da procedure.
     * @param inputParam        Parâmetros de entrada.
     * @param outputParamNames  Nomes dos parâmetros de saida.
     *
     * @return Os valores dos parametros de saida.
     *
     * @throws Exception  Erro ao executar a procedure.
     */
    public Map executeProcedure(String name, Collection inputParam, Collection outputParamNames) throws Exception
    {    	
        ProcedureCaller procCaller = new ProcedureCaller(name);

        // Either collection may be null; with null output names the result is an empty map.
        if (inputParam != null)
        {
            Iterator ite = inputParam.iterator();

            while (ite.hasNext())
            {
                // Input values are added in the collection's iteration order.
                procCaller.addInputParameter(ite.next());
            }
        }

        if (outputParamNames != null)
        {
            Iterator ite = outputParamNames.iterator();

            while (ite.hasNext())
            {
                // Every output parameter is registered with the same type code, 1111.
                procCaller.addOutputParameter(1111, (String)ite.next());
            }
        }

        // The session is left open here; close() closes it.
        this.conn.openSession();
        procCaller.execute(this.conn.getConnection());

        Map returnValue = new HashMap();

        if (outputParamNames != null)
        {
            Iterator ite = outputParamNames.iterator();

            while (ite.hasNext())
            {
                String pName = (String)ite.next();
                // Values are read back by name, so duplicate names give one map entry.
                returnValue.put(pName, procCaller.result(pName));
            }
        }

        return returnValue;
    }

    /**
     * Replaces each {name} with ? and binds the matching setParam value in order of appearance; a
     * name used twice is bound twice. Example: "A = {x} AND B = {y}" with x=1, y=2 becomes "A = ?
     * AND B = ?" bound to 1, 2.
     */
    private void runSQL(String query, boolean isUpdate) throws Exception
    {
        int start             = 0;
        StringBuffer buf      = new StringBuffer(query);
        Collection parValues  = new ArrayList();

        // Every "{" counts as a placeholder, including one inside a string literal.
        while((start = buf.indexOf("{", start)) > -1)
        {
            int end    = buf.indexOf("}", start + 1);
            String parName = buf.substring(start + 1, end);
            Object value  = this.params.get(parName);

            // An unset name and one set to null both throw, so SQL NULL cannot be bound through
            // {name}.
            if (value == null)
            {
                throw new PersistenceException("Parâmentro nulo: " + parName);
            }

            parValues.add(value);
            buf.replace(start, end + 1, "?");
            // Resumes just past the "?" that replaced the placeholder, so replaced text is never
            // scanned again.
            start = start + 1;
        }

        this.conn.openSession();

        String sql = buf.toString();
        PreparedStatement pstm = isUpdate ? this.conn.getPreparedStatement(sql) : this.conn.getPreparedStatementForSearch(sql);

        if (!parValues.isEmpty())
        {
            // JDBC parameter indexes start at 1.
            int parIndex = 1; // jdbc
            Iterator ite = parValues.iterator();

            while(ite.hasNext())
            {
                pstm.setObject(parIndex++, ite.next());
            }
        }

        if (isUpdate)
        {
            // The update count is discarded.
            pstm.executeUpdate();
        }
        else
        {
        	if (maxRows > 0) {
        		pstm.setMaxRows(maxRows);
        	}
            this.rset = pstm.executeQuery();
        }
    }
    
    /**
     * Applies from the next query on; zero or less sends no row limit to the driver.
     */
    public void setMaxRows(int maxRows) {
    	this.maxRows = maxRows;
    }

    /**
     * Adiciona um parâmetro para o SQL. A semantica do
     * valor é definida pelo drive JDBC. Atente para
     * a sintaxe do seu banco &agrave; respeito.
     *
     * @param name  Nome do parâmetro.
     * @param value Valor do parâmetro.
     */    
    public void setParam(String name, Object value)
    {
        // A later call with the same name replaces the earlier value.
        this.params.put(name, value);
    }
}
