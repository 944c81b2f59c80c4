/*
 * Starts the host services, opens one session and runs the sample DAO checks shared with
 * JapeStartTest, closing the session in any case.
 */
package br.com.meldaria.jape.core;

import org.junit.Test;

import host.JBossHost;

public class JapeClasspathStartTest {

	@Test
	public void firstSessionStartsJapeFromJapeCfg() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle handle = JapeSession.open();
		try {
			JapeStartTest.assertSampleDAOs();
		} finally {
			JapeSession.close(handle);
		}
	}
}
