/*
 * Runs EasySQL on the JapeDS data source. It creates NSQL_ROWS if needed and inserts a row using
 * {NAME} parameters. It reads that row back through getters by column name and by 1-based index.
 * After reset it runs a native count, then creates and calls a procedure with one input and one
 * named output.
 */
package br.com.meldaria.jape.sql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import host.JBossHost;

public class EasySQLTest {

	@Test
	public void paramsSelectUpdateAndProcedureRunOnMariaDB() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle hnd = JapeSession.open();
		EasySQL sql = new EasySQL(EntityFacade.getJdbcWrapperFromOtherDataSource("JapeDS"));
		try {
			String tag = "es" + System.nanoTime();
			Timestamp dt = Timestamp.valueOf("2024-05-06 07:08:09");
			sql.update(NativeSqlTest.TABLE);
			sql.setParam("TAG", tag);
			sql.setParam("DT", dt);
			sql.update("INSERT INTO NSQL_ROWS (TAG, SEQ, NOME, DT) VALUES ({TAG}, 7, 'ana', {DT})");
			sql.select("SEQ, NOME, DT", "NSQL_ROWS", "TAG = {TAG}");
			assertTrue(sql.next());
			assertEquals(7, sql.getInt("SEQ"));
			// Index 1 is SEQ, the first selected column, which reads back as 7 both as int and as
			// BigDecimal.
			assertEquals(new BigDecimal(7), sql.getBigDecimal(1));
			assertEquals("ana", sql.getString("NOME"));
			assertEquals(dt, sql.getTimestamp(3));
			// getDate keeps only the day part of the DATETIME value.
			assertEquals("2024-05-06", sql.getDate("DT").toString());
			assertFalse(sql.next());

			sql.reset();
			sql.setParam("TAG", tag);
			sql.nativeSelect("SELECT COUNT(*) AS QTD FROM NSQL_ROWS WHERE TAG = {TAG}");
			assertTrue(sql.next());
			// The count is 1 because the tag is unique to this run.
			assertEquals(1.0, sql.getDouble("QTD"), 0);

			sql.update("CREATE OR REPLACE PROCEDURE NSQL_COUNT(IN P_TAG VARCHAR(40), OUT P_QTD DECIMAL(10,0))"
					+ " BEGIN SELECT COUNT(*) INTO P_QTD FROM NSQL_ROWS WHERE TAG = P_TAG; END");
			// Inputs bind by their position in the list; the output comes back in the map keyed by
			// its name, P_QTD.
			Map out = sql.executeProcedure("NSQL_COUNT", Arrays.asList(tag), Arrays.asList("P_QTD"));
			assertEquals(1, ((Number) out.get("P_QTD")).intValue());
		} finally {
			sql.close();
			JapeSession.close(hnd);
		}
	}
}
