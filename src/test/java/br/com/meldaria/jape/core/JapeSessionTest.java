/*
 * Exercises JapeSession: opening, nesting, suspending and closing handles, and running blocks in
 * real, fake, failing, canceled and autonomous transactions. Further tests hold a TXLock until its
 * transaction ends and run success and failure tasks. Each test closes its session and checks
 * which rows were kept by looking them up in a fresh session. Hooks records lifecycle, connection
 * and transaction callbacks in hookEvents, and its beforeCommit vetoes a commit while vetoCommit
 * is set.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.RollbackException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

/**
 * Sessions and JTA transactions on the host's stand-in. The hooks come from a second jape-cfg.xml
 * that only this test's class loader sees.
 */
public class JapeSessionTest {

	/**
	 * Order of events in the lock and task tests; synchronized because a second thread writes to
	 * it.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Callbacks received by Hooks, in the order they arrive.
	 */
	static final List<String> hookEvents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Read by Hooks.beforeCommit; set only inside a try whose finally resets it.
	 */
	static boolean vetoCommit;

	@BeforeClass
	public static void start() {
		URL hooks = JapeSessionTest.class.getClassLoader().getResource("jape-session-hooks/");
		// Installed before the services start, so the extra jape-cfg.xml is found through the
		// context class loader.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { hooks }, JapeSessionTest.class.getClassLoader()));
		JBossHost.startServices();
	}

	@Before
	public void clearEvents() {
		events.clear();
		hookEvents.clear();
	}

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static void save(String name) throws Exception {
		JapeFactory.dao("Cliente").create().set("NOME", name).save();
	}

	/**
	 * Called after the test's session is closed; it opens a new session, so it finds only
	 * committed rows.
	 */
	static boolean kept(String name) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return JapeFactory.dao("Cliente").findOne("NOME = ?", name) != null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	public void unitOfWorkWithNestedHandleAndSuspend() throws Exception {
		String name = unique("uow");
		// With no open handle there is no current session, and getCurrentSession throws
		// PersistenceError.
		assertFalse(JapeSession.hasCurrentSession());
		try {
			JapeSession.getCurrentSession();
			fail();
		} catch (PersistenceError e) {
		}
		JapeSession.SessionHandle root = JapeSession.open();
		try {
			JapeSession session = JapeSession.getCurrentSession();
			JapeSession.putProperty("who", name);
			// A nested open joins the same session rather than creating one, so the property set
			// on the root is read inside the child's block.
			JapeSession.SessionHandle child = JapeSession.open();
			assertSame(session, JapeSession.getCurrentSession());
			// execWithTX returns true when the block's transaction commits.
			assertTrue(child.execWithTX(() -> save((String) JapeSession.getProperty("who"))));
			JapeSession.close(child);
			// suspend detaches the session from the thread until resume puts the same session
			// back.
			JapeSession.SuspendHandle suspended = JapeSession.suspend();
			assertFalse(JapeSession.hasCurrentSession());
			suspended.resume();
			assertSame(session, JapeSession.getCurrentSession());
		} finally {
			JapeSession.close(root);
		}
		assertFalse(JapeSession.hasCurrentSession());
		// The child's commit outlives the closing of the root handle.
		assertTrue(kept(name));
	}

	@Test
	public void execWithTXCommitsFakeAndFailingBlocksKeepNothing() throws Exception {
		String committed = unique("tx"), failed = unique("txfail"), fake = unique("fake");
		IllegalArgumentException boom = new IllegalArgumentException("boom");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The fake transaction reports success, yet nothing it saved is kept.
			assertTrue(hnd.execWithFakeTX(() -> save(fake)));
			try {
				// A RuntimeException from the block is rethrown as the same instance after the
				// rollback.
				hnd.execWithTX(() -> { save(failed); throw boom; });
				fail();
			} catch (IllegalArgumentException e) {
				assertSame(boom, e);
			}
			// the fake flag ends with its transaction: the next block commits
			assertTrue(hnd.execWithTX(() -> save(committed)));
		} finally {
			JapeSession.close(hnd);
		}
		assertFalse(kept(fake));
		assertFalse(kept(failed));
		assertTrue(kept(committed));
	}

	@Test
	public void rollbackOnErrorAndOnCancel() throws Exception {
		String errored = unique("err"), canceled = unique("cancel");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			try {
				hnd.execWithTX(() -> { save(errored); throw new AssertionError("bad"); });
				fail();
			} catch (Exception e) {
				// An Error is not rethrown as it is: the caught exception carries it as cause.
				assertTrue(e.getCause() instanceof AssertionError);
			}
			// Canceling returns false without throwing and leaves no transaction open.
			assertFalse(hnd.execWithTX(() -> { save(canceled); throw new JapeSession.CanceledTransactionException(); }));
			assertFalse(JapeSession.getCurrentSession().hasTransaction());
		} finally {
			JapeSession.close(hnd);
		}
		assertFalse(kept(errored));
		assertFalse(kept(canceled));
	}

	@Test
	public void autonomousTXCommitsWhenOuterRollsBack() throws Exception {
		String inner = unique("auto"), outer = unique("outer");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> {
				// The autonomous block commits on its own, so its row survives the outer rollback.
				JapeSession.execWithAutonomousTX(() -> { save(inner); return null; });
				save(outer);
				throw new IllegalStateException("outer fails");
			});
			fail();
		} catch (IllegalStateException e) {
		} finally {
			JapeSession.close(hnd);
		}
		assertTrue(kept(inner));
		assertFalse(kept(outer));
	}

	@Test
	public void txLockHeldUntilTransactionEnds() throws Exception {
		String resource = unique("lock");
		Thread second = new Thread(() -> {
			JapeSession.SessionHandle hnd = JapeSession.open();
			try {
				// Waits in lockResource while the first transaction holds the resource; any
				// failure goes into events instead, so the order check below fails.
				hnd.execWithTX(() -> { TXLock.getSingleton().lockResource(resource); events.add("second"); });
			} catch (Exception e) {
				events.add(e.toString());
			} finally {
				JapeSession.close(hnd);
			}
		});
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> {
				TXLock.getSingleton().lockResource(resource);
				second.start();
				// Gives the second thread time to reach the lock before the first transaction
				// ends.
				Thread.sleep(1200);
				events.add("first ends");
			});
		} finally {
			JapeSession.close(hnd);
		}
		// A bounded wait, so a stuck second thread cannot hang the test.
		second.join(10000);
		// The entry second can only be added after the first transaction, and with it the lock,
		// has ended.
		assertEquals(Arrays.asList("first ends", "second"), events);
	}

	@Test
	public void txTasksRunOnlyOnTheirOutcome() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> {
				// Listeners added through TXManagerUtil in a committing transaction, so only the
				// success one runs.
				TXManagerUtil.addOnSucessListener(() -> events.add("success 1"));
				TXManagerUtil.addOnFailureListener(() -> events.add("failure 1"));
			});
			try {
				hnd.execWithTX(() -> {
					// Tasks added on the handle in a failing transaction, so only the failure one
					// runs and the combined list is success 1, then failure 2.
					hnd.addOnSucessTXTask(() -> events.add("success 2"));
					hnd.addOnFailureTXTask(() -> events.add("failure 2"));
					throw new IllegalStateException();
				});
				fail();
			} catch (IllegalStateException e) {
			}
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(Arrays.asList("success 1", "failure 2"), events);
	}

	@Test
	public void hooksAreCalledAtTheirPointsAndBeforeCommitCanVeto() throws Exception {
		String vetoed = unique("veto");
		// Thread-local, so Hooks is the transaction listener for this thread only; it is removed
		// in finally.
		TransactionListener.txListenerName.set(Hooks.class.getName());
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The uid starts with what getUserID returned, followed by @.
			assertTrue(JapeSession.getCurrentSession().getUid().startsWith("hook-user@"));
			hnd.execWithTX(() -> save(unique("hooks")));
			// User id first, then session open, transaction start and the connection opened for
			// the save.
			assertEquals(Arrays.asList("getUserID", "onOpen", "onStartTx", "conn afterOpen"), hookEvents.subList(0, 4));
			// beforeCommit runs while the connection is still open.
			assertTrue(hookEvents.indexOf("beforeCommit") < hookEvents.lastIndexOf("conn beforeClose"));
			vetoCommit = true;
			try {
				// The exception from beforeCommit aborts the commit; the caller gets a JTA
				// RollbackException and the row is not kept.
				hnd.execWithTX(() -> save(vetoed));
				fail();
			} catch (RollbackException e) {
			}
		} finally {
			vetoCommit = false;
			TransactionListener.txListenerName.remove();
			JapeSession.close(hnd);
		}
		// Closing the session reports beforeClose, then afterClose, as its last two callbacks.
		assertEquals(Arrays.asList("beforeClose", "afterClose"), hookEvents.subList(hookEvents.size() - 2, hookEvents.size()));
		assertFalse(kept(vetoed));
	}

	@Test
	public void closingTheRootClosesTheChildren() throws Exception {
		JapeSession.SessionHandle root = JapeSession.open();
		JapeSession first = JapeSession.getCurrentSession();
		// Two child handles that are not closed directly.
		JapeSession.open();
		JapeSession.open();
		JdbcWrapper jdbc = EntityFacade.getInstance("xml.entity.metadata").getJdbcWrapper();
		// Opening the JDBC session gives the session a connection to close later.
		jdbc.openSession();
		Connection conn = jdbc.getConnection();
		JapeSession.close(root);
		assertFalse(JapeSession.hasCurrentSession());
		try {
			// After the root is closed no handle remains, so asking for the top one throws.
			first.getTopMostHandle();
			fail("a child handle is left on the stack");
		} catch (IllegalStateException e) {
		}
		// Closing the root also closed the connection the session held.
		assertTrue(conn.isClosed());
		// The connection closes between the session's beforeClose and afterClose.
		assertEquals(Arrays.asList("beforeClose", "conn beforeClose", "afterClose"), hookEvents.subList(hookEvents.size() - 3, hookEvents.size()));
		JapeSession.SessionHandle again = JapeSession.open();
		// A later open starts a new session rather than reusing the closed one.
		assertNotSame(first, JapeSession.getCurrentSession());
		JapeSession.close(again);
	}

	/**
	 * Lifecycle, connection and transaction callbacks in one class, each appending its name to
	 * hookEvents. The two beforeClose overloads are told apart by their parameters, one for the
	 * session and one for the connection.
	 */
	public static class Hooks implements JapeSessionLifeCycle, ConnectionLifeCycleListener, TransactionListener {
		public String getUserID() {
			hookEvents.add("getUserID");
			return "hook-user";
		}

		public void onOpen(JapeSession session) {
			hookEvents.add("onOpen");
		}

		public void beforeClose(JapeSession session) {
			hookEvents.add("beforeClose");
		}

		public void afterClose(JapeSession session) {
			hookEvents.add("afterClose");
		}

		public void afterOpen(Connection conn, ConnectionInfoProvider connInfo) {
			hookEvents.add("conn afterOpen");
		}

		public void beforeClose(Connection conn, ConnectionInfoProvider connInfo) {
			hookEvents.add("conn beforeClose");
		}

		public void onStartTx() {
			hookEvents.add("onStartTx");
		}

		public void beforeCommit() {
			hookEvents.add("beforeCommit");
			if (vetoCommit)
				throw new IllegalStateException("veto");
		}
	}
}
