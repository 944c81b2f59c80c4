/*
 * Checks that JDBCSpy, once a monitor is registered under an id, writes the SQL run on a Jape
 * session's connection to two files in the temp directory. One file holds each command with its
 * time, SQL and bound parameters, or an ERRO line when it fails. The other holds entries that
 * include the calling stack. The test runs a parameterised query, a failing update and a
 * one-statement batch, then reads both files and removes them.
 */
package br.com.meldaria.jape.dao;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.DataSourceWrapper;
import host.JBossHost;

public class JDBCSpyTest {

	@Test
	public void writesTheMonitoredSessionsSqlToItsFiles() throws Exception {
		JBossHost.startServices();
		// The nanoTime suffix gives this run's log files names of their own.
		String id = "spy" + System.nanoTime();
		JapeSession.SessionHandle h = JapeSession.open();
		// The monitor is removed in the finally block whether or not the statements below succeed.
		JDBCSpy.registryMonitor(new JDBCSpy.MonitorInfo(id));
		try (Connection c = JapeSession.openJDBCConnection(JBossHost.DATA_SOURCE, new DataSourceWrapper(JBossHost.DATA_SOURCE))) {
			PreparedStatement ps = c.prepareStatement("SELECT NOME FROM CLIENTE WHERE CODCLI = ?");
			ps.setInt(1, 7);
			ps.executeQuery().next();
			// The update is expected to throw; its text must still reach the log as an ERRO entry,
			// which the SQL log pattern below checks.
			try {
				c.createStatement().executeUpdate("UPDATE NO_SUCH_TABLE SET X = 1");
			} catch (Exception expected) {
			}
			Statement batch = c.createStatement();
			batch.addBatch("UPDATE CLIENTE SET EMAIL = NULL WHERE CODCLI = -1");
			// No row has CODCLI -1, so the single batched update counts 0 rows.
			assertArrayEquals(new int[] { 0 }, batch.executeBatch());
		} finally {
			JapeSession.close(h);
			JDBCSpy.unregistryMonitor();
		}
		File sql = new File(System.getProperty("java.io.tmpdir"), id + "_sql.log");
		File stack = new File(System.getProperty("java.io.tmpdir"), id + "_stack.log");
		// Entries are numbered ##ID_n## in run order and lines end with CRLF; the first shows its
		// time in ms, its SQL and the value 7 bound to parameter 1.
		assertTrue(new String(Files.readAllBytes(sql.toPath())).matches("(?s).*##ID_1## tempo: \\d+ \\(ms\\)\r\n"
				+ "SELECT NOME FROM CLIENTE WHERE CODCLI = \\?\r\nParams:\r\n  1 = 7\r\n.*##ID_2##.*\r\nERRO: UPDATE NO_SUCH_TABLE SET X = 1\r\n.*"));
		assertTrue(new String(Files.readAllBytes(stack.toPath())).matches("(?s).*##ID_1##\r\n.*ERRO: .*NO_SUCH_TABLE.*JDBCSpyTest.*"));
		JDBCSpy.removeLogFiles(id);
		assertFalse(sql.exists() || stack.exists());
	}
}
