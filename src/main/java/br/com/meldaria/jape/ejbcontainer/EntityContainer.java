/*
 * Manages one entity type's rows through an EntityDAO: it creates, finds, reads, writes and
 * removes them, and hands callers EntityProxy objects that carry only a primary key. Most proxy
 * calls go through executeWithRecovery and then prepareEntityContext. That method takes a read or
 * write access lock on the key from EntityAcessManager, fetches or builds a cached
 * JapeEntityContext, activates or reloads it according to the commit type, and enlists the key in
 * the current JapeSession. Access locks stay in place until releaseLocks is called with the
 * session's keys or the session is purged as closed, timed out or interrupted. Caches and access
 * locks share one monitor, acessMonitor, and waiting sessions recheck it every 500 ms.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.DeadLockError;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.RowIsRemovingError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bmp.PersistentLocalHomeEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.ReferenceFinder;
import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.ExceptionIterator;

import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class EntityContainer implements PersistentLocalHomeEntity {

	/**
	 * Read once at class load from a JVM system property. When it is false, getInstanceFromCache
	 * builds a new context on each call and releaseInstanceToCache does nothing.
	 */
	private static boolean useInstanceCache = Boolean.getBoolean("jape.use.instancecache");
	private ContainerConfig containerConfig;
	/**
	 * Created once in the constructor and kept across resetDAO, which only clears its caches.
	 */
	private EntityAcessManager acessManager;
	private EntityDAO dao;
	/**
	 * Used only for finder calls; it is never placed in a cache, and its context carries no
	 * primary key.
	 */
	private EntityInstance sharedEntityInstance;
	/**
	 * Maps a primary key to the session holding the exclusive lock from obtainEntityLock; guarded
	 * by synchronizing on the map itself.
	 */
	private Map entityLockMap;
	/**
	 * Full entity name, used in lock dumps, error messages and resource descriptions.
	 */
	private String name;
	/**
	 * Copied from the entity metadata. Values 0 and 3 use the shared entityCache, 1 and 2 use a
	 * cache per session, and the value also decides the reload and passivation rules.
	 */
	private int commitType;
	/**
	 * Stack trace IDs of code paths that took a write lock. A later read request from the same ID
	 * is taken as a write from the start. It is read and updated only inside acessMonitor.
	 */
	private final Set writeHistory = new HashSet();
	public static final int LOCK_STRATEGY_WAIT_ALL = 0;
	public static final int LOCK_STRATEGY_WRITERS_QUEUE = 1;
	/**
	 * Parsed once at class load. With 0, writers wait for all readers and readers wait for queued
	 * writers; with 1, the default, only writers queue. Any other value makes obtainAcessLock
	 * throw IllegalStateException.
	 */
	public static final int LOCK_STRATEGY = Integer
			.parseInt(System.getProperty("jape.experimental.lock.strategy", "" + LOCK_STRATEGY_WRITERS_QUEUE));
	private static final boolean USE_WRITE_HISTORY = Boolean.parseBoolean(System.getProperty("jape.use.write.history", "false"));

	/**
	 * executeWithRecovery may call runIt twice, so every body must tolerate being repeated.
	 */
	private interface RunWithRecovery {
		Object runIt() throws Exception;
    }

	/**
	 * Token for an exclusive per-key operation lock held in acessManager.operationLockByEntity;
	 * unlock removes it and wakes threads blocked in obtainOperationLock.
	 */
	class OperationLock {
		EntityPrimaryKey pk;

		void unlock() {
			synchronized (acessManager.operationLockByEntity) {
				acessManager.operationLockByEntity.remove(pk);
				acessManager.operationLockByEntity.notifyAll();
			}
		}
	}

	/**
	 * Per-key access lock: a FIFO list of writer sessions, whose head is the current writer, plus
	 * reader sessions keyed by UID. It has no locking of its own; every use in this class happens
	 * under acessMonitor.
	 */
	private class EntityAcessLock {
		List writersQueue;
		Map readers = new HashMap();
		/**
		 * Creation time, used to sort locks and to show their age in generateLockDump.
		 */
		long time;
		EntityPrimaryKey key;

		EntityAcessLock() {
			writersQueue = new ArrayList();
			time = System.currentTimeMillis();
		}

		JapeSession getCurrentWriter() {
			return (JapeSession) (writersQueue.isEmpty() ? null : writersQueue.get(0));
		}

		boolean hasReader() {
			return !readers.isEmpty();
		}

		boolean hasWriter() {
			return !writersQueue.isEmpty();
		}

		boolean isCurrentWriter(JapeSession session) {
			// Compares UIDs, not identities, so any JapeSession object with the head's UID counts
			// as the current writer.
			return writersQueue.isEmpty() ? false : ((JapeSession) writersQueue.get(0)).getUid().equals(session.getUid());
		}

		boolean isEmpty() {
			return readers.isEmpty() && writersQueue.isEmpty();
		}

		boolean isReading(JapeSession session) {
			return (readers.containsKey(session.getUid()));
		}

		void registryReader(JapeSession session) {
			readers.put(session.getUid(), session);
		}

		/**
		 * A reader asking to write stops counting as a reader before it joins the tail, so it
		 * never waits on its own read entry.
		 */
		void registryWriter(JapeSession session) {
			readers.remove(session.getUid());
			writersQueue.add(session);
		}

		/**
		 * Removes every queue entry with this UID, not just the first, so a session queued twice
		 * is fully released.
		 */
		void unlock(JapeSession session) {
			readers.remove(session.getUid());
			Iterator ite = writersQueue.iterator();
			while (ite.hasNext()) {
				JapeSession writerSession = (JapeSession) ite.next();
				if (writerSession.getUid().equals(session.getUid())) {
					ite.remove();
				}
			}
		}

		public long getTime() {
			return time;
		}
	}

	/**
	 * Owns the caches and the access locks. acessMonitor guards entityCache, entityCacheBySession,
	 * instanceCache and acessLockByEntity; operationLockByEntity is guarded by its own monitor.
	 */
	private class EntityAcessManager {

		private Map acessLockByEntity = new HashMap();
		/**
		 * Shared cache for commit types 0 and 3, keyed by primary key.
		 */
		private Map entityCache;
		/**
		 * Session UID to a map of primary key to context, used for commit types 1 and 2.
		 */
		private Map entityCacheBySession;
		private Map operationLockByEntity = new HashMap();
		private Object acessMonitor;
		/**
		 * Pool of reset contexts, used only when useInstanceCache is set and capped at the
		 * configured instance cache maximum.
		 */
		private Stack instanceCache;

		private EntityAcessManager() {
			// The true flag makes the map access-ordered, so each get moves the entry to the end
			// and iteration starts at the least recently used.
			entityCache = new LinkedHashMap(100, 0.75f, true);
			instanceCache = new Stack();
			acessMonitor = new Object();
			entityCacheBySession = new HashMap();
		}

		/**
		 * Scans only the shared cache and keeps any entry whose key holds an access lock, however
		 * idle it is. Example: with a max idle of 60000 ms, an unlocked entry last accessed 61000
		 * ms ago is removed and passivated, while one at 59000 ms stays.
		 */
		public void adjustCaches() {
			synchronized (acessMonitor) {
				long now = System.currentTimeMillis();
				Iterator ite = entityCache.entrySet().iterator();
				while (ite.hasNext()) {
					JapeEntityContext ctx = (JapeEntityContext) ((Map.Entry) ite.next()).getValue();
					if (!acessLockByEntity.containsKey(ctx.pk) && (now - ctx.lastAcess) > containerConfig.getEntityCacheMaxIdle()) {
						ite.remove();
						passivate(ctx);
					}
				}
				acessMonitor.notifyAll();
			}
		}

		/**
		 * Lists open access locks from oldest to newest, with a dump of each reader and writer
		 * session; oldestOpenTime stays -1 when no lock is open.
		 */
		public LockDump generateLockDump() {
			StringBuffer buf = new StringBuffer();
			LockDump ld = new LockDump();
			ld.oldestOpenTime = -1;
			synchronized (acessMonitor) {
				if (!acessLockByEntity.isEmpty()) {
					buf.append("Entity: ").append(name).append("\n");
					long now = System.currentTimeMillis();
					List c = new ArrayList(acessLockByEntity.values());
					Collections.sort(c, new Comparator() {
						public int compare(Object o1, Object o2) {
							return (int) (((EntityAcessLock) o1).time - ((EntityAcessLock) o2).time);
						}
					});
					Iterator ite = c.iterator();
					while (ite.hasNext()) {
						EntityAcessLock acessLock = (EntityAcessLock) ite.next();
						// The list is sorted by ascending time, so the first lock visited sets the
						// oldest open time.
						if (ld.oldestOpenTime == -1) {
							ld.oldestOpenTime = acessLock.time;
						}
						buf.append("\nLOCK_KEY: ").append(acessLock.key.toString()).append(" TIME_ELAPSED: ").append(now - acessLock.time)
								.append("(ms)");
						buf.append("\nREADERS: ").append(acessLock.readers.size());
						Iterator readersIte = acessLock.readers.entrySet().iterator();
						while (readersIte.hasNext()) {
							Map.Entry readerEntry = (Map.Entry) readersIte.next();
							JapeSession s = (JapeSession) readerEntry.getValue();
							buf.append("\nREADER OF: ").append(name).append("->").append(acessLock.key.toString());
							s.dumpSession(buf);
						}
						buf.append("\nWRITERS: ").append(acessLock.writersQueue.size());
						Iterator writersIte = acessLock.writersQueue.iterator();
						while (writersIte.hasNext()) {
							JapeSession s = (JapeSession) writersIte.next();
							buf.append("\nWRITER OF: ").append(name).append("->").append(acessLock.key.toString());
							s.dumpSession(buf);
						}
						buf.append("\n////////////////////");
					}
				}
			}
			ld.dump = buf.toString();
			return ld;
		}

		/**
		 * The instance and the context reference each other: the context wraps the instance, and
		 * the instance is given the context.
		 */
		public JapeEntityContext buildInstance() {
			EntityInstance entityInstance = new EntityInstance(dao);
			JapeEntityContext ctx = new JapeEntityContext(entityInstance);
			entityInstance.setEntityContext(ctx);
			return ctx;
		}

		/**
		 * Drops every cached context without calling ejbPassivate; entries in acessLockByEntity
		 * are left as they are.
		 */
		public void cleanCache() {
			synchronized (acessMonitor) {
				entityCache.clear();
				instanceCache.clear();
				entityCacheBySession.clear();
				acessMonitor.notifyAll();
			}
		}

		/**
		 * Affects only the per-session cache used by commit types 1 and 2, and needs a current
		 * session.
		 */
		public void cleanSessionCache() {
			synchronized (acessMonitor) {
				entityCacheBySession.remove(JapeSession.getCurrentSession().getUid());
				acessMonitor.notifyAll();
			}
		}

		/**
		 * Counts a hit only for a valid instance and, unlike getEntityFromCache, never creates an
		 * entry; commit types outside 0 to 3 give false.
		 */
		public boolean containsEntityAtCache(EntityPrimaryKey pk) {
			boolean result = false;
			JapeEntityContext ctx = null;
			synchronized (acessMonitor) {
				switch (commitType) {
				case 0:
				case 3:
					ctx = (JapeEntityContext) entityCache.get(pk);
					result = ctx != null && ctx.instance.isValid();
					break;
				case 1:
				case 2: {
					Map sessionCache = (Map) entityCacheBySession.get(JapeSession.getCurrentSession().getUid());
					if (sessionCache != null) {
						ctx = (JapeEntityContext) sessionCache.get(pk);
						result = ctx != null && ctx.instance.isValid();
					}
				}
					break;
				}
				acessMonitor.notifyAll();
			}
			return result;
		}

		/**
		 * Returns the cached context, or registers a fresh one under pk before it is activated;
		 * prepareEntityContext then activates and loads it.
		 */
		public JapeEntityContext getEntityFromCache(EntityPrimaryKey pk) {
			JapeEntityContext ctx = null;
			synchronized (acessMonitor) {
				switch (commitType) {
				case 0:
				case 3:
					ctx = (JapeEntityContext) entityCache.get(pk);
					if (ctx == null) {
						// A context from getInstanceFromCache has activated false, so
						// prepareEntityContext will run ejbActivate and ejbLoad on it.
						ctx = getInstanceFromCache();
						ctx.pk = pk;
						entityCache.put(pk, ctx);
					}
					break;
				case 1:
				case 2: {
					JapeSession session = JapeSession.getCurrentSession();
					Map sessionCache = (Map) entityCacheBySession.get(session.getUid());
					if (sessionCache == null) {
						sessionCache = new HashMap();
						entityCacheBySession.put(session.getUid(), sessionCache);
					}

					ctx = (JapeEntityContext) sessionCache.get(pk);
					if (ctx == null) {
						ctx = getInstanceFromCache();
						ctx.pk = pk;
						sessionCache.put(pk, ctx);
					}
				}
					break;
				}
				acessMonitor.notifyAll();
			}
			return ctx;
		}

		/**
		 * Called both inside and outside acessMonitor; Java monitors are reentrant, so the nested
		 * call from getEntityFromCache does not block.
		 */
		public JapeEntityContext getInstanceFromCache() {
			if (useInstanceCache) {
				JapeEntityContext ctx = null;
				synchronized (acessMonitor) {
					if (!(instanceCache.isEmpty())) {
						ctx = (JapeEntityContext) instanceCache.pop();
					} else {
						ctx = buildInstance();
					}
					acessMonitor.notifyAll();
				}
				return ctx;
			}
			return buildInstance();
		}

		/**
		 * Once the pool is at its maximum size, further contexts are dropped. Pooled contexts are
		 * reset first, so a reused one starts unactivated and without a key.
		 */
		public void releaseInstanceToCache(JapeEntityContext ctx) {
			if (useInstanceCache) {
				synchronized (acessMonitor) {
					if (instanceCache.size() < containerConfig.getInstanceCacheMaxSize()) {
						ctx.reset();
						instanceCache.push(ctx);
					}
					acessMonitor.notifyAll();
				}
			}
		}
		
		private void executeLockWaitingChecks(JapeSession thisSession, EntityPrimaryKey pk, JapeSession lockOwner) throws Exception {

			executeLockWaitingChecks(thisSession, pk, null, lockOwner);
		}

		@SuppressWarnings("unchecked")
		private void executeLockWaitingChecks(JapeSession thisSession, EntityPrimaryKey pk, Collection lockOwners) throws Exception {

			executeLockWaitingChecks(thisSession, pk, lockOwners, null);
		}
		
		/**
		 * If this session has timed out or been interrupted, throws PersistenceError listing each
		 * owner's opening stack trace. Otherwise it asks SessionManager about a deadlock and
		 * registers the wait with GlobalLockRegistry; a DeadLockError from that registry is turned
		 * into throwLockError. Exactly one of lockOwners and lockOwner supplies the owners.
		 */
		private void executeLockWaitingChecks(JapeSession thisSession, EntityPrimaryKey pk, Collection lockOwners, JapeSession lockOwner) throws Exception {
			
			if (thisSession.hasTimedout() || thisSession.isInterrupted()) {
				StringBuffer buf = new StringBuffer();
				buf.append("Sessão JAPE");
				if (thisSession.hasTimedout()) {
					buf.append(" em timeout");
				} else {
					buf.append(" interrompida");
				}
				buf.append(" enquanto esperava por lock: ").append(name).append(' ').append(pk);
				buf.append("\nLock owners:");
				buf.append("\n>>>>>>>>>>>>>>>>>");
				int i = 1;
				
				// A single owner is wrapped in a list so the loop below handles both forms.
				if(lockOwners == null) {
					lockOwners = new ArrayList();
					lockOwners.add(lockOwner);
				}
				
				for (Iterator ite = lockOwners.iterator(); ite.hasNext();) {
					JapeSession js = (JapeSession) ite.next();
					// A close time of 0 means the owner session is still open.
					buf.append("\nOWNER " + i + ": opened = " + (js.getCloseTime() == 0));
					if (js.getSessionInfo() != null) {
						buf.append("\n").append(js.getSessionInfo().getOpenStackTrace());
					}
					else {
						buf.append("\n" + " SEM INFORMAÇÃO DE ABERTURA.");
					}
					if(ite.hasNext()) {
						buf.append("\n" + "-----------------------------------------------------------------------");
					}
					i++;
				}
				buf.append("\n<<<<<<<<<<<<<<<<<");
				throw new PersistenceError(buf.toString());
			} else {
				// Verifica por DeadLock
				JapeSession deadLockSession = SessionManager.getDeadLockSession(thisSession);
				if (deadLockSession != null) {
					throwLockError(thisSession, deadLockSession, pk);
				}

				// Registry deadlock checking
				try {
					if (lockOwners == null) {
						GlobalLockRegistry.getSingleton().registryWaitingSession(thisSession, lockOwner);
					} else {
						GlobalLockRegistry.getSingleton().registryWaitingSession(thisSession, lockOwners);
					}
				} catch (DeadLockError derror) {
					throwLockError(thisSession, derror.getTargetSession(), pk);
				}

			}
		}

		/**
		 * Used by the commit type 3 reload, which runs only while fewer than two sessions read the
		 * key.
		 */
		private int getReadersCount(EntityPrimaryKey pk) {
			int result = 0;
			synchronized (acessMonitor) {
				EntityAcessLock entityLock = (EntityAcessLock) acessLockByEntity.get(pk);
				result = (entityLock == null ? 0 : entityLock.readers.size());
				acessMonitor.notifyAll();
			}
			return result;
		}

		/**
		 * Removes the context for pk from the cache the commit type uses and returns it to the
		 * pool without calling ejbPassivate.
		 */
		private void notifyDelete(EntityPrimaryKey pk) {
			synchronized (acessMonitor) {
				JapeEntityContext ctx = removeFromCache(pk, JapeSession.getCurrentSession());
				if (ctx != null) {
					releaseInstanceToCache(ctx);
				}
				acessMonitor.notifyAll();
			}
		}

		private void obtainAcessLock(EntityPrimaryKey pk, boolean forWrite) throws Exception {
			obtainAcessLock(pk, forWrite, false);
		}

		/**
		 * createdByThisSession is passed only to the wait-all strategy.
		 */
		private void obtainAcessLock(EntityPrimaryKey pk, boolean forWrite, boolean createdByThisSession) throws Exception {
			switch (LOCK_STRATEGY) {
			case LOCK_STRATEGY_WAIT_ALL:
				strategyWritersWaitForReaders(pk, forWrite, createdByThisSession);
				break;
			case LOCK_STRATEGY_WRITERS_QUEUE:
				strategyWritersQueue(pk, forWrite);
				break;
			default:
				throw new IllegalStateException("Unknown lock strategy: " + LOCK_STRATEGY);
			}
		}

		/**
		 * Readers never wait here and never block a writer. A write request joins the queue and
		 * waits until it heads it. A request from the session that already heads the queue is a
		 * no-op.
		 */
		private void strategyWritersQueue(EntityPrimaryKey pk, boolean forWrite) throws Exception {
			JapeSession thisSession = JapeSession.getCurrentSession();
			synchronized (acessMonitor) { // obtem um lock do monitor
				
				// Entities marked for pessimistic locking in this session, and reads from a stack
				// trace that wrote before, are taken as writes.
				if (thisSession.usePessimisticLock(name)) {
					forWrite = true;
				}
				
				if(!forWrite && writeHistory.contains(thisSession.getStackTraceID())) {
					forWrite = true;
				}
				
				EntityAcessLock acessLock = (EntityAcessLock) acessLockByEntity.get(pk);

				// Checa todas as sessões de locks -> Remover locks inválidos
				if(acessLock != null) {
					removeInvalidLocks(acessLock);
					
					if(acessLock.isEmpty()) {
						acessLockByEntity.remove(pk);
						acessLock = null;
					}
				}
				
				// The first holder of a new lock gets it at once, as writer or reader.
				if (acessLock == null) {
					acessLock = new EntityAcessLock();
					acessLock.key = pk;
					acessLockByEntity.put(pk, acessLock);
					if (forWrite) {
						acessLock.registryWriter(thisSession);
						addToWriteHistory(thisSession);
					} else {
						acessLock.registryReader(thisSession);
					}
				} else if (!acessLock.isCurrentWriter(thisSession)) {
					// Se a entidade já está bloqueada por esta sessão, então o lock é no-op
					try {
						if (forWrite) {
							String resourceDescription = "write:" + name + ":" + pk;

							acessLock.registryWriter(thisSession);
							// Clears any earlier wait record before the loop sets the current one.
							thisSession.thisSessionIsWaitingForNothing();
							while (!acessLock.isCurrentWriter(thisSession)) {
								// algo muito errado aconteceu, sessão era writer, mas não está mais na lista. Morte não natural.
								if (!acessLock.hasWriter()) {
									throw new IllegalStateException("Lock de escrita perdido ou todas as sessões são inválidas: " + name);
								}

								// A purge may have moved this session to the head, so the
								// condition is tested again before waiting.
								if(removeInvalidLocks(acessLock)) {
									// Something changed. Retry
									continue;
								}
								
								// Records which session blocks this one, for the deadlock checks
								// in SessionManager.
								thisSession.thisSessionIsWaitingFor(acessLock.getCurrentWriter(), resourceDescription);

								// removing waitings by timeout
								acessMonitor.wait(500);
							}

							addToWriteHistory(thisSession);

						} else {
							if (!acessLock.isReading(thisSession)) {
								acessLock.registryReader(thisSession);
							}
						}						
					} finally {
						// Also runs when a wait throws, so the session is not left marked as
						// waiting.
						thisSession.thisSessionIsWaitingForNothing();
					}
				}

				// Wakes every thread waiting on acessMonitor so each re-tests its own lock
				// condition.
				acessMonitor.notifyAll();
			}
		}

		/**
		 * Has no effect unless the jape.use.write.history property is true.
		 */
		private void addToWriteHistory(JapeSession thisSession) {
			if(USE_WRITE_HISTORY) {
				writeHistory.add(thisSession.getStackTraceID());
			}
		}

		/**
		 * A writer joins the queue, waits until no readers remain, then waits until it heads the
		 * queue. A reader waits until the writer queue is empty. The upgrade rules and the purge
		 * of stale entries match strategyWritersQueue.
		 */
		private void strategyWritersWaitForReaders(EntityPrimaryKey pk, boolean forWrite, boolean createdByThisSession) throws Exception {
			JapeSession thisSession = JapeSession.getCurrentSession();
			synchronized (acessMonitor) { // obtem um lock do monitor
				
				if (thisSession.usePessimisticLock(name)) {
					forWrite = true;
				}
				
				if(!forWrite && writeHistory.contains(thisSession.getStackTraceID())) {
					forWrite = true;
				}
				
				EntityAcessLock acessLock = (EntityAcessLock) acessLockByEntity.get(pk);

				// Checa todas as sessões de locks -> Remover locks inválidos
				if(acessLock != null) {
					removeInvalidLocks(acessLock);
					
					if(acessLock.isEmpty()) {
						acessLockByEntity.remove(pk);
						acessLock = null;
					}
				}
				
				if (acessLock == null) {
					acessLock = new EntityAcessLock();
					acessLock.key = pk;
					acessLockByEntity.put(pk, acessLock);
					if (forWrite) {
						acessLock.registryWriter(thisSession);
						addToWriteHistory(thisSession);
					} else {
						acessLock.registryReader(thisSession);
					}
				} else if (!acessLock.isCurrentWriter(thisSession)) {
					// se a entidade já está bloqueada por esta sessão, então o
					// lock é no-op
					try {
						if (forWrite) {
							
							String resourceDescription = "write:" + name + ":" + pk;
							// Must be read before registryWriter removes this session's read
							// entry.
							boolean lockWasPromoted = acessLock.isReading(thisSession);
							// registry this session as the writer
							acessLock.registryWriter(thisSession);
							// True when no other session reads. Together with lockWasPromoted
							// below, it marks a promotion by the only reader.
							boolean lastReader = !acessLock.hasReader();
							while (acessLock.hasReader()) {
								/*
								 * casos com possibilidade de deadlock: 1) sessão
								 * está lendo, quer escrever e uma ou mais sessões
								 * estão esperando para escrever: a) essas sessões
								 * estarão esperando também que a sessão atual saia
								 * (virar writer) b) a sessão atual está travando no
								 * mesmo lugar que as outras sessões, somente
								 * querendo um "lock promotion" (leitura de escrita)
								 * c) essa sessão e uma ou mais sessões vão passar
								 * para a fila de espera de locks, como se fosse o
								 * lock wait pela leitura, mas dessa vez para
								 * escrita. aqui entramos na especialidade de
								 * detecção de deadlock: se a sessão desse lockRead
								 * é a mesma detentora do lock de escrita do recurso
								 * esperado, então isso não é deadlock
								 */
								
								if(removeInvalidLocks(acessLock)) {
									// Something changed. Retry
									continue;
								}
								
								// Records all current readers as the sessions blocking this one.
								thisSession.thisSessionIsWaitingFor(acessLock.readers.values(), resourceDescription);
								// removing false deadlocks by timeout
								acessMonitor.wait(500);
							}
							thisSession.thisSessionIsWaitingForNothing();
							// No readers remain, but an earlier writer may still head the queue.
							if (!acessLock.isCurrentWriter(thisSession)) {
								// Was lockPromotion and this session is the last
								// reader. Proveavel deadlock setup
								if (lockWasPromoted && lastReader) {
									// avisa as outras seções para "sair do
									// modo de espera" e tentar novamente
									Iterator ite = acessLock.writersQueue.iterator();
									while (ite.hasNext()) {
										JapeSession writerSession = (JapeSession) ite.next();
										if (writerSession != thisSession) {
											try {
												writerSession.thisSessionIsWaitingForNothing();
											} catch (Exception ignored) {
												// Tenta desesperadamente acordar os demais threads
											}
										}
									}
								}
								// Same wait for the head of the queue as in strategyWritersQueue.
								while (!acessLock.isCurrentWriter(thisSession)) {
									// algo muito errado aconteceu, sessão era
									// writer, mas não está mais na lista. Morte não
									// natural.
									if (!acessLock.hasWriter()) {
										throw new IllegalStateException("Lock de escrita perdido ou todas as sessões são inválidas: " + name);
									}

									if(removeInvalidLocks(acessLock)) {
										// Something changed. Retry
										continue;
									}
									
									thisSession.thisSessionIsWaitingFor(acessLock.getCurrentWriter(), resourceDescription);

									// removing waitings by timeout
									acessMonitor.wait(500);
								}

								addToWriteHistory(thisSession);
							}
						} else {
							// A reader waits until the writer queue is empty, not only until no
							// writer is active.
							if (!acessLock.isReading(thisSession)) {
								String resourceDescription = "read:" + name + ":" + pk;

								while (acessLock.hasWriter()) {
									if(removeInvalidLocks(acessLock)) {
										// Something changed. Retry
										continue;
									}
									
									thisSession.thisSessionIsWaitingFor(acessLock.writersQueue, resourceDescription);

									// removing false deadlocks by timeout
									acessMonitor.wait(500);
								}
								// The read entry is added only once the writer queue has emptied.
								acessLock.registryReader(thisSession);
							}
						}						
					} finally {
						thisSession.thisSessionIsWaitingForNothing();
					}
				}

				acessMonitor.notifyAll();
			}
		}

		/**
		 * Removes writers and readers whose session closed more than 15000 ms ago, timed out or
		 * was interrupted. Example: a session closed at t=1000 is kept at now=15000 (14000 ms
		 * elapsed) and removed at now=17000 (16000 ms). An open session has close time 0 and
		 * survives unless it has timed out or been interrupted. Returns true if anything changed,
		 * which callers treat as a reason to retry.
		 */
		private boolean removeInvalidLocks(EntityAcessLock acessLock) {
			long now = System.currentTimeMillis();
			boolean change = false;
			
			Iterator ite = acessLock.writersQueue.iterator();
			while (ite.hasNext()) {
				JapeSession writerSession = (JapeSession) ite.next();
				if ((writerSession.getCloseTime() > 0 && (now - writerSession.getCloseTime()) > 15000) || writerSession.hasTimedout()
						|| writerSession.isInterrupted()) {
					ite.remove();
					change = true;
				}
			}

			Iterator readersIte = acessLock.readers.entrySet().iterator();
			while (readersIte.hasNext()) {
				Map.Entry readerEntry = (Map.Entry) readersIte.next();
				JapeSession readerSession = (JapeSession) readerEntry.getValue();
				if ((readerSession.getCloseTime() > 0 && (now - readerSession.getCloseTime()) > 15000) || readerSession.hasTimedout()
						|| readerSession.isInterrupted()) {
					readersIte.remove();
					change = true;
				}
			}
			return change;
		}

		/**
		 * Blocks without a timeout until no OperationLock exists for pk, then registers one. It is
		 * not reentrant, so a second request for the same key from the holder waits on itself.
		 * Each lock must be released through OperationLock.unlock.
		 */
		private OperationLock obtainOperationLock(EntityPrimaryKey pk) throws Exception {
			OperationLock lock;
			synchronized (operationLockByEntity) {
				while (operationLockByEntity.containsKey(pk)) {
					operationLockByEntity.wait();
				}
				lock = new OperationLock();
				lock.pk = pk;
				operationLockByEntity.put(pk, lock);
			}
			return lock;
		}

		/**
		 * Errors from ejbPassivate are logged and printed rather than thrown, and the context goes
		 * back to the pool either way.
		 */
		private void passivate(JapeEntityContext ctx) {
			try {
				ctx.instance.ejbPassivate();
			} catch (Exception e) {
				dao.logAnyway("Erro ao passivar entidade " + ctx.pk);
				e.printStackTrace();
			}
			releaseInstanceToCache(ctx);
		}

		private void passivateEntity(EntityPrimaryKey pk, JapeSession session) {
			JapeEntityContext ctx = removeFromCache(pk, session);
			if (ctx != null) {
				passivate(ctx);
			}
		}

		/**
		 * For each key, removes the session's reader and writer entries, drops the lock once
		 * empty, and may passivate the cached context. Types 1 and 2 passivate the session's copy;
		 * types 0 and 3 passivate the shared copy only if it is invalid, or if this session was
		 * the writer and did not commit. Example: type 0, write then rollback: wasWriter true and
		 * committed false, so the copy is passivated and the next access reloads it. Errors on one
		 * key are logged and the loop goes on.
		 */
		private void releaseAcessLock(JapeSession session, Collection keys, boolean transactionCommited) throws Exception {
			synchronized (acessMonitor) {
				Iterator ite = keys.iterator();
				while (ite.hasNext()) {
					EntityPrimaryKey pk = (EntityPrimaryKey) ite.next();
					try {
						EntityAcessLock entityLock = (EntityAcessLock) acessLockByEntity.get(pk);
						boolean wasWriter = false;
						if (entityLock != null) {
							// Must be read before unlock removes the session from the queue.
							wasWriter = entityLock.isCurrentWriter(session);
							entityLock.unlock(session);
							if (entityLock.isEmpty()) {
								acessLockByEntity.remove(pk);
							}
						}

						boolean passivate = false;
						switch (commitType) {
						case 0:
						case 3:
							JapeEntityContext ctx = (JapeEntityContext) entityCache.get(pk);
							boolean valid = true;
							if (ctx != null) {
								valid = ctx.instance.isValid();
							}
							passivate = (!valid || (wasWriter && !transactionCommited));
							break;
						case 1:
						case 2:
							passivate = true;
							break;
						}
						if (passivate) {
							passivateEntity(pk, session);
						}
					} catch (Throwable ignored) {
						dao.logAnyway("Erro ao liberar locks para '" + name + "'.");
						ignored.printStackTrace();
					}
				}

				// Without a commit, the session's whole per-session cache is dropped without
				// passivation, including keys not in this list.
				if (!transactionCommited) {
					entityCacheBySession.remove(session.getUid());
				}

				acessMonitor.notifyAll();
			}
		}

		/**
		 * Does no locking of its own; both callers run it inside acessMonitor. A per-session map
		 * left empty is removed from entityCacheBySession.
		 */
		private JapeEntityContext removeFromCache(EntityPrimaryKey pk, JapeSession session) {
			JapeEntityContext ctx = null;
			switch (commitType) {
			case 0:
			case 3:
				ctx = (JapeEntityContext) entityCache.remove(pk);
				break;
			case 1:
			case 2:
				Map sessionCache = (Map) entityCacheBySession.get(session.getUid());
				if (sessionCache != null) {
					ctx = (JapeEntityContext) sessionCache.remove(pk);
					if (sessionCache.isEmpty()) {
						entityCacheBySession.remove(session.getUid());
					}
				}
				break;
			}
			return ctx;
		}

	}

	/**
	 * Stores only the primary key. Each method takes the access lock and the context again through
	 * prepareEntityContext, so a passivated or evicted instance is reactivated on the next call.
	 */
	private class EntityProxy implements PersistentLocalEntity {

		private EntityPrimaryKey pk;

		/** Construtor padrão. */
		public EntityProxy(EntityPrimaryKey pk) {
			this.pk = pk;
		}

		public EJBLocalHome getEJBLocalHome() throws EJBException {
			return EntityContainer.this;
		}

		public Object getPrimaryKey() throws EJBException {
			return pk;
		}

		public EntityVO getValueObject() throws PersistenceException {
			EntityVO entityVO = null;
			try {
				// A read lock suffices. Synchronizing on the context keeps threads that share it
				// under commit types 0 and 3 from reading while it is loaded or changed.
				entityVO = (EntityVO) executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						JapeEntityContext ctx = prepareEntityContext(pk, false);
						synchronized (ctx) {
							return ctx.instance.getValueObject();
						}
					}
				});
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
			return entityVO;
		}

		public EntityVO getValueObject(final String name) throws PersistenceException {
			EntityVO entityVO = null;
			try {
				entityVO = (EntityVO) executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						JapeEntityContext ctx = prepareEntityContext(pk, false);
						synchronized (ctx) {
							return ctx.instance.getValueObject(name);
						}
					}
				});
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
			return entityVO;

		}

		public EntityVO getValueObject(final String name, final int loadPolicy) throws PersistenceException {
			EntityVO entityVO = null;
			try {
				entityVO = (EntityVO) executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						JapeEntityContext ctx = prepareEntityContext(pk, false);
						synchronized (ctx) {
							return ctx.instance.getValueObject(name, loadPolicy);
						}
					}
				});
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
			return entityVO;
		}

		public boolean isIdentical(EJBLocalObject o) throws EJBException {
			return (o != null && o.getPrimaryKey().equals(pk));
		}

		/**
		 * Takes a read lock, and it may activate and load the instance just to answer.
		 */
		public boolean isValid() {
			Boolean result = null;
			try {
				result = (Boolean) executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						JapeEntityContext ctx = prepareEntityContext(pk, false);
						synchronized (ctx) {
							return new Boolean(ctx.instance.isValid());
						}

					}
				});
			} catch (Exception e) {
				PersistenceError.throwMe(e);
			}
			return result.booleanValue();
		}

		public void makeActive() {
			try {
				executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						JapeEntityContext ctx = prepareEntityContext(pk, false);
						synchronized (ctx) {
							ctx.instance.makeActive();
						}
						return null;
					}
				});
			} catch (Exception e) {
				PersistenceError.throwMe(e);
			}
		}

		/**
		 * Needs an active transaction and takes a write lock. If the cause search yields a
		 * RowIsRemovingError, the call returns without touching the cache. A
		 * NoSuchRowAtDatabaseError counts as already removed, so the cache entry is still dropped.
		 * Other failures are rethrown and wrapped in RemoveException with the original as cause.
		 */
		public void remove() throws RemoveException, EJBException {
			try {
				executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						assertOpenTransaction();
						try {
							JapeEntityContext ctx = prepareEntityContext(pk, true);
							synchronized (ctx) {
								ctx.instance.ejbRemove();
							}
						} catch (Exception e) {
							Throwable throwable = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
								public boolean onNextCause(Throwable cause) {
									if (cause instanceof NoSuchRowAtDatabaseError || cause instanceof RowIsRemovingError) {
										return true;
									}
									return false;
								}
							});

							if (throwable instanceof RowIsRemovingError) {
								return null;
							}

							if (!(throwable instanceof NoSuchRowAtDatabaseError)) {
								throw e;
							}
						}
						acessManager.notifyDelete(pk);
						return null;
					}
				});
			} catch (RemoveException e) {
				throw e;
			} catch (Exception e) {
				RemoveException error = new RemoveException();
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * Needs an active transaction and takes a write lock. If the new values change the primary
		 * key, the old key's locks are released as uncommitted and a write lock is taken on the
		 * new key. That key's context is then copied back into vo, and the proxy refers to the new
		 * key from then on.
		 */
		public void setValueObject(final EntityVO vo) throws PersistenceException {
			try {
				executeWithRecovery(new RunWithRecovery() {
					public Object runIt() throws Exception {
						assertOpenTransaction();
						JapeEntityContext ctx = prepareEntityContext(pk, true);
						synchronized (ctx) {
							ctx.instance.setValueObject(vo);
							if (ctx.instance.isPkHasChanged()) {
								// Replace PK
								releaseLocks(JapeSession.getCurrentSession(), Arrays.asList(new Object[] { pk }), false);
								pk = (EntityPrimaryKey) ((DynamicVO) vo).getPrimaryKey();
								ctx = prepareEntityContext(pk, true);
								ctx.instance.fillValueObject(vo);
							}
						}
						return null;
					}
				});
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}

	}

	/**
	 * Holds the oldest open lock time, or -1 when none is open, and the text dump.
	 */
	public static class LockDump {

		long oldestOpenTime;
		String dump;

		public long getOldestOpenTime() {
			return oldestOpenTime;
		}

		public String getDump() {
			return dump;
		}
	}




	/**
	 * Reads the commit type, name and container config from the DAO's entity metadata, and sets up
	 * the shared finder instance with its own context.
	 */
	public EntityContainer(EntityDAO dao) {
		this.dao = dao;
		this.commitType = dao.getEntity().getCommitType();
		this.entityLockMap = new HashMap();
		this.acessManager = new EntityAcessManager();
		this.sharedEntityInstance = new EntityInstance(dao);

		JapeEntityContext ctx = new JapeEntityContext(sharedEntityInstance);
		sharedEntityInstance.setEntityContext(ctx);
		this.name = dao.getEntity().getFullName();
		this.containerConfig = dao.getEntity().getContainerConfig();
	}

	/** Cuida da liberação das entidades não utilizadas há muito tempo. */
	public void adjustEntityCacheSize() {
		acessManager.adjustCaches();
	}

	/**
	 * Returns a new context that comes neither from the pool nor from any cache.
	 */
	public JapeEntityContext buildJapeEntityContext() {
		return acessManager.buildInstance();
	}

	public void cleanSessionCache() throws Exception {
		acessManager.cleanSessionCache();
	}

	/**
	 * Needs an active transaction. The row is created and post-created before any access lock;
	 * then a write lock is taken on the new key and the key is enlisted in the session. The
	 * creating context is not put in the entity cache, so the next proxy access builds its own.
	 */
	public PersistentLocalEntity create(final EntityVO vo) throws CreateException {
		try {
			return (PersistentLocalEntity) executeWithRecovery(new RunWithRecovery() {
				public Object runIt() throws Exception {
					assertOpenTransaction();
					JapeEntityContext ctx = acessManager.getInstanceFromCache();
					EntityPrimaryKey pk = ctx.instance.createEntity(vo);
					ctx.pk = pk;
					ctx.instance.postCreateEntity(vo);
					acessManager.obtainAcessLock(pk, true, true);
					JapeSession.getCurrentSession().enlist(pk, EntityContainer.this);
					// Depending on the DAO setting, the instance state is copied back into the
					// caller's vo.
					if (dao.isReloadAfterWrite()) {
						ctx.instance.fillValueObject(vo);
					}
					return new EntityProxy(pk);
				}
			});
		} catch (Exception e) {
			if (e instanceof CreateException) {
				throw (CreateException) e;
			}
			CreateException error = new CreateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Needs only an open session, not a transaction, and takes no locks; each proxy loads its row
	 * on first use.
	 */
	public Collection findByDynamicFilter(final String filter) throws FinderException {
		try {
			return (Collection) executeWithRecovery(new RunWithRecovery() {
				public Object runIt() throws Exception {
					assertOpenSession();
					return buildProxiesFromFoundPks(sharedEntityInstance.findEntities(filter));
				}
			});
		} catch (Exception e) {
			throwAsFinderException(e);
			return null; // not reached
		}
	}

	public Collection findByDynamicFilter(final FinderWrapper finder) throws FinderException {
		try {
			return (Collection) executeWithRecovery(new RunWithRecovery() {
				public Object runIt() throws Exception {
					assertOpenSession();
					Collection c = sharedEntityInstance.findEntities(finder);
					// Forward-only collections are returned as they are, not wrapped in proxies.
					if (c instanceof EntityDAO.ForwardOnlyVOCollection) {
						return c;
					} else {
						return buildProxiesFromFoundPks(c);
					}
				}
			});
		} catch (Exception e) {
			throwAsFinderException(e);
			return null; // not reached
		}

	}

	/**
	 * A valid cached instance skips the database lookup; otherwise findEntity on the shared
	 * instance supplies the key. Errors other than FinderException go through
	 * PersistenceError.throwMe.
	 */
	public PersistentLocalEntity findByPrimaryKey(final EntityPrimaryKey pk) throws FinderException {
		try {
			return (EntityProxy) executeWithRecovery(new RunWithRecovery() {
				public Object runIt() throws Exception {
					assertOpenSession();
					if (acessManager.containsEntityAtCache(pk)) {
						return new EntityProxy(pk);
					} else {
						return new EntityProxy(sharedEntityInstance.findEntity(pk));
					}
				}
			});
		} catch (FinderException e) {
			throw e;
		} catch (Exception e) {
			PersistenceError.throwMe(e);
			return null; // won't be reached
		}
	}

	public Collection findByReferenceFinder(final ReferenceFinder finder) throws FinderException {
		try {
			return (Collection) executeWithRecovery(new RunWithRecovery() {
				public Object runIt() throws Exception {
					assertOpenSession();
					return buildProxiesFromFoundPks(sharedEntityInstance.findByReference(finder));
				}
			});
		} catch (Exception e) {
			throwAsFinderException(e);
			return null; // not reached
		}
	}

	public EntityDAO getDao() {
		return dao;
	}

	public String getName() {
		return name;
	}

	/**
	 * Expects the keys the session enlisted. Errors are logged instead of thrown, so one call
	 * cannot stop the release of other containers.
	 */
	public void releaseLocks(JapeSession session, Collection pks, boolean transactionCommited) {
		try {
			acessManager.releaseAcessLock(session, pks, transactionCommited);
		} catch (Exception e) {
			dao.logAnyway("Erro ao liberar locks para '" + name + "'.");
			e.printStackTrace();
		}
	}

	/**
	 * Removal by key is rejected; rows are removed through the proxy's remove.
	 */
	public void remove(Object o) throws RemoveException, EJBException {
		throw new IllegalStateException("Método não suportado.");
	}

	/**
	 * Clears the caches without passivation, then rebuilds the shared instance and reloads the
	 * name, commit type and config from the new DAO. Access locks and the write history are kept.
	 */
	public void resetDAO(EntityDAO dao) {
		acessManager.cleanCache();
		this.dao = dao;
		this.commitType = dao.getEntity().getCommitType();
		this.sharedEntityInstance = new EntityInstance(dao);
		JapeEntityContext ctx = new JapeEntityContext(sharedEntityInstance);
		sharedEntityInstance.setEntityContext(ctx);
		this.name = dao.getEntity().getFullName();
		this.containerConfig = dao.getEntity().getContainerConfig();
	}

	public LockDump generateLockDump() {
		return this.acessManager.generateLockDump();
	}

	/**
	 * Used only for the check made inside getCurrentSession; the returned session is discarded.
	 */
	private void assertOpenSession() {
		JapeSession.getCurrentSession();
	}

	/**
	 * A failed lookup or a missing TransactionManager gives IllegalStateException. No current
	 * transaction, or any status other than STATUS_ACTIVE (STATUS_MARKED_ROLLBACK, for example),
	 * gives PersistenceError.
	 */
	private void assertOpenTransaction() {
		TransactionManager txm = null;
		try {
			txm = TXManagerUtil.lookup();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		if (txm == null) {
			throw new IllegalStateException("TransactionManager not found");
		}

		// With no current transaction the status stays STATUS_UNKNOWN and fails the check below.
		int txStatus = Status.STATUS_UNKNOWN;
		try {
			Transaction tx = txm.getTransaction();
			if (tx != null) {
				txStatus = tx.getStatus();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		if (txStatus != Status.STATUS_ACTIVE) {
			throw new PersistenceError("Operação requer uma transação ativa.");
		}
	}

	private Collection buildProxiesFromFoundPks(Collection pks) throws FinderException {
		Collection result = new ArrayList();
		Iterator ite = pks.iterator();
		while (ite.hasNext()) {
			result.add(new EntityProxy((EntityPrimaryKey) ite.next()));
		}
		return result;
	}

	/*
	 * PRIVATE SECTION
	 */

	private Object executeWithRecovery(RunWithRecovery run) throws Exception {
		// Runs the body at most twice. If getFromRootCause finds a PersistenceRecoverableException
		// after the first try, the entity is restarted through EntityFacade and the body runs
		// again. Example: try 1 fails recoverably, so the entity restarts; try 2 fails
		// recoverably, tries is 2, and the recoverable's cause is thrown, wrapped in Exception if
		// it is not an Exception. Non-recoverable failures are rethrown at once.
		int tries = 0;
		for (;;) {
			tries++;
			try {
				return run.runIt();
			} catch (Exception e) {
				PersistenceRecoverableException recoverable = PersistenceRecoverableException.getFromRootCause(e);
				if (recoverable != null) {
					if (tries >= 2) {
						// gives it up
						Throwable rootCause = recoverable.getCause();
						if (rootCause instanceof Exception) {
							throw (Exception) rootCause;
						} else {
							throw new Exception(rootCause);
						}
					} else {
						// restart entity
						EntityMetaData entity = dao.getEntity();
						String mdProvider = entity.getMetaDataProvider().getName();
						EntityFacade ef = new EntityFacade(mdProvider);
						ef.restartEntity(entity.getName());
					}
				} else {
					// it's not recoverable, just rethrow
					throw e;
				}
			}
		}
	}

	/**
	 * lastSync is what stateTimedOut measures for commit type 3.
	 */
	private void loadEntity(JapeEntityContext ctx) throws Exception {
		ctx.instance.ejbLoad();
		ctx.lastSync = System.currentTimeMillis();
	}

	/**
	 * Exclusive per-key lock kept in entityLockMap, apart from the access locks. A different
	 * session holding pk makes this one wait in 250 ms steps, checking for a deadlock and its own
	 * timeout each round; it registers with GlobalLockRegistry again only when the owner changes.
	 * A request from the owner itself is a no-op.
	 */
	private void obtainEntityLock(EntityPrimaryKey pk) throws Exception {
		JapeSession currentJapeSession = JapeSession.getCurrentSession();
		synchronized (entityLockMap) {
			JapeSession lockOwnerSession = (JapeSession) entityLockMap.get(pk);
			boolean needRegistryLock = true;
			if (lockOwnerSession != null) {
				// Verifica se a sessao que possui o lock eh a mesma sessao requisitante
				if (!currentJapeSession.getUid().equals(lockOwnerSession.getUid())) {
					// Informa que esta esperando por alguém
					SessionManager.setLockWaitingInfo(currentJapeSession, this, pk);
					String lastLockOwnerSessionID = "";
					// Esperando que a sessao dona dos locks libere-os
					while (lockOwnerSession != null) {
						if (!lastLockOwnerSessionID.equals(lockOwnerSession.getUid())) {
							lastLockOwnerSessionID = lockOwnerSession.getUid();
							// Checa por DeadLock
							try {
								GlobalLockRegistry.getSingleton().registryWaitingSession(currentJapeSession, lockOwnerSession);
							} catch (DeadLockError derror) {
								throwLockError(currentJapeSession, derror.getTargetSession(), pk);
							}
						}
						// Aguarda no maximo 250(ms)
						entityLockMap.wait(250);
												
						// Verifica se a sessao esta em DeadLock
						JapeSession deadLockSession = SessionManager.getDeadLockSession(currentJapeSession);
						if (deadLockSession != null) {
							throwLockError(currentJapeSession, deadLockSession, pk);
						}
						
						// Verifica se a sessao sofreu timeout
						if (SessionManager.isTimedOut(currentJapeSession)) {
							StringBuffer buf = new StringBuffer();
							buf.append("Timeout de sessão Jape enquanto esperava por lock: ");
							buf.append("[").append(currentJapeSession.getUid()).append("] ").append(pk).append("-> [").append(
									lockOwnerSession.getUid()).append("]");
							buf.append("\nLock Owner Stacktrace:\n").append(lockOwnerSession.getSessionInfo().registryStackTrace);
							buf.append("-----------------------------------");
							dao.logAnyway(buf.toString());
							throw new PersistenceError("Timeout de sessão Jape enquanto esperava por lock:");
						}
						
						// Captura uma nova sessao que possa estar esperando o mesmo recurso
						lockOwnerSession = (JapeSession) entityLockMap.get(pk);
					}
					// Apos ganhar o lock, informa que nao esta mais em modo de espera e se des-registra do registrador de bloqueios
					SessionManager.clearLockWaitingInfo(currentJapeSession);
					GlobalLockRegistry.getSingleton().unregistryWaitingSession(currentJapeSession);
				} else {
					needRegistryLock = false;
				}
			}
			if (needRegistryLock) {
				entityLockMap.put(pk, currentJapeSession);
				currentJapeSession.enlist(pk, this);
			}
			// Monitor sera liberado ao final do bloco sincronizado
		}
	}

	/**
	 * Takes the access lock before touching the cache, then activates or reloads the context and
	 * enlists the key under the context's monitor. Example for commit type 3 with a 30000 ms cache
	 * timeout: a context synced at t=0 is reloaded on an access at t=30000 if fewer than two
	 * sessions read it; otherwise it is served as is.
	 */
	private JapeEntityContext prepareEntityContext(EntityPrimaryKey pk, boolean forWrite) throws Exception {
		JapeSession session = JapeSession.getCurrentSession();
		acessManager.obtainAcessLock(pk, forWrite);
		long now = System.currentTimeMillis();

		// Bloco sincronizado evita que a mesma instancia seja ativada/carregada simultaneamente
		JapeEntityContext ctx = acessManager.getEntityFromCache(pk);
		synchronized (ctx) {
			// firstEnlist lets commit types 1 and 2 reload once per session, on its first access
			// to the key.
			boolean firstEnlist = session.enlist(pk, this);
			if (!(ctx.activated)) {
				ctx.instance.ejbActivate();
				ctx.activated = true;
				loadEntity(ctx);
			} else {
				// Então a instância já está ativa
				switch (commitType) {
				case 0: // Nunca é preciso dar reload
					break;
				case 1:
				case 2: // Carrega no 1o acesso da sessão ou se houver load pendente
					if (firstEnlist || hasPendingLoadOnCache(session, pk)) {
						loadEntity(ctx); 
					}
					break;
				case 3: // Verifica se está na hora de dar o reload
					// The reload is skipped while two or more sessions read the key, so its state
					// does not change under a concurrent reader.
					if (stateTimedOut(now, ctx) && acessManager.getReadersCount(pk) < 2) {
						loadEntity(ctx);
					}
					break;
				default:
					throw new IllegalStateException("Commit-type desconhecido para entidade '" + dao.getEntity().getName() + "': "
							+ dao.getEntity().getCommitType());
				}
			}
			// adjustCaches compares this to the configured max idle time.
			ctx.lastAcess = now; // Guarda o último acesso a esta entidade
		}
		return ctx;
	}

	/**
	 * Looks up pk in the current session's load-on-find cache for this entity; without such a
	 * cache the answer is false.
	 */
	private boolean hasPendingLoadOnCache(JapeSession session, EntityPrimaryKey pk) {
		Map finderCache = JapeSession.getCurrentSession().getFromLoadOnFindCache(dao.getEntity());
		if (finderCache != null) {
			return finderCache.containsKey(pk);				
		}
		return false;
	}

	/**
	 * Verifica se o estado carregado expirou, segundo o timeout de cache da
	 * entidade ou, se este for zero, a taxa de refresh do container.
	 */
	private boolean stateTimedOut(long now, JapeEntityContext ctx) {
		// Example: with a cache timeout of 0 and a refresh rate of 10000 ms, a context synced at
		// t=5000 has expired at now=15000, since 10000 >= 10000.
		return (now - ctx.lastSync) >= (dao.getEntity().getCacheTimeout() == 0 ? containerConfig.getCommitTypeDRefreshRate() : dao.getEntity()
				.getCacheTimeout());
	}

	/**
	 * Passes a FinderException through and wraps anything else, keeping its message and cause.
	 */
	private void throwAsFinderException(Throwable e) throws FinderException {
		if (e instanceof FinderException) {
			throw (FinderException) e;
		} else {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Bound to one EntityInstance for its whole life. pk, activated, lastAcess and lastSync are
	 * container bookkeeping that reset clears when the context returns to the pool. Most
	 * EntityContext operations throw IllegalStateException.
	 */
	public class JapeEntityContext implements EntityContext, Serializable {
		private EntityInstance instance;
		private EntityPrimaryKey pk;
		private boolean activated;
		private long lastAcess; // ultimo acesso
		private long lastSync; // ultimo load

		public JapeEntityContext(EntityInstance instance) {
			this.instance = instance;
			lastAcess = System.currentTimeMillis();
		}

		/* Não suportado */
		public Identity getCallerIdentity() {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public Principal getCallerPrincipal() {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public EJBHome getEJBHome() throws IllegalStateException {
			throw new IllegalStateException("Não existe interface remota para esta entidade. Use 'getEJBLocalHome'");
		}

		public EJBLocalHome getEJBLocalHome() throws IllegalStateException {
			return EntityContainer.this;
		}

		/**
		 * Returns a new proxy for the current pk on each call.
		 */
		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return new EntityProxy(pk);
		}

		/* Não suportado */
		public EJBObject getEJBObject() throws IllegalStateException {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public Properties getEnvironment() {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public TimerService getTimerService() throws IllegalStateException {
			throw new IllegalStateException("Método não suportado.");
		}

		public EntityInstance getInstance() {
			return instance;
		}

		public Object getPrimaryKey() throws IllegalStateException {
			return pk;
		}

		/* Não suportado */
		public boolean getRollbackOnly() throws IllegalStateException {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public UserTransaction getUserTransaction() throws IllegalStateException {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public boolean isCallerInRole(String arg0) {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Não suportado */
		public boolean isCallerInRole(Identity arg0) {
			throw new IllegalStateException("Método não suportado.");
		}

		/* Reseta as propriedades para um novo uso (provavelmente do cache). */
		public void reset() {
			pk = null;
			activated = false;
			lastAcess = 0;
			lastSync = 0;
		}

		public void setPk(EntityPrimaryKey pk) {
			this.pk = pk;
		}

		/* Não suportado */
		public void setRollbackOnly() throws IllegalStateException {
			throw new IllegalStateException("Método não suportado.");
		}
	}

	/**
	 * Builds a deadlock description and prints both sessions' open and close times and
	 * registration stack traces to standard output, then throws DeadLockError. The lock is direct
	 * when the other session has enlisted the key this one waits for. It is false when this
	 * session has not enlisted the key the other waits for.
	 */
	private void throwLockError(JapeSession thisSession, JapeSession deadlyLockedSession, EntityPrimaryKey key) throws PersistenceException {
		SessionManager.LockWaitingInfo deadlyLockedWaitingInfo = SessionManager.getLockWaitingInfo(deadlyLockedSession);
		SessionManager.LockWaitingInfo thisSessionWaitingInfo = SessionManager.getLockWaitingInfo(thisSession);

		StringBuffer errBuf = new StringBuffer();
		boolean thisSessionIsReallyOwner = thisSession.isEnlisted(deadlyLockedWaitingInfo.getKey(), deadlyLockedWaitingInfo.getContainer());

		boolean isDirectLock = deadlyLockedSession.isEnlisted(thisSessionWaitingInfo.getKey(), thisSessionWaitingInfo.getContainer());

		// Tells a first detection apart from a session that SessionManager had already marked as
		// deadlocked.
		if (SessionManager.getDeadLockSession(thisSession) == null) {
			// Essa sessao estah sendo marcada como deadlocked neste instante
			if (thisSessionIsReallyOwner) {
				errBuf.append("DeadLock").append(isDirectLock ? " direto" : " indireto").append(" detectado :");
			} else {
				errBuf.append("Falso DeadLock").append(isDirectLock ? " direto" : " indireto").append(" detectado :");
			}
		} else {
			// Essa sessao jah foi identificada como deadlocked anteriormente
			if (thisSessionIsReallyOwner) {
				errBuf.append("Sessão cancelada por DeadLock").append(isDirectLock ? " direto" : " indireto").append(":");
			} else {
				errBuf.append("Sessão cancelada por Falso DeadLock").append(isDirectLock ? " direto" : " indireto").append(":");
			}
		}
		errBuf.append('[').append(thisSession.getUid()).append("] ");
		errBuf.append(name).append(':').append(key.toString());
		errBuf.append(" -> ");
		errBuf.append('[').append(deadlyLockedSession.getUid()).append("] ");
		errBuf.append(deadlyLockedWaitingInfo.getContainer().getName()).append(':').append(deadlyLockedWaitingInfo.getKey().toString());
		
		System.out.println("------------------\\/ informações de Deadlock \\/-----------------------");
		System.out.println("Abertura requisitora: " + thisSession.getStartTime());
		System.out.println("Fechamento requisitora: " + thisSession.getCloseTime());
		System.out.println("Tipo: " + (isDirectLock ? "direto" : "indireto"));
		System.out.println("STACKTRACE sessão requisitora:");
		System.out.println(thisSession.getSessionInfo().registryStackTrace);
		System.out.println("");
		System.out.println("Abertura dona: " + deadlyLockedSession.getStartTime());
		System.out.println("Fechamento dona: " + deadlyLockedSession.getCloseTime());
		System.out.println("STACKTRACE sessão dona do lock:");
		System.out.println(deadlyLockedSession.getSessionInfo().registryStackTrace);
		System.out.println("-------------------/\\ informações de Deadlock /\\-----------------------");	
			
		DeadLockError error = new DeadLockError(null);
		throw error;
		
	}
}
