/*
 * Runs one JTA transaction across several threads. begin starts a transaction, opens a connection
 * for the named data source, suspends the transaction and stores it in a handler under a generated
 * id in a shared map. Worker threads call bindTo with that id. A TransactionManager wrapped by
 * DistributedTransactionManagerProxy then turns their begin into a resume of the shared
 * transaction and hands out a proxied Transaction whose commit does not end it.
 * getGlobalConnection gives bound threads one cached connection per data source name. The real
 * transaction ends only through the handler's commit or rollBack, after workers call unbind.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.ReusedConnectionProxy;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.util.UIDGenerator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class DistributedTransaction {

	/**
	 * Marker implemented by the proxied shared transactions, so code holding one can tell it apart
	 * from an ordinary transaction and reach the real one through getNativeTransaction.
	 */
	public interface Distributed {

		Transaction getNativeTransaction();

	}

	/**
	 * Holds the suspended real transaction, its id and the connections opened for it, keyed by
	 * data source name; instances are created only by begin.
	 */
	public static class TransactionHandler {

		private String id;

		private Transaction tx;

		/**
		 * Plain HashMap: begin fills it before the handler is published, and getGlobalConnection
		 * locks on the handler while it reads and adds entries.
		 */
		private Map<String, Connection> connectionPerDataSource = new HashMap<String, Connection>();

		public String getId() {
			return id;
		}

		/**
		 * Close failures are swallowed so that one bad connection does not keep the others open or
		 * stop the commit or rollback that follows.
		 */
		private void closeConnections() {
			for (Connection c : connectionPerDataSource.values()) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Removing the id first stops any further bindTo or getGlobalConnection for this
		 * transaction, and the connections are closed before the real transaction is committed.
		 */
		public void commit() throws Exception {
			transactionsHandler.remove(id);
			closeConnections();
			tx.commit();

		}

		public void rollBack() throws Exception {
			transactionsHandler.remove(id);
			closeConnections();
			tx.rollback();

		}

		/**
		 * Per JTA, resume fails if the calling thread already has a transaction; the finally block
		 * suspends again even when r throws, so the thread is left without it.
		 */
		public void execOnTransaction(Runnable r) throws Exception {
			TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
			try {

				tm.resume(tx);
				r.run();

			} finally {
				tm.suspend();
			}
		}
		
		/**
		 * Only connections opened by begin or getGlobalConnection are found here; any other name
		 * throws.
		 */
		public Connection getConnectionByDs(String dsName) throws Exception {
			Connection conn = connectionPerDataSource.get(dsName);
			if (conn == null)
				throw new Exception("[TransactionHandler] Não foi encontrada uma connection para o DS: " + dsName);
			return conn;
		}

	}

	/**
	 * Synchronized map shared by every thread; entries are added by begin() and removed by the
	 * handler's commit() or rollBack().
	 */
	private static final Map<String, TransactionHandler> transactionsHandler = Collections.synchronizedMap(new HashMap<String, TransactionHandler>());

	/**
	 * For begin("dsA"), the dsA connection is opened while the new transaction is on the thread,
	 * and the calling thread has no transaction after the method returns.
	 */
	public static TransactionHandler begin(String dsName) throws Exception {
		TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
		TransactionHandler hnd = new TransactionHandler();
		tm.begin(); /* inicializa um transacao atachada a thread */
		try {
			DataSource ds = new DataSourceWrapper(dsName); /* cria um reference para o datasource */
			hnd.connectionPerDataSource.put(dsName, ds.getConnection());
		} catch (Exception e) {
			// Rolls back so that a failed connection does not leave an active transaction on the
			// calling thread before the exception is rethrown.
			tm.rollback();
			throw e;
		}
		Transaction tx = tm.suspend();
		/* a transação foi suspensa */
		hnd.id = UIDGenerator.getNextID();
		hnd.tx = tx;
		// The handler is added only after id and tx are set, so another thread never gets one from
		// the map without its transaction.
		transactionsHandler.put(hnd.id, hnd);
		return hnd;

	}

	/**
	 * True when this thread has no transaction or when its current transaction is one of the
	 * proxies made by this class.
	 */
	public static boolean canUseGlobalConnection() throws Exception {
		Transaction tx = TXManagerUtil.lookup().getTransaction();
		return tx == null || tx instanceof Distributed;
	}

	/**
	 * Set while the shared transaction is resumed on this thread through the manager proxy, and
	 * cleared by its suspend or by unbind.
	 */
	private static final ThreadLocal<Transaction> boundTransactionProxied = new ThreadLocal<Transaction>();
	/**
	 * Set by bindTo and removed by unbind.
	 */
	private static final ThreadLocal<String> boundTransactionId = new ThreadLocal<String>();
	/**
	 * TRUE by default; doWithNonDistributedTransaction sets it to FALSE while its Runnable runs.
	 */
	private static final ThreadLocal<Boolean> useDistributedTransactionWhenPossible = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}
	};

	/**
	 * Wraps a real TransactionManager: begin, getTransaction, resume and suspend are changed, and
	 * every other method goes to the wrapped manager.
	 */
	public static class DistributedTransactionManagerProxy implements InvocationHandler {

		private TransactionManager delegate;

		public static DistributedTransactionManagerProxy build(TransactionManager txm) {
			return new DistributedTransactionManagerProxy(txm);
		}

		private DistributedTransactionManagerProxy(TransactionManager txm) {
			this.delegate = txm;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("begin")) {
				// A bound thread with distributed use allowed joins the shared transaction instead
				// of starting a new one, and it must have no transaction of its own.
				if (boundTransactionId.get() != null && useDistributedTransactionWhenPossible.get()) {
					if (delegate.getTransaction() != null)
						throw new IllegalStateException("Não é possível participar de uma TX distribuida, pois já existe uma TX ativa nesta thread");
					Transaction nativeDistTx = transactionsHandler.get(boundTransactionId.get()).tx;
					delegate.resume(nativeDistTx);
					// The proxy implements both Transaction and Distributed, and its calls are
					// handled by DistributedTransactionProxy around the real transaction.
					Transaction proxiedTx = (Transaction) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Transaction.class, Distributed.class },
							new DistributedTransactionProxy(nativeDistTx));
					boundTransactionProxied.set(proxiedTx);
				} else {
					delegate.begin();
				}
			} else if (method.getName().equals("getTransaction")) {
				Transaction curTx = delegate.getTransaction();
				if (curTx == null)
					return null;
				// Callers get the proxy rather than the real transaction, so calling commit on it
				// does not end the shared transaction.
				if (boundTransactionProxied.get() != null) {
					curTx = boundTransactionProxied.get();
				}
				return curTx;
			} else if (method.getName().equals("resume")) {
				Transaction resumingTx = (Transaction) args[0];
				// A value obtained from suspend is the proxy; resuming it stores the proxy again
				// and hands only the real transaction to the wrapped manager.
				if (resumingTx instanceof Distributed) {
					/*
					 * nesse caso supõe-se que existe um TM suportando
					 * distributed
					 */
					boundTransactionProxied.set(resumingTx);
					resumingTx = ((Distributed) resumingTx).getNativeTransaction();

				}
				delegate.resume(resumingTx);
			} else if (method.getName().equals("suspend")) {
				// Returns the proxy in place of the real transaction and clears the thread-local,
				// so that a later resume with this value is recognized as Distributed.
				Transaction tx = delegate.suspend();
				if (boundTransactionProxied.get() != null) {
					tx = boundTransactionProxied.get();
					boundTransactionProxied.remove();
				}
				return tx;
			} else {
				return method.invoke(delegate, args);
			}
			// begin and resume are void, so null is returned for them.
			return null;
		}

	}

	/**
	 * Transaction handler for threads that joined a shared transaction. Synchronizations are kept
	 * here and not registered on the real transaction. Commit only runs them and never reaches the
	 * real transaction, which is ended by the handler's commit().
	 */
	private static class DistributedTransactionProxy implements InvocationHandler, Distributed {

		Transaction delegate;
		Collection<Synchronization> syncronizations = new ArrayList<Synchronization>();

		DistributedTransactionProxy(Transaction d) {
			this.delegate = d;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Calls to getNativeTransaction are answered by this handler itself.
			if (method.getDeclaringClass().equals(Distributed.class))
				return method.invoke(this, args);
			if (method.getName().equals("commit")) {
				callBeforeCompletionOnSynchronizations();
				callAfterCompletionOnSynchronizations(Status.STATUS_COMMITTED);
				// Clearing the list keeps a second commit from running the same synchronizations
				// again.
				syncronizations.clear();
				return null;
			} else if (method.getName().equals("rollback")) {
				// beforeCompletion is not called here, and unlike commit this branch does not
				// return, so the rollback then reaches the real transaction in the final delegate
				// call.
				callAfterCompletionOnSynchronizations(Status.STATUS_ROLLEDBACK);
				syncronizations.clear();
			} else if (method.getName().equals("registerSynchronization")) {
				// A null argument is not kept locally and goes to the real transaction.
				if (args.length > 0 && args[0] != null && args[0] instanceof Synchronization) {
					syncronizations.add((Synchronization) args[0]);
					return null;
				}
			}
			// getStatus, setRollbackOnly, enlistResource and any other call go to the real
			// transaction.
			return method.invoke(delegate, args);
		}

		private void callBeforeCompletionOnSynchronizations() {
			for (Synchronization s : syncronizations)
				s.beforeCompletion();
		}

		private void callAfterCompletionOnSynchronizations(int status) {
			for (Synchronization s : syncronizations)
				s.afterCompletion(status);
		}

		public Transaction getNativeTransaction() {
			return delegate;
		}

	}

	public static boolean currentTransactionIsDistributed() {
		return boundTransactionProxied.get() != null;
	}

	/**
	 * While r runs, begin through the manager proxy starts a new transaction even on a bound
	 * thread, and the finally block sets the flag back to TRUE.
	 */
	public static void doWithNonDistributedTransaction(Runnable r) throws Exception {
		try {
			useDistributedTransactionWhenPossible.set(Boolean.FALSE);
			r.run();
		} finally {
			useDistributedTransactionWhenPossible.set(Boolean.TRUE);
		}

	}

	public static Connection getGlobalConnection(DataSource ds, String dsName) throws Exception {
		// On an unbound thread the id is null, no handler is found and null is returned.
		TransactionHandler hnd = transactionsHandler.get(boundTransactionId.get());
		if (hnd == null)
			return null;
		Connection c;
		// Locking on the handler makes two threads that ask for the same name share one
		// connection; ds is used only when no connection is cached yet.
		synchronized (hnd) {
			c = hnd.connectionPerDataSource.get(dsName);
			if (c == null) {
				hnd.connectionPerDataSource.put(dsName, c = ds.getConnection());
			}
		}
		// For data source "dsA" and transaction id "42" this gives "dsA@42". The map keeps the raw
		// connection, which the handler closes, and callers get it wrapped.
		String uniqueID = dsName + "@" + boundTransactionId.get();
		c = ConnectionProxy.wrapConnection(c, null, uniqueID);
		c = ReusedConnectionProxy.wrapProxy(c);
		return c;
	}

	/**
	 * Only records the id: the shared transaction is resumed later, when this thread calls begin
	 * through the manager proxy. An unknown id ends up as an IllegalStateException that wraps
	 * another one.
	 */
	public static void bindTo(String txId) {
		try {
			TransactionHandler thnd = transactionsHandler.get(txId);
			if (thnd == null)
				throw new IllegalStateException("Não existe uma transação distribuida com ID '" + txId + "'");
			boundTransactionId.set(txId);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * txId is only checked for existence and is not compared with the id bound to this thread. The
	 * native manager is used directly, so its suspend does not clear the proxy thread-local, and
	 * the code removes it itself.
	 */
	public static void unbind(String txId) {
		try {
			TransactionHandler thnd = transactionsHandler.get(txId);
			if (thnd == null)
				throw new IllegalStateException("Não existe uma transação distribuida com ID '" + txId + "'");
			TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
			Transaction txBound = tm.getTransaction();
			if (txBound != null)
				tm.suspend();
			boundTransactionId.remove();
			boundTransactionProxied.remove();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
