/*
 * Checks that JDBCResourcesMonitor cancels a statement running past its timeout, using the 500 ms
 * limit, zero tolerance and 200 ms scan set in the static block, which must run before the monitor
 * class loads. A SLEEP(20) query would last 20 s; the test passes if it ends, cancelled, after at
 * least 500 ms and within 5 s.
 */
package br.com.meldaria.jape.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.DataSourceWrapper;
import host.JBossHost;

public class JDBCResourcesMonitorTest {

	static {
		// Read when JDBCResourcesMonitor loads: every tracked command times out after 500 ms,
		// with no tolerance, and the scanner looks every 200 ms.
		System.setProperty("jape.jdbc.monitor.test.timeout", "500");
		System.setProperty("jape.jdbc.monitor.timeout.tolerance", "0");
		System.setProperty("jape.jdbc.monitor.scanning.interval", "200");
	}

	@Test
	public void cancelsAStatementRunningPastItsTimeout() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		try (Connection c = JapeSession.openJDBCConnection(JBossHost.DATA_SOURCE, new DataSourceWrapper(JBossHost.DATA_SOURCE))) {
			long start = System.currentTimeMillis();
			try {
				c.createStatement().executeQuery("SELECT SLEEP(20)");
			} catch (SQLException cancelled) {
			}
			long elapsed = System.currentTimeMillis() - start;
			// The lower bound means it did not end before the timeout; the upper bound leaves room
			// for a few 200 ms scans and the cancel itself.
			assertTrue(elapsed + " ms", elapsed >= 500 && elapsed < 5000);
		} finally {
			JapeSession.close(h);
		}
	}
}
