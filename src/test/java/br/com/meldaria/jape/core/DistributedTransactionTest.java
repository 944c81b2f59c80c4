/*
 * Checks that work done on another thread bound to a DistributedTransaction is committed or rolled
 * back by the handler from the thread that began it. beginAndRunBound begins the transaction, runs
 * a Work on a new thread that first binds to the transaction id, and waits for that thread to end.
 * rows reads counts over a separate connection from the data source, showing only what is visible
 * outside the transaction. The tests cover commit, rollback, a non-distributed transaction inside
 * a bound thread, and a Synchronization registered from a bound thread.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.Test;

import br.com.meldaria.jape.core.DistributedTransaction.TransactionHandler;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class DistributedTransactionTest {

	interface Work {
		void run(TransactionHandler hnd) throws Exception;
	}

	/** "rows/emails" of the Clientes named nome, read outside the transaction. */
	static String rows(String nome) throws Exception {
		try (Connection c = ((DataSource) new InitialContext().lookup(JBossHost.DATA_SOURCE)).getConnection()) {
			PreparedStatement ps = c.prepareStatement("SELECT COUNT(*), COUNT(EMAIL) FROM CLIENTE WHERE NOME = ?");
			ps.setString(1, nome);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// COUNT(EMAIL) skips null emails, so "1/0" means the row exists but its EMAIL was
			// never set.
			return rs.getInt(1) + "/" + rs.getInt(2);
		}
	}

	/** Begins a transaction, then runs w on a second thread bound to it. */
	static TransactionHandler beginAndRunBound(Work w) throws Exception {
		JBossHost.startServices();
		TransactionHandler hnd = DistributedTransaction.begin(JBossHost.DATA_SOURCE);
		FutureTask<Object> bound = new FutureTask<>(() -> {
			// Binding comes first so that every Jape call made by w joins hnd's transaction.
			DistributedTransaction.bindTo(hnd.getId());
			w.run(hnd);
			return null;
		});
		new Thread(bound).start();
		// get waits for the thread and rethrows its failure wrapped in an ExecutionException, so a
		// failed assertion inside w fails the test.
		bound.get();
		return hnd;
	}

	/** Creates Cliente nome in a JapeSession TX, then sets its EMAIL through execOnTransaction. */
	static void createAndSetEmail(String nome, TransactionHandler hnd) throws Exception {
		BigDecimal[] key = new BigDecimal[1];
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			h.execWithTX(() -> {
				// On a bound thread the looked-up transaction is the distributed one, while the
				// native manager's is not.
				assertTrue(TXManagerUtil.lookup().getTransaction() instanceof DistributedTransaction.Distributed);
				assertFalse(TXManagerUtil.getNativeTransactionManager().getTransaction() instanceof DistributedTransaction.Distributed);
				key[0] = JapeFactory.dao("Cliente").create().set("NOME", nome).save().asBigDecimal("CODCLI");
			});
		} finally {
			JapeSession.close(h);
		}
		// This update runs in the distributed transaction on the handler's connection; setting
		// EMAIL = NOME moves COUNT(EMAIL) from 0 to 1.
		hnd.execOnTransaction(() -> {
			try (PreparedStatement ps = hnd.getConnectionByDs(JBossHost.DATA_SOURCE).prepareStatement("UPDATE CLIENTE SET EMAIL = NOME WHERE CODCLI = ?")) {
				ps.setBigDecimal(1, key[0]);
				ps.executeUpdate();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void theHandlerCommitsOrRollsBackWhatABoundThreadDid() throws Exception {
		String nome = "dt" + System.nanoTime();
		TransactionHandler hnd = beginAndRunBound(h -> createAndSetEmail(nome, h));
		// Before commit, nothing the bound thread did is visible from outside: "0/0".
		assertEquals("0/0", rows(nome));
		hnd.commit();
		assertEquals("1/1", rows(nome));
		// Rollback must drop both the insert and the update made under the "r" name.
		beginAndRunBound(h -> createAndSetEmail(nome + "r", h)).rollBack();
		assertEquals("0/0", rows(nome + "r"));
	}

	@Test
	public void aNonDistributedTransactionOnABoundThreadCommitsOnItsOwn() throws Exception {
		String nome = "dn" + System.nanoTime();
		// The save commits on its own, so the outer rollback leaves "1/0": the row stays and no
		// email is set.
		beginAndRunBound(h -> DistributedTransaction.doWithNonDistributedTransaction(() -> {
			JapeSession.SessionHandle s = JapeSession.open();
			try {
				s.execWithTX(() -> JapeFactory.dao("Cliente").create().set("NOME", nome).save());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				JapeSession.close(s);
			}
		})).rollBack();
		assertEquals("1/0", rows(nome));
	}

	@Test
	public void aSynchronizationOfABoundThreadRunsOnceAtItsCommit() throws Exception {
		StringBuilder calls = new StringBuilder();
		beginAndRunBound(h -> {
			JapeSession.SessionHandle s = JapeSession.open();
			try {
				s.execWithTX(() -> TXManagerUtil.lookup().getTransaction().registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
						calls.append("before ");
					}

					public void afterCompletion(int status) {
						calls.append(status);
					}
				}));
			} finally {
				JapeSession.close(s);
			}
		}).commit();
		// Both callbacks run once, with afterCompletion receiving the committed status.
		assertEquals("before " + Status.STATUS_COMMITTED, calls.toString());
	}
}
