package br.com.meldaria.jape.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Executa uma stored procedure com parâmetros posicionais de entrada e de saída. Os parâmetros
 * de banco (EXECPARAMS) são os de ExecParamsCaller e são gravados antes da primeira execução.
 */
public class ProcedureCaller extends ExecParamsCaller
{
  private String procedureName;
  private List params = new ArrayList();
  private CallableStatement statement;
  /**
   * Holds what insertDBParameters returned, so while that is false the write is tried again on the
   * next execute.
   */
  private boolean dbParamsWritten;

  public ProcedureCaller(String procedureName)
  {
    this.procedureName = procedureName;
  }

  public void addInputParameter(Object value)
  {
    // sqlType 0 and a null name mark an input parameter.
    this.params.add(new Param(value, 0, null));
  }

  public void addOutputParameter(int sqlType, String name)
  {
    // The non-null name is what marks an output parameter; a null name would be bound as a null
    // input.
    this.params.add(new Param(null, sqlType, name));
  }

  /**
   * Troca o valor do parâmetro da posição index (0 é o primeiro parâmetro adicionado). Nenhum
   * chamador passa flag true, e o seu sentido não é conhecido.
   */
  public void changeParamValue(int index, Object value, boolean flag)
  {
    ((Param)this.params.get(index)).value = value;
  }

  public CallableStatement execute(Connection conn) throws Exception
  {
    if (!this.dbParamsWritten)
    {
      // Matched without regard to case, so a product name like "Oracle Database" counts.
      boolean isOracle = conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1;
      this.dbParamsWritten = insertDBParameters(conn, isOracle);
    }

    // Three parameters give {call name(?, ?, ?)}; none gives {call name()}.
    StringBuffer sql = new StringBuffer("{call ").append(this.procedureName).append("(");
    for (int i = 0; i < this.params.size(); i++)
      sql.append(i == 0 ? "?" : ", ?");
    sql.append(")}");

    // A new statement is prepared on every call, and result reads only from the latest one.
    this.statement = conn.prepareCall(sql.toString());
    for (int i = 0; i < this.params.size(); i++)
    {
      Param param = (Param)this.params.get(i);
      // Null inputs are bound as VARCHAR nulls whatever the real column type is.
      if (param.name != null)
        this.statement.registerOutParameter(i + 1, param.sqlType);
      else if (param.value == null)
        this.statement.setNull(i + 1, Types.VARCHAR);
      else
        this.statement.setObject(i + 1, param.value);
    }
    this.statement.execute();
    return this.statement;
  }

  /**
   * Valid only after execute; before that, statement is null.
   */
  public Object result(String outName) throws Exception
  {
    for (int i = 0; i < this.params.size(); i++)
    {
      // Names are compared case-sensitively and the first match wins; a null outName throws
      // NullPointerException.
      if (outName.equals(((Param)this.params.get(i)).name))
        return this.statement.getObject(i + 1);
    }
    throw new IllegalArgumentException("Parâmetro de saída desconhecido: " + outName);
  }

  public ResultSet resultAsResultSet(String outName) throws Exception
  {
    return (ResultSet)result(outName);
  }

  private static class Param
  {
    Object value;
    int sqlType;
    String name;

    Param(Object value, int sqlType, String name)
    {
      this.value = value;
      this.sqlType = sqlType;
      this.name = name;
    }
  }
}
