package br.com.meldaria.jape.util;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import br.com.meldaria.jape.core.DistributedTransaction;

/**
 * Utilidades para trabalhar com transações.
 * 
 * 
 */
public class TXManagerUtil
{
	/**
	 * Holds one TXListenerCollection per thread, tied to the transaction it was made for.
	 */
	private static ThreadLocal txListeners = new ThreadLocal();

	private static TransactionManager txManager;

	private static TransactionManager nativeTxManager;
	
	private static UserTransaction txUser;

	/**
	 * Adiciona uma task que será executada apenas se a transação falhar.
	 * 
	 * @param r task.
	 * @throws Exception exceções podem ser relançadas.
	 */
	public static void addOnFailureListener(Runnable r) throws Exception
	{
		Transaction tx = lookup().getTransaction();
		// Listeners can only be added inside an active transaction, since they are registered as
		// its Synchronization.
		if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE )
		{
			throw new IllegalStateException("Não existe uma transação ativa."); //$NON-NLS-1$
		}
		TXListenerCollection txListeners = getTXListeners(tx);

		txListeners.listeners.add(new TXFinishTask(r, false));
	}
	
	/**
	 * Adiciona uma task que será executada apenas se a transação der certo.
	 * 
	 * @param r task.
	 * @throws Exception
	 */	
	public static void addOnSucessListener(Runnable r) throws Exception
	{
		Transaction tx = lookup().getTransaction();
		if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE )
		{
			throw new IllegalStateException("Não existe uma transação ativa."); //$NON-NLS-1$
		}
		TXListenerCollection txListeners = getTXListeners(tx);

		txListeners.listeners.add(new TXFinishTask(r, true));
	}
	
	/**
	 * Verifica se existe uma transação ativa.
	 * 
	 * @return <code>true</code> se houver uma transação ativa e <code>false</code> se não houver.
	 * @throws Exception exceções podem ser relançadas.
	 */	
	public static boolean hasActiveTX() throws Exception
	{
		Transaction tx = lookup().getTransaction();
		return tx != null && tx.getStatus() == Status.STATUS_ACTIVE;
	}

	/**
	 * Obtém o TransactionManager do servidor.
	 * 
	 * @return o TransactionManager.
	 * @throws Exception exceções podem ser relançadas.	 
	 */	
	public static synchronized TransactionManager lookup() throws Exception
	{
		if (txManager == null)
		{
			// The names are tried in order until one is found; only the last failure is thrown.
			// The result is cached for the life of the class, behind the proxy that lets threads
			// bound with DistributedTransaction.bindTo join a shared transaction.
			String names[] = {"java:jboss/TransactionManager","java:/TransactionManager", "java:comp/pm/TransactionManager",  "java:comp/TransactionManager"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (int i = 0; i < names.length; i++) 
			{
				try
				{
					nativeTxManager = (TransactionManager)new InitialContext().lookup(names[i]);
					break;
				}
				catch (Exception e)
				{
					if (i+1 >= names.length)
					{
						throw e;
					}
				}
			}
			txManager = (TransactionManager)Proxy.newProxyInstance(TXManagerUtil.class.getClassLoader(), new Class[] {TransactionManager.class}, DistributedTransaction.DistributedTransactionManagerProxy.build(nativeTxManager));
		}
		return txManager;
	}

	/**
	 * Obtém o TransactionManager do próprio servidor, sem o proxy que lookup() entrega.
	 * 
	 * @return o TransactionManager.
	 * @throws Exception exceções podem ser relançadas.	 
	 */	
	public static TransactionManager getNativeTransactionManager() throws Exception
	{
		lookup();
		return nativeTxManager;
	}

	/**
	 * Obtém o UserTransaction do servidor.
	 * 
	 * @return o UserTransaction.
	 * @throws Exception exceções podem ser relançadas.	 
	 */
	public static synchronized UserTransaction userTraLookup() throws Exception
	{
		if (txUser == null)
		{
			try
			{
				txUser = (UserTransaction)new InitialContext().lookup("java:comp/UserTransaction"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return txUser;
	}

	private static TXListenerCollection getTXListeners(Transaction tx) throws Exception
	{
		TXListenerCollection listeners = (TXListenerCollection) txListeners.get();
		// A collection left over from an earlier transaction on this thread is replaced, and the
		// new one is registered only once per transaction.
		if ( listeners == null || !listeners.boundTX.equals(tx) )
		{
			listeners = new TXListenerCollection();
			txListeners.set(listeners);			
			
			listeners.boundTX = tx;
			tx.registerSynchronization(listeners);
		}
		return listeners;
	}
	
	private static class TXFinishTask implements Synchronization
	{
		Runnable task;
		boolean executeOnSucess;
		
		TXFinishTask(Runnable task, boolean executeOnSucess)
		{
			this.task = task;
			this.executeOnSucess = executeOnSucess;
		}		

		public void beforeCompletion() {
		}

		public void afterCompletion(int status) {			
				if ( status == Status.STATUS_COMMITTED)
				{
					if (executeOnSucess)
					{
						Transaction tx = null;
						try
						{
							// The transaction is suspended so the task runs outside the finished
							// transaction, and it is resumed afterwards even if the task fails.
							tx = TXManagerUtil.lookup().suspend();
							task.run();
						}
						catch (Exception e)
						{
							IllegalStateException error = new IllegalStateException();
							error.initCause(e);
							error.printStackTrace();
							throw error;
						}
						finally
						{
							if (tx != null)
							try
							{
								TXManagerUtil.lookup().resume(tx);
							}
							catch (Exception e)
							{
								/*nop*/
							}
						}
					}
				}
				else
				{
					if (!executeOnSucess)
					{
						Transaction tx = null;
						try
						{
							tx = TXManagerUtil.lookup().suspend();
							task.run();
						}
						catch (Exception e)
						{
							IllegalStateException error = new IllegalStateException();
							error.initCause(e);
							error.printStackTrace();
							throw error;
						}
						finally
						{
							if (tx != null)
							try
							{
								TXManagerUtil.lookup().resume(tx);
							}
							catch (Exception e)
							{
								/*nop*/
							}
						}
					}
				}		
		}
	}

	private static class TXListenerCollection 		
		implements Synchronization
	{
		private Collection listeners = new ArrayList();
		private Transaction boundTX;

		@Override
		public void beforeCompletion() {
		}		

		@Override
		public void afterCompletion(int status)
		{
			// The thread-local is cleared before the tasks run, so a task can register listeners
			// on a new transaction. One failing task does not stop the rest.
			txListeners.remove();
			Iterator ite = this.listeners.iterator();
			while (ite.hasNext())
			{
				try
				{
					((Synchronization)ite.next()).afterCompletion(status);
				}
				catch (Exception e)
				{
					/*nop*/
				}
			}
		}
	}

}
