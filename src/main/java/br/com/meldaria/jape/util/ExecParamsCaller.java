/*
 * Collects typed, named parameters in memory and writes them as rows of the EXECPARAMS table under
 * one execution id, then runs a caller-supplied action and deletes those rows again. The parameter
 * list, the execution id and the batch size are shared state, set through the add and setter
 * methods before execute is called. Each parameter's type code picks which value column of its row
 * gets filled.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ExecParamsCaller
{
  /**
   * Keys every inserted row and the cleanup delete, so rows from different executions stay apart.
   */
  private String execucutionId;
  private Collection dbParams;
  private int batchUpdateSize;
  public static final String DB_PARAM_TEXT = "S";
  public static final String DB_PARAM_NUMINT = "I";
  public static final String DB_PARAM_NUMDEC = "F";
  public static final String DB_PARAM_DATE = "D";

  public ExecParamsCaller()
  {
    // Without an explicit id, a fresh one comes from UIDGenerator.
    this(UIDGenerator.getNextID());
  }

  public ExecParamsCaller(String execucutionId)
  {
    this.execucutionId = execucutionId;
    this.dbParams = new ArrayList();
  }

  public void addDBInputParameter(String type, String name, Object value) throws Exception
  {
    // Parameters added without a row all get row 0.
    addDBInputParameter(type, 0, name, value);
  }

  public void addDBInputParameter(String type, int row, String name, Object value) throws Exception
  {
    this.dbParams.add(new DBParam(type, row, name, value));
  }

  public boolean hasDBParams()
  {
    return this.dbParams.size() > 0;
  }

  public String getExecutionID()
  {
    return this.execucutionId;
  }

  public void setBatchUpdateSize(int batchUpdateSize)
  {
    this.batchUpdateSize = batchUpdateSize;
  }

  /**
   * Rows are inserted first, then afterExecute runs, and the finally block removes the inserted
   * rows even when afterExecute throws.
   */
  public void execute(JdbcWrapper jdbc, Runnable afterExecute) throws Exception
  {
    boolean cleanExecParams = false;
    try
    {
      // Dialect code 0 is treated as Oracle, which widens the range of numeric text copied into
      // the numeric columns.
      boolean isOracle = jdbc.getDialect() == 0;
      cleanExecParams = insertDBParameters(jdbc.getConnection(), isOracle);

      if (afterExecute != null)
        afterExecute.run();
    }
    finally
    {
      // Stays false when there were no parameters or when insertion threw, so no delete is issued
      // in those cases.
      if (cleanExecParams)
      {
        PreparedStatement pstm = jdbc.getPreparedStatement("DELETE EXECPARAMS WHERE IDSESSAO = ?");
        pstm.setString(1, this.execucutionId);
        pstm.executeUpdate();
        pstm.close();
      }
    }
  }

  protected boolean insertDBParameters(Connection conn, boolean isOracle) throws Exception
  {
    // With no parameters nothing is prepared and false is returned, which skips the delete in
    // execute.
    if ((this.dbParams == null) || (this.dbParams.isEmpty())) {
      return false;
    }
    PreparedStatement pstm = conn.prepareStatement("INSERT INTO EXECPARAMS(IDSESSAO, SEQUENCIA, NOME, TIPO, NUMINT, NUMDEC, TEXTO, DTA) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
    try
    {
      int batchCount = 0;
      Pattern regexNbr = Pattern.compile("[^0-9]", 42);
      Iterator ite = this.dbParams.iterator();
      while (ite.hasNext())
      {
        DBParam dbParam = (DBParam)ite.next();
        pstm.setString(1, this.execucutionId);
        pstm.setBigDecimal(2, new BigDecimal(dbParam.row));
        pstm.setString(3, dbParam.name);
        pstm.setString(4, dbParam.type);
        // All four value columns start as SQL NULL, so only the column matching the type code
        // receives a value.
        pstm.setNull(5, 2);
        pstm.setNull(6, 2);
        pstm.setNull(7, 12);
        pstm.setNull(8, 93);
        if ("I".equals(dbParam.type))
        {
          pstm.setLong(5, ((Number)dbParam.value).longValue());
        }
        else if ("F".equals(dbParam.type))
        {
          Object value = dbParam.value;
          // A BigDecimal is kept as given; any other Number goes through double, so for example a
          // Long above 2^53 can lose precision.
          pstm.setBigDecimal(6, 
            (value instanceof BigDecimal) ? (BigDecimal)value : 
            BigDecimal.valueOf(((Number)value).doubleValue()));
        }
        else if ("S".equals(dbParam.type))
        {
          pstm.setString(7, (String)dbParam.value);
          // purely numeric text is also stored in the numeric columns when it fits the dialect's range
          if ((dbParam.value != null) && (!regexNbr.matcher(dbParam.value.toString()).find()))
          {
            try
            {
              // Digits-only text can still overflow a long or be empty, and both cases throw and
              // are ignored. For example "40000" fills the numeric columns on Oracle but not
              // otherwise, because 40000 exceeds 32767.
              long longValue = Long.parseLong((String)dbParam.value);
              if (isOracle)
              {
                if (longValue <= 2147483647L)
                {
                  BigDecimal numericValue = StringUtils.convertToBigDecimal((String)dbParam.value);
                  pstm.setBigDecimal(5, numericValue);
                  pstm.setBigDecimal(6, numericValue);
                }
              }
              else
              {
                if (longValue <= 32767L)
                {
                  BigDecimal numericValue = StringUtils.convertToBigDecimal((String)dbParam.value);
                  pstm.setBigDecimal(5, numericValue);
                  pstm.setBigDecimal(6, numericValue);
                }
              }
            } catch (NumberFormatException ignored) {
            }
          }
        }
        else if ("D".equals(dbParam.type))
        {
          // Any non-Timestamp value must be a java.sql.Date, or the cast fails.
          if ((dbParam.value instanceof Timestamp))
            pstm.setTimestamp(8, (Timestamp)dbParam.value);
          else {
            pstm.setDate(8, (Date)dbParam.value);
          }
        }
        // With a batch size of 0 or less, each row runs immediately. Otherwise rows are sent in
        // groups of that size.
        if (this.batchUpdateSize > 0)
        {
          batchCount++;
          pstm.addBatch();
          if (batchCount >= this.batchUpdateSize)
          {
            pstm.executeBatch();
            pstm.clearBatch();
            batchCount = 0;
          }
        }
        else
        {
          pstm.executeUpdate();
        }
      }

      // Sends the last partial batch. For example, 7 rows with size 3 leave 1 row here.
      if ((this.batchUpdateSize > 0) && (batchCount > 0))
      {
        pstm.executeBatch();
        pstm.clearBatch();
      }

      return true;
    } finally {
      pstm.close();
    }
  }

  /**
   * Plain holder for one parameter's type code, row, name and value.
   */
  private class DBParam
  {
    String type;
    int row;
    String name;
    Object value;

    public DBParam(String type, int row, String name, Object value)
    {
      this.type = type;
      this.row = row;
      this.name = name;
      this.value = value;
    }
  }
}
