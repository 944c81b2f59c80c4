/*
 * Checks that ProcedureCaller and ExecParamsCaller write their DB input parameters into EXECPARAMS
 * under the execution id before they run, by reading the rows back as text. open starts a session
 * shared by both tests and defines EXECPARAMS_READ, which returns those rows through an OUT
 * parameter. The second test also expects SQLException from ExecParamsCaller's cleanup delete and
 * from DateTimeUtil's SYSDATE query on this database.
 */
package br.com.meldaria.jape.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import host.JBossHost;

/**
 * EXECPARAMS rows as database code reads them: one "SEQUENCIA,NOME,TIPO,NUMINT,NUMDEC,TEXTO,DTA"
 * entry per row, "-" for null.
 */
public class ExecParamsCallerTest {

	/**
	 * Joins all of a session's rows into one string, sorted by SEQUENCIA then NOME and separated
	 * by " | "; the procedure and rows both use it, so their results compare equal.
	 */
	static final String ROWS = "GROUP_CONCAT(CONCAT_WS(',', SEQUENCIA, NOME, TIPO, IFNULL(NUMINT, '-'), IFNULL(NUMDEC, '-'),"
			+ " IFNULL(TEXTO, '-'), IFNULL(DTA, '-')) ORDER BY SEQUENCIA, NOME SEPARATOR ' | ')";
	static JdbcWrapper jdbc;

	@BeforeClass
	public static void open() throws Exception {
		JBossHost.startServices();
		JapeSession.open();
		jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource("JapeDS");
		new NativeSql(jdbc).executeUpdate("CREATE OR REPLACE PROCEDURE EXECPARAMS_READ(IN P_ID VARCHAR(50), OUT P_ROWS VARCHAR(4000))"
				+ " BEGIN SELECT " + ROWS + " INTO P_ROWS FROM EXECPARAMS WHERE IDSESSAO = P_ID; END");
	}

	/**
	 * Reads the rows for an id and, when delete is set, removes them so that later runs start
	 * empty.
	 */
	private static String rows(String id, boolean delete) throws Exception {
		NativeSql ns = new NativeSql(jdbc);
		ns.addParameter(id);
		ResultSet rs = ns.executeQuery("SELECT " + ROWS + " FROM EXECPARAMS WHERE IDSESSAO = ?");
		rs.next();
		String rows = rs.getString(1);
		if (delete)
			ns.executeUpdate("DELETE FROM EXECPARAMS WHERE IDSESSAO = ?");
		NativeSql.releaseResources(ns);
		return rows;
	}

	@Test
	public void procedureCallerWritesTheDBParametersBeforeTheCall() throws Exception {
		ProcedureCaller caller = new ProcedureCaller("EXECPARAMS_READ");
		// Even with a batch size of 2, all five rows are present when the procedure reads them.
		caller.setBatchUpdateSize(2);
		// With no sequence the row gets SEQUENCIA 0; "ana" fills only TEXTO, while the numeric
		// "123" below also fills NUMINT and NUMDEC.
		caller.addDBInputParameter("S", "NOME", "ana");
		caller.addDBInputParameter("S", 1, "QTD", "123");
		caller.addDBInputParameter("I", 1, "N", 7);
		caller.addDBInputParameter("F", 2, "V", new BigDecimal("12.5"));
		caller.addDBInputParameter("D", 2, "DT", Timestamp.valueOf("2024-05-06 07:08:09"));
		// The procedure's IN parameter is the execution id, so it reads back exactly these rows.
		caller.addInputParameter(caller.getExecutionID());
		caller.addOutputParameter(Types.VARCHAR, "ROWS");
		jdbc.openSession();
		caller.execute(jdbc.getConnection());
		assertEquals("0,NOME,S,-,-,ana,- | 1,N,I,7,-,-,- | 1,QTD,S,123,123.0000000000,123,- | 2,DT,D,-,-,-,2024-05-06 07:08:09"
				+ " | 2,V,F,-,12.5000000000,-,-", caller.result("ROWS"));
		rows(caller.getExecutionID(), true);
	}

	@Test
	public void callbackSeesTheRowsAndOracleOnlySqlIsRefused() throws Exception {
		final ExecParamsCaller caller = new ExecParamsCaller();
		// "40000" is numeric and fills all three value columns; "12a" is not, so it fills only
		// TEXTO.
		caller.addDBInputParameter("S", "BIG", "40000");
		caller.addDBInputParameter("S", "TXT", "12a");
		final String[] seen = new String[1];
		try {
			// The callback runs while the rows exist, before the refused delete, so seen holds
			// them.
			caller.execute(jdbc, new Runnable() {
				public void run() {
					try {
						seen[0] = rows(caller.getExecutionID(), false);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
			fail("DELETE EXECPARAMS WHERE is Oracle SQL");
		} catch (SQLException expected) {
		}
		assertEquals("0,BIG,S,40000,40000.0000000000,40000,- | 0,TXT,S,-,-,12a,-", seen[0]);
		// The refused delete left the rows in place, and this call removes them.
		assertEquals(seen[0], rows(caller.getExecutionID(), true));
		try {
			DateTimeUtil.getCurrentDateTimeFromDB(jdbc);
			fail("SELECT SYSDATE FROM DUAL is Oracle SQL");
		} catch (SQLException expected) {
		}
	}
}
