/*
 * Exercises SessionManager on sessions opened on the JBoss test host: listing open sessions,
 * interrupting them by global or application id, and refusing them once past their timeout.
 * assertRefused detects a refused session by expecting getCurrentSession to throw PersistenceError
 * with the reason in its message. The static block must run before SessionManager loads, because
 * the timeout property is read then.
 */
package br.com.meldaria.jape.ejbcontainer;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.jape.util.DataSourceWrapper;
import com.meldaria.util.ThreadLocalProperty;
import host.JBossHost;

public class SessionManagerTest {

	static {
		// Read when SessionManager loads: sessions time out after 3 s, found by the 2 s observer.
		System.setProperty("jape.session.timeout", "3000");
	}

	@BeforeClass
	public static void start() {
		JBossHost.startServices();
	}

	/**
	 * Passes only if the current thread's session is refused with the message "JapeSession " + why
	 * + "."; for example, why "timeout" expects "JapeSession timeout.".
	 */
	static void assertRefused(String why) {
		try {
			JapeSession.getCurrentSession();
			fail();
		} catch (PersistenceError e) {
			assertEquals("JapeSession " + why + ".", e.getMessage());
		}
	}

	@Test
	public void dumpSessionsListsAnOpenSession() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			StringWriter w = new StringWriter();
			SessionManager.dumpSessions(w, null, null);
			assertTrue(w.toString().contains("SESSION_ID: " + JapeSession.getCurrentSession().getUid()));
		} finally {
			JapeSession.close(h);
		}
	}

	@Test
	public void closeResourcesBySessionGlobalIDCancelsItsRunningStatement() throws Exception {
		String id = "g" + System.nanoTime();
		// The helper thread spins until the monitor reports a running command, which means the
		// SLEEP below has started, so the close arrives while the statement is in flight.
		new Thread(() -> {
			while (JDBCResourcesMonitor.dumpRunningCommands() == null)
				Thread.onSpinWait();
			SessionManager.closeResourcesBySessionGlobalID(id);
		}).start();
		JapeSession.SessionHandle h = JapeSession.openWithGlobalID(id);
		try (Connection c = JapeSession.openJDBCConnection(JBossHost.DATA_SOURCE, new DataSourceWrapper(JBossHost.DATA_SOURCE))) {
			long start = System.currentTimeMillis();
			try {
				c.createStatement().executeQuery("SELECT SLEEP(20)");
			} catch (SQLException cancelled) {
			}
			// SLEEP(20) would take 20 s, so ending within 10 s shows it was cancelled.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertRefused("interrupted");
		} finally {
			JapeSession.close(h);
		}
	}

	@Test
	public void closeResourcesInterruptsOnlyTheSessionsOfThatApplicationID() throws Exception {
		String id = "app" + System.nanoTime();
		// The GLOBALID thread-local gives the session opened next this id, so closing resources
		// for a different id leaves it usable.
		ThreadLocalProperty.setProperty("jape", "GLOBALID", id);
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			SessionManager.closeResources("other" + id);
			JapeSession.getCurrentSession();
			SessionManager.closeResources(id);
			assertRefused("interrupted");
		} finally {
			JapeSession.close(h);
			ThreadLocalProperty.setProperty("jape", "GLOBALID", null);
		}
	}

	@Test
	public void aSessionPastItsTimeoutIsRefusedAndOneWithALongerTimeoutIsNot() throws Exception {
		// The other thread's session is opened while the setting is 1 and is never closed; the
		// session opened here gets the setting 0, and after the wait only this one is refused.
		SessionManager.Timeout.getInstance().setSessionTimeout(1);
		JapeSession[] longer = new JapeSession[1];
		Thread t = new Thread(() -> {
			JapeSession.open();
			longer[0] = JapeSession.getCurrentSession();
		});
		t.start();
		t.join();
		SessionManager.Timeout.getInstance().setSessionTimeout(0);
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			// 6 s covers the 3 s timeout plus the 2 s observer period.
			Thread.sleep(6000);
			assertRefused("timeout");
			assertTrue(SessionManager.isAlive(longer[0]));
		} finally {
			JapeSession.close(h);
		}
	}
}
