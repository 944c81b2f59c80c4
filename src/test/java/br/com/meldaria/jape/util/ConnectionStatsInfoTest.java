/*
 * Checks that ConnectionStatsInfo records the peak number of connections open at the same time,
 * and that resetStats starts the count over. Two connections open together give a peak of 2, and a
 * later single open does not lower it; after a reset, one open gives 1.
 */
package br.com.meldaria.jape.util;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import host.JBossHost;

public class ConnectionStatsInfoTest {

	static Connection open() throws Exception {
		return JapeSession.openJDBCConnection(JBossHost.DATA_SOURCE, new DataSourceWrapper(JBossHost.DATA_SOURCE));
	}

	@Test
	public void reportsThePeakOfConnectionsOpenedTogether() throws Exception {
		JBossHost.startServices();
		Jape.getSingleton();
		ConnectionStatsInfo stats = ConnectionStatsInfo.getInstance();
		stats.resetStats();
		try (Connection a = open(); Connection b = open()) {
		}
		open().close();
		assertEquals(2, stats.getState().maxConcurrentOpenedCon);
		stats.resetStats();
		open().close();
		assertEquals(1, stats.getState().maxConcurrentOpenedCon);
	}
}
