/*
 * Keeps one persistence session per thread and manages the JDBC connections, entity locks and JTA
 * transaction binding that go with it. The static open methods create the session and a root
 * SessionHandle on the first call on a thread; later calls push nested handles onto the same
 * stack, and each handle must be closed in LIFO order. When an active JTA transaction is found,
 * the session binds to it and registers a TXListener, whose afterCompletion closes that
 * transaction's connections, releases enlisted locks and resets the transaction state.
 * openJDBCConnection caches connections per transaction id and datasource name in one holder
 * handle, so nested handles share them. A static wait-for graph, guarded by one lock, detects
 * deadlocks between sessions and picks which session fails.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.DeadLockError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.ReusedConnectionProxy;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.ConnectionStatsInfo;
import br.com.meldaria.jape.util.DataSourceInfo;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ejb.EntityBean;
import javax.ejb.SessionBean;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;


/**
 * Found through the currentSession ThreadLocal rather than passed around. equals and hashCode
 * compare only uid, so two sessions count as equal exactly when their uid strings match.
 */
public class JapeSession implements Serializable {


    /**
     * Holds the thread's session. open(OpenProperties) and SuspendHandle.resume set it; the static
     * close, root handle close, suspend and closeForcibly remove it.
     */
    private static ThreadLocal currentSession = new ThreadLocal();

    /**
     * Compared numerically in checkForDeadLock. When two sessions form a wait cycle, the one with
     * the smaller number is the one that fails. A new session starts at NORMAL_PRIORITY.
     */
    public static int LOW_PRIORITY = 0;
    public static int NORMAL_PRIORITY = 1;
    public static int HIGH_PRIORITY = 2;

    /**
     * Fully qualified interface names, compared as strings with the interfaces of classes found on
     * the call stack.
     */
    private static final String SESSIONBEAN_CLASS_NAME = SessionBean.class.getName();
    private static final String ENTITYBEAN_CLASS_NAME = EntityBean.class.getName();

    /**
     * Maps a session uid to the WaitInfo of that waiting session. Every read and write takes the
     * lock on this map, and the two collections below are used only while that lock is held.
     */
    private static final Map waitingSessions = new HashMap();
    /**
     * Uids of the sessions on the current depth-first path of checkForDeadLock. Recursion stops at
     * a session already in this set, so cycles that do not pass through the claiming session
     * cannot loop forever.
     */
    private static final Set waitingSessionsTraverse = new HashSet();
    /**
     * WaitInfo stack that mirrors waitingSessionsTraverse, pushed and popped in step with it.
     * logDeadLockState prints it as the path to the cycle.
     */
    private static final List pathToDeadLock = new ArrayList();

    /**
     * When the system property is true, each SessionHandle records an Exception at construction.
     * Its stack is printed on a double close, on a handle left open, or when the handle stack is
     * popped in the wrong order.
     */
    private static final boolean TRACE_HANDLE_LIFE_CYCLE = Boolean.getBoolean("jape.trace.session.handle.lifecycle");

    /**
     * Maximum number of retries after a database deadlock in execWithTX. The default is 0, and
     * with 0 execWithTX never retries, because it requires a value greater than 0.
     */
    private static final int TX_DEAD_LOCK_MAX_RETRY = Integer.parseInt(
            System.getProperty("jape.manual-tx.deadlock.max-retry", "0")
    );

    /**
     * Milliseconds execWithTX sleeps before each retry. The default is 1000.
     */
    private static final long SLEEP_BETWEEN_TX_RETRY = Long.parseLong(
            System.getProperty("jape.tx.sleep.between.retry", "1000")
    );

    /**
     * Comma-separated datasource names read by TXListener.beforeCompletion. When the property is
     * unset this is null and that step is skipped.
     */
    private static final String callBeforeCommitDBProcedure = System.getProperty("jape.ds.call.before.commit.proc");

    /**
     * Maps an entity's full name to a data map that addToLoadOnFindCache merges into.
     */
    private Map loadOnFindCache;
    private Thread ownerThread;
    private JapeSession deadLockSession;
    /**
     * Maps a container name to the LockList of keys enlisted in it. enlist and clean synchronize
     * on this map itself.
     */
    private Map lockListByContainerName;
    private Map properties;
    private SessionManager.SessionInfo sessionInfo;
    /**
     * SessionHandles opened on this session, with the root at the bottom. The top is the handle of
     * the innermost open call.
     */
    private Stack handleStack;
    private String uid;
    private String globalID;
    /**
     * True from the moment bindToCurrentTransaction finds an active transaction until
     * TXListener.afterCompletion resets it. While true, close defers lock release to the
     * transaction.
     */
    private boolean hasTransaction;
    private boolean internalOpen;
    /**
     * Changed only by SessionHandle.setPriorityLevel, and it applies to the whole session, not to
     * one handle.
     */
    private int priorityLevel = NORMAL_PRIORITY;
    private int reuseCount;
    /**
     * Stays 0 until the root handle closes. dumpSession prints "NOT CLOSED" while it is 0.
     */
    private long closeTime;
    private long startTime;
    private boolean canTimeout;
    /**
     * Set true by clean and reset to false by enlist. doAfterCloseDelayed releases locks only
     * while this is false.
     */
    private boolean locksWereReleased;
    /**
     * Used as a set: only the keys matter, and every value is stored as null.
     */
    private Map pessimisticLock;
    /**
     * Per-transaction values. addTxProperty and getTxProperty require a bound transaction, and
     * afterCompletion clears the map.
     */
    private Map txProperties;
    private Collection closeListeners;
    /**
     * Runnables that only releaseLocksForcibly runs, after its own lock cleanup.
     */
    private Collection txLockUnlockers;
    /**
     * Hex MD5 of the opening stack text from generateStackTraceInfo, so sessions opened from the
     * same call path share this id.
     */
    private String stackTraceID;
    private String openStackTrace;
    private String userID;
    /**
     * Maps entity name to a map of primary key to update count. It is created lazily by
     * registryUpdateForEntity.
     */
    private Map updateCounterPerEntity;
    /**
     * Maps entity name to a map of primary key to a list of WeakReferences to VOs, filled by
     * registryVOLoad.
     */
    private Map voReferencesPerEntity;
    private AtomicBoolean timedout;
    /**
     * Holds keys of the form entityName + ".insert".
     */
    private Set ignoreEntityEvents;
    /**
     * Stays -1 until the root open sets it from SessionManager.Timeout. A handle can change it
     * later with setSessionTimeout.
     */
    private long sessionTimeout = -1;
    private Map runtimeConfigPerEntity;
    /**
     * Id of the bound transaction, "tx#" plus its identity hash. Nested opens compare it with the
     * thread's current transaction. Null when there is no transaction.
     */
    private String boundTXId;
    /**
     * Set by execWithFakeTX so that execWithTX rolls back instead of committing. afterCompletion
     * resets it.
     */
    private boolean fakeTransaction;
    private OpenProperties openProperties;
    /**
     * Maps entity name to the calculated-field group names switched off for this session.
     */
    private Map<String, Set<String>> turnOffFieldGroup = new HashMap<>();
    /**
     * Names of the datasources that got a cached connection while a transaction was bound.
     * beforeCompletion reads them and afterCompletion clears them.
     */
    private Set currentTransactionDatasources = new HashSet();
    private AtomicBoolean interrupted = new AtomicBoolean(false);

    public boolean isFakeTransaction() {
        return fakeTransaction;
    }

    /**
     * Only open(OpenProperties) calls this. The uid comes from UIDGenerator and gets a "userID@"
     * prefix when a user is known: for user "u1" and id "X9" the uid becomes "u1@X9". The owner
     * thread and the opening stack are the constructing thread's.
     */
    private JapeSession(String userID) {
        properties = new HashMap();
        lockListByContainerName = new HashMap();
        loadOnFindCache = new HashMap();
        ignoreEntityEvents = new HashSet();

        JapeSessionLifeCycle sessionLifeCycle = Jape.getSingleton().getSessionLifeCycle();

        uid = UIDGenerator.getNextID();
        timedout = new AtomicBoolean();
        this.userID = userID;

        // An explicit userID wins. The lifecycle is asked only when none was given, and if it has
        // none too, the uid gets no prefix.
        if( this.userID == null && sessionLifeCycle != null ) {
            this.userID = sessionLifeCycle.getUserID();
        }
        if (this.userID != null) {
            uid = this.userID + '@' + uid;
        }

        this.startTime = System.currentTimeMillis();
        handleStack = new Stack();
        canTimeout = true;
        ownerThread = Thread.currentThread();
        StackTraceInfo si = generateStackTraceInfo(ownerThread);
        this.stackTraceID = si.uid;
        this.openStackTrace = si.stacktrace;
        txProperties = new HashMap();
        runtimeConfigPerEntity = new HashMap();
    }

    /**
     * Only sets a flag. getCurrentSession and thisSessionIsWaitingFor then throw, and a root close
     * releases locks as not committed.
     */
    public void interrupt() {
        interrupted.set(true);
    }

    public boolean isInterrupted() {
        return interrupted.get();
    }

    /**
     * Returns def when the entity has no map or the map lacks propName. A key stored with a null
     * value returns null, not def.
     */
    public Object getRuntimeConfig(String entityName, String propName, Object def) {
        Map byEntity = (Map) runtimeConfigPerEntity.get(entityName);
        if (byEntity != null) {
            if (!byEntity.containsKey(propName)) {
                return def;
            }
            return byEntity.get(propName);
        }
        return def;
    }

    /**
     * getCurrentSession throws when there is no usable session. The JTA transaction is suspended
     * only if this session is bound to one. Clearing the ThreadLocal makes the next open() on this
     * thread create a fresh session. The returned handle restores both on resume.
     */
    public static SuspendHandle suspend() throws Exception {
        JapeSession session = getCurrentSession();
        Transaction tx = null;

        if(session.hasTransaction) {
            tx = TXManagerUtil.lookup().suspend();
        }

        currentSession.remove();
        SuspendHandle sh = new SuspendHandle();
        sh.suspendedSession = session;
        sh.tx = tx;
        return sh;
    }

    public void turnOffCalculatedFieldByGroup(String entityName, String groupName) {
        // Creates the set for the entity on first use. Adding the same group twice keeps one
        // entry.
        Set<String> g = turnOffFieldGroup.get(entityName);
        if (g == null) {
            turnOffFieldGroup.put(entityName, g = new HashSet<>());
        }
        g.add(groupName);
    }

    /**
     * Returns null, not an empty set, when no group was turned off for the entity.
     */
    public Set<String> getTurnOffCalculatedFields(String entityName) {
        return turnOffFieldGroup.get(entityName);
    }


    // Runs the body in a new session and transaction while the caller's session is suspended.
    public static Object execWithAutonomousTX(NewTXBody r) throws Exception {
        // A final copy so the anonymous TXBlock below can capture the body.
        final NewTXBody r0 = r;

        Object result = null;
        // suspend runs before the outer try, so if it throws there is nothing to resume.
        SuspendHandle sh = suspend();
        try {
            SessionHandle hnd = null;
            try {
                // Creates a new root session, because suspend removed the caller's session from
                // the ThreadLocal.
                hnd = open();
                // Carries the body's return value out of the anonymous TXBlock.
                final FinalWrapper result0 = new FinalWrapper();
                // execWithTX returns false when the body throws CanceledTransactionException.
                // result then stays null and the method returns null.
                hnd.execWithTX(new TXBlock() {
                    public void doWithTx() throws Exception {
                        result0.setWrapperReference(r0.run());
                    }
                });
                result = result0.getWrapperReference();
            } finally {
                // close(SessionHandle) accepts null, which is what hnd still holds if open()
                // threw.
                JapeSession.close(hnd);
            }
        } finally {
            if (sh != null) {
                // Runs even when the body failed. It puts back the caller's session and
                // transaction, and throws if another session is current on the thread.
                sh.resume();
            }
        }
        return result;
    }

    /**
     * Creates the entity's map on first use. A later value for the same propName replaces the
     * earlier one.
     */
    public void setRuntimeConfig(String entityName, String propName, Object value) {
        Map byEntity = (Map) runtimeConfigPerEntity.get(entityName);
        if (byEntity == null) {
            byEntity = new HashMap();
            runtimeConfigPerEntity.put(entityName, byEntity);
        }
        byEntity.put(propName, value);
    }

    public void markAsTimedout() {
        timedout.set(true);
    }

    public boolean hasTimedout() {
        return timedout.get();
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void ignoreInsertionEntityEvents(String entityName) {
        // For entity "Order" the stored key is "Order.insert". mustIgnoreInsertionEvents checks
        // the same form.
        ignoreEntityEvents.add(entityName + ".insert");
    }

    public boolean mustIgnoreInsertionEvents(String entityName) {
        return ignoreEntityEvents.contains(entityName + ".insert");
    }

    /**
     * Appends a readable diagnostic block to buf. The current stack is the owner thread's, not the
     * caller's. RUNNING_TIME is in seconds, so 2500 ms prints 2.5.
     */
    public void dumpSession(StringBuffer buf) {
        long runningTime = System.currentTimeMillis() - startTime;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        buf.append("\nSESSION_ID: ").append(uid).append(" THREAD_NAME: ").append(ownerThread.getName()).append(" THREAD_ID: ").append(ownerThread.getId());
        buf.append("\nOPEN_TIME: ").append(sdf.format(new Date(startTime)));
        buf.append("\nRUNNING_TIME: ").append(runningTime / 1000.0).append(" (secs)");
        buf.append("\nCLOSE_TIME: ").append((closeTime > 0) ? sdf.format(new Date(closeTime)) : "NOT CLOSED");
        buf.append("\nTIMEDOUT: ").append(timedout.get());
        buf.append("\nCANTIMEOUT: ").append(canTimeout);
        buf.append("\nLK_RELEASED: ").append(locksWereReleased);
        buf.append("\nLKD_ENTITIES: ").append(lockListByContainerName.size());
        buf.append("\nHAS_TX: ").append(hasTransaction);
        buf.append("\nOPEN_STACK_TRACE:\n").append(openStackTrace);
        buf.append("\n\nCURRENT_STACK_TRACE:");

        StackTraceElement[] stackElement = ownerThread.getStackTrace();

        for (int i = 0; i < stackElement.length; ++i) {
            buf.append("\n\t").append(stackElement[i].toString());
        }

        buf.append("\n\nWAITINGS:\n");
        // Locks the shared static map, because other threads' sessions change it in
        // thisSessionIsWaitingFor.
        synchronized (waitingSessions) {
            WaitInfo wi = (WaitInfo) waitingSessions.get(getUid());
            if (wi != null) {
                buf.append("\tWAITING FOR: ").append(wi.resourceName);

                for (Iterator ite = wi.waitingSessions.iterator(); ite.hasNext(); ) {
                    JapeSession s = (JapeSession) ite.next();
                    buf.append("\n\t").append(s.getUid());
                }
            } else {
                buf.append("\tNO WAITINGS");
            }
        }
        buf.append("\n*********");
        buf.append(" END DUMP OF " + uid);
    }

    /**
     * Returns 0 when the entity or key has no count yet. Otherwise it returns the number of
     * registryUpdateForEntity calls for that key.
     */
    public Integer getUpdateCounterForEntity(String entityName, EntityPrimaryKey key) {
        if (updateCounterPerEntity != null) {
            Map entities = (Map) updateCounterPerEntity.get(entityName);
            if (entities != null) {
                Integer i = (Integer) entities.get(key);
                if (i != null) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Does nothing without a bound transaction. If the entity's runtime config switches
     * propagation off, the VO is marked unplugged. VOs already unplugged or already registered are
     * skipped. Otherwise a weak reference is filed under entity and primary key, and the flag
     * stops a second call from adding the same VO again.
     */
    public void registryVOLoad(String entityName, DynamicVO vo) {
        if( !hasTransaction ) return;
        // Propagation defaults to TRUE when no runtime config is set for the entity.
        Boolean mustRegistryLoad = (Boolean) getRuntimeConfig(entityName,
                KNOWN_RUNTIME_PROPERTIES.PROPAGATE_UPDATE_TO_LOADED_VOS, Boolean.TRUE);
        if (!mustRegistryLoad) {
            vo.setProperty("_$unplugged_vo", Boolean.TRUE);
        } else if( (Boolean) vo.getProperty("_$unplugged_vo") ) {
        } else if( (Boolean) vo.getProperty("_$loaded_on_this_session_flag_") ) {
        } else {
            if (voReferencesPerEntity == null) {
                voReferencesPerEntity = new HashMap();
            }
            Map vosPerPrimaryKey = (Map) voReferencesPerEntity.get(entityName);
            if (vosPerPrimaryKey == null) {
                vosPerPrimaryKey = new HashMap();
                voReferencesPerEntity.put(entityName, vosPerPrimaryKey);
            }
            Collection vosPerOneKey = (Collection) vosPerPrimaryKey.get(vo.getPrimaryKey());
            if (vosPerOneKey == null) {
                vosPerOneKey = new ArrayList();
                vosPerPrimaryKey.put(vo.getPrimaryKey(), vosPerOneKey);
            }
            // The registry does not keep the VO alive. A collected VO leaves a reference whose
            // get() returns null, and nothing here removes it.
            vosPerOneKey.add(new WeakReference(vo));
            vo.setProperty("_$loaded_on_this_session_flag_", Boolean.TRUE);
        }
    }

    /**
     * Returns the session's own list of WeakReferences, not a copy, so changes to it affect the
     * registry. When nothing is registered it returns the shared immutable empty list.
     */
    public Collection getVOsLoadedOnThisSession(String entityName, Object pk) {
        Collection result = Collections.EMPTY_LIST;
        if (voReferencesPerEntity != null) {
            Map vosPerPrimaryKey = (Map) voReferencesPerEntity.get(entityName);
            if (vosPerPrimaryKey != null) {
                Collection vosPerOneKey = (Collection) vosPerPrimaryKey.get(pk);
                if (vosPerOneKey != null) {
                    return vosPerOneKey;
                }
            }
        }
        return result;
    }

    /**
     * Marks the VO as unplugged and removes its weak reference, matching by identity. Only the
     * first match is removed, and a null vo is ignored.
     */
    public void registryAsUnpluggedVO(String entityName, DynamicVO vo) {
        if (vo == null) return;
        vo.setProperty("_$unplugged_vo", Boolean.TRUE);
        if (voReferencesPerEntity != null) {
            Map vosPerPrimaryKey = (Map) voReferencesPerEntity.get(entityName);
            if (vosPerPrimaryKey != null) {
                Collection vosPerOneKey = (Collection) vosPerPrimaryKey.get(vo.getPrimaryKey());
                if (vosPerOneKey != null) {
                    for (Iterator ite = vosPerOneKey.iterator(); ite.hasNext(); ) {
                        WeakReference wr = (WeakReference) ite.next();
                        DynamicVO other = (DynamicVO) wr.get();
                        if (other == vo) {
                            ite.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The first update of a key stores 1 and each later one adds 1, so three calls give 3 from
     * getUpdateCounterForEntity.
     */
    public void registryUpdateForEntity(String entityName, EntityPrimaryKey key) {
        if (updateCounterPerEntity == null) {
            updateCounterPerEntity = new HashMap();
        }
        Map entities = (Map) updateCounterPerEntity.get(entityName);
        if (entities == null) {
            entities = new HashMap();
            updateCounterPerEntity.put(entityName, entities);
        }
        Integer count = (Integer) entities.get(key);
        if (count == null) {
            count = 1;
        } else {
            count = count + 1;
        }
        entities.put(key, count);
    }

    public boolean canTimeout() {
        return canTimeout;
    }

    /**
     * The list is created on first use. The runnables run only in releaseLocksForcibly, in the
     * order they were added.
     */
    public void registryTXLockUnlocker(Runnable r) {
        if (txLockUnlockers == null) {
            txLockUnlockers = new ArrayList();
        }
        txLockUnlockers.add(r);
    }

    /**
     * The root handle's close runs these before locks are cleaned. One try wraps the whole loop,
     * so after a listener throws, the ones after it do not run.
     */
    public void addCloseListener(Runnable r) {
        if (closeListeners == null) {
            closeListeners = new ArrayList();
        }
        closeListeners.add(r);
    }

    public void addPessimisticLockEntity(String fullEntityName) {
        if (pessimisticLock == null) {
            pessimisticLock = new HashMap();
        }
        // The value is always null; usePessimisticLock tests only whether the key is present.
        pessimisticLock.put(fullEntityName, null);
    }

    public boolean usePessimisticLock(String fullEntityName) {
        return pessimisticLock != null && pessimisticLock.containsKey(fullEntityName);
    }

    /**
     * The first call stores the given map itself as the entity's entry. Later calls putAll into
     * that same map, so the first caller's map receives the later data.
     */
    public void addToLoadOnFindCache(EntityMetaData entity, Map data) {
        Map byEntity = (Map) loadOnFindCache.get(entity.getFullName());
        if (byEntity == null) {
            loadOnFindCache.put(entity.getFullName(), data);
        } else {
            byEntity.putAll(data);
        }
    }

    public Map getFromLoadOnFindCache(EntityMetaData entity) {
        return (Map) loadOnFindCache.get(entity.getFullName());
    }

    public boolean equals(Object obj) {
        return obj instanceof JapeSession && ((JapeSession) obj).uid.equals(uid);
    }

    public int hashCode() {
        return uid.hashCode();
    }

    public String toString() {
        return "JapeSession:" + uid;
    }

    /**
     * Clears the ThreadLocal without popping handles or unregistering the session. It releases
     * locks as successful only when no transaction is bound; with one bound,
     * TXListener.afterCompletion releases them.
     */
    public static void close() {
        JapeSession session = (JapeSession) currentSession.get();
        currentSession.remove();

        if (session != null && !session.hasTransaction) {
            session.clean(true);
        }
    }

    /**
     * Null is ignored, which lets finally blocks call it even when open failed.
     */
    public static void close(SessionHandle hnd) {
        if (hnd != null) {
            hnd.close();
        }
    }

    /**
     * Checks run in order: no session, then timed out, then interrupted, each throwing
     * PersistenceError. For the last two, the opening stack trace is printed to stdout when
     * sessionInfo has one.
     */
    public static JapeSession getCurrentSession() {
        JapeSession session = (JapeSession) currentSession.get();
        if (session == null) {
            throw new PersistenceError("Não existe uma sessão JAPE aberta.");
        } else if (session.hasTimedout()) {
            if (session.sessionInfo != null && session.sessionInfo.getOpenStackTrace() != null) {
                System.out.println("getCurrentSession() para Sessão Jape expirada. Open StackTrace:\n" + session.sessionInfo.getOpenStackTrace());
            } else {
                System.out.println("getCurrentSession() para Sessão Jape expirada. Sem informações sobre Stacktrace de abertura\n");
            }
            throw new PersistenceError("JapeSession timeout.");
        } else if (session.isInterrupted()) {
            if (session.sessionInfo != null && session.sessionInfo.getOpenStackTrace() != null) {
                System.out.println("getCurrentSession() para Sessão Jape interrompida. Open StackTrace:\n" + session.sessionInfo.getOpenStackTrace());
            } else {
                System.out.println("getCurrentSession() para Sessão Jape interrompida. Sem informações StackTrace de abertura\n");
            }
            throw new PersistenceError("JapeSession interrupted.");
        }
        return session;
    }

    public static Map getProperties() {
        JapeSession session = getCurrentSession();
        // Returns a copy, so changing the result does not change the session's properties.
        return new HashMap(session.properties);
    }

    public static Object getProperty(String name) {
        JapeSession session = getCurrentSession();
        return session.properties.get(name);
    }

    public static Object getProperty(String name, Object defaultValue) {
        JapeSession session = getCurrentSession();
        // Checks containsKey, so a key stored with a null value returns null rather than
        // defaultValue.
        return session.properties.containsKey(name) ? session.properties.get(name) : defaultValue;
    }

    public static String getPropertyAsString(String name) {
        Object value = getProperty(name);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * A value that is not already a BigDecimal is converted through toString: Integer 5 gives "5"
     * and then 5. Text that does not parse throws NumberFormatException. A missing property
     * returns null.
     */
    public static BigDecimal getPropertyAsBigDecimal(String name) {
        Object value = getProperty(name);
        if (value != null) {
            if (!(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            }
            return (BigDecimal) value;
        }
        return null;
    }

    /**
     * A null result, whether stored or from the default, becomes FALSE. Other values are parsed
     * from their text, so "TRUE" gives true and "yes" gives false.
     */
    public static Boolean getPropertyAsBoolean(String name, Object defaultValue) {
        JapeSession session = getCurrentSession();
        Object value = session.properties.containsKey(name) ? session.properties.get(name) : defaultValue;
        if (value == null) {
            value = Boolean.FALSE;
        } else if (!(value instanceof Boolean)) {
            value = Boolean.parseBoolean(value.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
        return (Boolean) value;
    }

    /**
     * A key stored with a null value counts as missing and throws IllegalArgumentException.
     */
    public static Object getRequiredProperty(String name) {
        JapeSession session = getCurrentSession();
        Object result = session.properties.get(name);
        if (result == null) {
            throw new IllegalArgumentException("JapeSession: Propriedade requerida não encontrada na sessão: " + name);
        }
        return result;
    }

    public static BigDecimal getRequiredPropertyAsBigDecimal(String name) {
        Object value = getRequiredProperty(name);
        if (!(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        return (BigDecimal) value;
    }

    /**
     * A plain cast, so the stored String "true" throws ClassCastException here, unlike
     * getPropertyAsBoolean.
     */
    public static Boolean getRequiredPropertyAsBoolean(String name) {
        return (Boolean) getRequiredProperty(name);
    }

    /**
     * Only checks that a session exists; unlike getCurrentSession it does not check timeout or
     * interruption.
     */
    public static boolean hasCurrentSession() {
        JapeSession session = (JapeSession) currentSession.get();
        return session != null;
    }

    /**
     * Refuses when this session is already bound. The thread's current transaction is suspended
     * and the returned Transaction is dropped, so this method never resumes it. The new
     * transaction is then bound, which registers a TXListener.
     */
    public Transaction beginTransaction() throws Exception {
        if (hasTransaction) {
            throw new PersistenceError("Já existe uma transação em andamento.");
        }

        TransactionManager tm = TXManagerUtil.lookup();
        tm.suspend();
        tm.begin();
        return bindToCurrentTransaction();
    }

    /**
     * Throws IllegalStateException when the handle stack is empty.
     */
    public boolean canReuseJDBCConnection() {
        return getTopMostHandle().canReuseJDBCConnection;
    }

    /**
     * Dissociates the thread from its transaction and drops the result. execWithTX calls it after
     * each attempt.
     */
    public void cleanContextTransaction() throws Exception {
        TransactionManager tm = TXManagerUtil.lookup();
        tm.suspend();
    }

    public boolean enlist(EntityPrimaryKey key, EntityContainer container) {
        synchronized (this.lockListByContainerName) {
            // Any new enlistment means locks are held again, so doAfterCloseDelayed will release
            // them.
            this.locksWereReleased = false;

            LockList lks = (LockList) this.lockListByContainerName.get(container.getName());
            if (lks == null) {
                lks = new LockList(container);
                this.lockListByContainerName.put(container.getName(), lks);
            }

            // put returns the previous value, so this is true only for the first enlistment of a
            // key in this container and false for a duplicate.
            return lks.enlistedEntities.put(key, key) == null;
        }
    }

    public long getCloseTime() {
        return closeTime;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public SessionManager.SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUid() {
        return uid;
    }

    public boolean isInternalOpen() {
        return internalOpen;
    }

    public static SessionHandle open() {
        return open(null, false, null);
    }

    public static SessionHandle open(boolean internalOpen) {
        return open(null, internalOpen, null);
    }

    public static SessionHandle open(String userID) {
        return open(userID, false, null);
    }

    public static SessionHandle openWithGlobalID(String globalID) {
        return open(null, false, globalID);
    }

    public static SessionHandle open(String userID, boolean internalOpen, String globalID) {
        return open(new OpenProperties().setUserID(userID).setInternalOpen(internalOpen).setGlobalID(globalID));
    }

    public OpenProperties getOpenProperties() {
        return openProperties;
    }

    /**
     * On the first call on a thread this creates the session and a root handle that can close it.
     * Later calls push a child handle that inherits the parent's settings and must be closed
     * before the parent.
     */
    public static SessionHandle open(OpenProperties op) {
        JapeSession session = (JapeSession) currentSession.get();
        SessionHandle hnd = null;

        if (session == null) {
            PersistenceTierMessages.getSingleton().popMessages();
            session = new JapeSession(op.getUserID());
            session.openProperties = op;
            session.globalID = op.getGlobalID();
            session.internalOpen = op.isInternalOpen();
            // Set before the handle is pushed and the transaction bound, so code reached from them
            // finds this session. The handle is on the stack before the try so the catch can close
            // and pop it.
            currentSession.set(session);
            hnd = session.new SessionHandle(true);
            session.handleStack.push(hnd);
            try {
                session.bindToCurrentTransaction();
                SessionManager.registrySession(session);
                long timeout = SessionManager.Timeout.getInstance().getSessionTimeout();
                hnd.setSessionTimeout(timeout);
            } catch (Exception e) {
                // If binding, registration or timeout setup fails, the root handle is closed so the thread
                // is not left with a half-opened session.
                hnd.close();
                PersistenceError.throwMe(e);
            }
            // An early connection is opened only when the session bound to a transaction at open
            // time.
            if(session.hasTransaction) {
                earlyOpenConnection();
            }

            JapeSessionLifeCycle sessionLifeCycle = Jape.getSingleton().getSessionLifeCycle();

            if( sessionLifeCycle != null ) {
                sessionLifeCycle.onOpen(session);
            }

        } else {
            hnd = session.new SessionHandle(false);
            hnd.parentHandle = session.getTopMostHandle();
            // The finder-ignore set is copied, so entries a child handle adds do not affect its
            // parent.
            hnd.canReuseJDBCConnection = hnd.parentHandle.canReuseJDBCConnection;
            hnd.findersMaxRows = hnd.parentHandle.findersMaxRows;
            Set finderListenerToIgnore = hnd.parentHandle.finderListernersToIgnore;
            if (finderListenerToIgnore != null) {
                hnd.finderListernersToIgnore = new HashSet(finderListenerToIgnore);
            }

            session.handleStack.push(hnd);
            if (!session.hasTransaction) {
                // Lets a nested handle join a transaction that began after the root handle opened.
                session.bindToCurrentTransaction();
            } else {
                String currentTXId = buildTXId(null);
                // buildTXId(null) reads the thread's current transaction. If the thread now has
                // none it returns null, so a session bound to "tx#42" fails this check too.
                if (!session.boundTXId.equals(currentTXId)) {
                    throw new PersistenceError("JapeSession: Sobreposição de transações na mesma sessão: bound='"
                        + session.boundTXId + "', current='" + currentTXId + "'"
                    );
                }
            }
        }

        return hnd;
    }

    /**
     * Does nothing when the early.connection.datasource parameter is empty or missing. The
     * connection is bound to the session's handles and closed with them. Any failure is rethrown
     * as IllegalStateException with the cause attached.
     */
    private static void earlyOpenConnection() {
        String dsToOpenConn = StringUtils.getEmptyAsNull(Jape.getSingleton().getParameter("early.connection.datasource"));
        if(dsToOpenConn != null) {
            try {
                DataSource ds = new DataSourceWrapper(dsToOpenConn);
                openJDBCConnection(dsToOpenConn, ds);
            } catch (Exception e) {
                IllegalStateException error = new IllegalStateException("Error opening early JDBC Connection: " + e.getMessage());
                error.initCause(e);
                throw error;
            }
        }
    }

    public static Connection openJDBCConnection(String dsName, DataSource ds) throws Exception {
        return openJDBCConnection(dsName, ds, true);
    }

    /**
     * Connections come from three places, in order: a DistributedTransaction's global connection,
     * a connection cached in the session's holder handle for the bound transaction and datasource,
     * or a new unshared connection. With bindNewConnectionToSession false, a cache miss falls
     * through to the unshared path.
     */
    @SuppressWarnings({"unchecked"})
    public static Connection openJDBCConnection(String dsName, DataSource ds, boolean bindNewConnectionToSession) throws Exception {
        Connection c = null;

        if(ds instanceof DataSourceInfo) {
            // A DataSourceInfo's own name replaces the dsName argument, so cache keys use that
            // name.
            dsName = ((DataSourceInfo) ds).getName();
        }

        // A thread bound to a DistributedTransaction works on that transaction's connection.
        if (DistributedTransaction.canUseGlobalConnection() && (c = DistributedTransaction.getGlobalConnection(ds, dsName)) != null) {
            return c;
        }

        if (hasCurrentSession()) {
            JapeSession session = getCurrentSession();
            if (!session.handleStack.isEmpty()) {
                SessionHandle topMostHnd = session.getTopMostHandle();
                if (topMostHnd.canReuseJDBCConnection) {
                    // A Stack iterates from bottom to top, so the reversed copy visits handles
                    // from the top down.
                    List lifoHnds = new ArrayList(session.handleStack);
                    Collections.reverse(lifoHnds);

                    // The connection is held by the oldest handle that still shares the top-most handle's context.
                    SessionHandle connectionHolder = null;
                    for (Iterator ite = lifoHnds.iterator(); ite.hasNext(); ) {
                        SessionHandle h = (SessionHandle) ite.next();
                        // The walk stops at the first handle that cannot reuse connections or has
                        // a different ejbCount, and it also stops at a handle that owns a manual
                        // transaction. With a top-down stack h2, h1 (owner), root, the holder is
                        // h1, so connections made inside execWithTX stay with the handle that
                        // began it.
                        if (!h.canReuseJDBCConnection || h.ejbCount != topMostHnd.ejbCount) {
                            break;
                        } else {
                            connectionHolder = h;
                            if(connectionHolder.isOwnerOfManualTX) {
                                break;
                            }
                        }
                    }

                    // Outside a transaction the key is "no.transaction", so all non-transactional
                    // connections for a datasource share one cache slot.
                    String currentTxID = getBoundTXID(session);
                    c = connectionHolder.connectionRepositoy.getConnection(currentTxID, dsName);
                    if (c == null) {
                        if (bindNewConnectionToSession) {
                            // The id takes the form dsName@txId, for example "java:/DS@tx#42".
                            // connectionWasClosed splits it at the first '@' to find the cache
                            // entry again.
                            String uniqueID = dsName + '@' + currentTxID;
                            c = ConnectionProxy.wrapConnection(openNewJDBCConnection(ds), connectionHolder, uniqueID);
                            connectionHolder.connectionRepositoy.addConnection(currentTxID, dsName, c);
                        }
                    }

                    if (c != null) {
                        // Every shared connection handed out, including one just created, gets a
                        // ReusedConnectionProxy.
                        c = ReusedConnectionProxy.wrapProxy(c);
                    }
                }
            }
        }

        if (c == null) {
            // No handle tracks this fallback connection, so the caller must close it.
            c = ConnectionProxy.wrapConnection(openNewJDBCConnection(ds));
        }

        return c;
    }

    /**
     * Records in ConnectionStatsInfo how many milliseconds the DataSource took to supply the
     * connection.
     */
    private static Connection openNewJDBCConnection(DataSource ds) throws Exception {
        long start = System.currentTimeMillis();
        Connection c = ds.getConnection();
        long timeElapsed = System.currentTimeMillis() - start;
        ConnectionStatsInfo statsInfo = ConnectionStatsInfo.getInstance();
        statsInfo.connectionWasCreated(timeElapsed);
        return c;
    }

    private static String getBoundTXID(JapeSession session) {
        // The fixed key used when no transaction is bound.
        return session.hasTransaction ? session.boundTXId : "no.transaction";
    }

    public static void putProperty(String name, Object value) {
        JapeSession session = getCurrentSession();
        session.properties.put(name, value);
    }

    /**
     * Builds the stack text without "sun.reflect." frames, and renames generated proxy classes so
     * the digest does not depend on the proxy number: "$Proxy12.find(Unknown Source)" becomes
     * "GeneratedProxy.find(Unknown Source)". uid is the hex MD5 of that text in the platform
     * charset. Any failure is wrapped in IllegalStateException.
     */
    public static StackTraceInfo generateStackTraceInfo(Thread t) {
        try {
            StringBuffer idBuf = new StringBuffer();
            StackTraceElement[] stackElement = t.getStackTrace();

            for (int i = 0; i < stackElement.length; i++) {
                String elem = stackElement[i].toString();

                if (elem.startsWith("sun.reflect."))
                {
                    continue;
                }

                if (elem.startsWith("$Proxy")) {
                    elem = "GeneratedProxy" + elem.substring(elem.indexOf('.'));
                }

                idBuf.append("\n\t").append(elem);
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StackTraceInfo si = new StackTraceInfo();
            si.stacktrace = idBuf.toString();
            si.uid = StringUtils.toHexString(md5.digest(idBuf.toString().getBytes()));
            return si;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Passes an empty list, which removes this session's entry from the wait-for graph.
     */
    public void thisSessionIsWaitingForNothing() {
        thisSessionIsWaitingFor(Collections.EMPTY_LIST, null);
    }

    public void thisSessionIsWaitingFor(JapeSession otherSession, String msg) {
        thisSessionIsWaitingFor(Arrays.asList(new Object[]{otherSession}), msg);
    }

    /**
     * Under the global lock this records which sessions this one waits on and then searches for a
     * cycle. The WaitInfo is reused across calls and resourceName is set only when it is created,
     * so the first resource name stays. A null or empty list removes the entry instead.
     */
    public void thisSessionIsWaitingFor(Collection otherSessions, String resourceName) {
        synchronized (waitingSessions) {

            WaitInfo wi = (WaitInfo) waitingSessions.get(getUid());
            if (wi == null) {
                wi = new WaitInfo();
                wi.holdingSession = this;
                wi.resourceName = resourceName;
                waitingSessions.put(getUid(), wi);
            }

            // Another session's checkForDeadLock sets this flag when it picks this session as the
            // one to fail. This session learns of it here, on its next wait call.
            if (wi.deadLocked) {
                throw new DeadLockError("Deadlock detectado.\n" + wi.deadLockedMsg, null);
            }

            // The list is replaced, not merged, on each call.
            wi.waitingSessions.clear();
            if (otherSessions == null || otherSessions.isEmpty()) {
                waitingSessions.remove(getUid());
            } else {
                // Timeout and interruption are checked only when about to wait, not when clearing
                // the wait.
                if (hasTimedout()) {
                    throw new PersistenceError("JapeSession timeout enquanto esperava por '" + resourceName + "'");
                } else if (isInterrupted()) {
                    throw new PersistenceError("JapeSession interrompida enquanto esperava por '" + resourceName + "'");
                }

                wi.waitingSessions.addAll(otherSessions);

                // Clears the scratch state left by any earlier search before starting from this
                // session's own entry.
                waitingSessionsTraverse.clear();
                pathToDeadLock.clear();
                checkForDeadLock(wi, wi);
            }
        }
    }

    // Walks the wait-for graph; on a cycle the lower priority (or younger) session is chosen to die.
    private void checkForDeadLock(WaitInfo thisWi, WaitInfo otherWi) {
        // A null entry means the waited-on session is not itself waiting. An entry already marked
        // as deadlocked is not searched again.
        if (otherWi == null || otherWi.deadLocked) {
            return;
        }

        String id = otherWi.holdingSession.getUid();
        // This session is already on the path, which is a cycle that does not include the claiming
        // session, so the branch stops.
        if (waitingSessionsTraverse.contains(id)) {
            return;
        }

        try {
            waitingSessionsTraverse.add(id);
            pathToDeadLock.add(otherWi);

            for (Iterator ite = otherWi.waitingSessions.iterator(); ite.hasNext(); ) {
                JapeSession sessionOnList = (JapeSession) ite.next();
                // otherWi waits on the claimer, which closes a cycle. With priority NORMAL for the
                // claimer and HIGH for the other, the claimer fails. At equal priority the
                // later-started session fails: a claimer started at 2000 fails against one started
                // at 1000, and with equal start times the other is marked instead.
                if (sessionOnList == thisWi.holdingSession) {
                    boolean thisSessionWillDie = false;
                    if (otherWi.holdingSession.getPriorityLevel() != thisWi.holdingSession.getPriorityLevel()) {
                        if (otherWi.holdingSession.getPriorityLevel() > thisWi.holdingSession.getPriorityLevel()) {
                            thisSessionWillDie = true;
                        }
                    } else {
                        if (otherWi.holdingSession.getStartTime() < thisWi.holdingSession.getStartTime()) {
                            thisSessionWillDie = true;
                        }
                    }
                    logDeadLockState(thisWi, otherWi, thisSessionWillDie);

                    String msg = thisWi.holdingSession.getUid() + ":" + thisWi.resourceName
                            + " -> " + otherWi.holdingSession.getUid() + ":" + otherWi.resourceName;
                    // The claimer fails at once by throwing. Otherwise the other session is only
                    // flagged, and it fails on its next thisSessionIsWaitingFor call.
                    if (thisSessionWillDie) {
                        throw new DeadLockError("Deadlock detectado.\n" + msg, null);
                    } else {
                        otherWi.deadLocked = true;
                        otherWi.deadLockedMsg = msg;
                    }
                }
            }

            for (Iterator ite = otherWi.waitingSessions.iterator(); ite.hasNext(); ) {
                JapeSession sessionOnList = (JapeSession) ite.next();
                // Follows each waited-on session through its own entry, searching depth-first for
                // the claimer.
                checkForDeadLock(thisWi, (WaitInfo) waitingSessions.get(sessionOnList.getUid()));
            }
        } finally {
            // The pops run even when DeadLockError propagates. Removing the uid also lets sibling
            // branches visit the same session again.
            waitingSessionsTraverse.remove(id);
            pathToDeadLock.remove(pathToDeadLock.size() - 1);
        }
    }

    /**
     * Prints to stdout. Depth counts the sessions on the path after the first. Path entries are
     * appended with no separator between them.
     */
    private static void logDeadLockState(WaitInfo claimerWi, WaitInfo deadLockedWi, boolean thisSessionWillDie) {
        StringBuffer buf = new StringBuffer();
        buf.append("\n** Deadlock info **");
        buf.append("\nWill die: ").append((thisSessionWillDie ? "Claimer" : "Other"));
        buf.append("\nDepth: ").append((waitingSessionsTraverse.size() - 1));
        buf.append("\nPath:\n");
        for (Iterator ite = pathToDeadLock.iterator(); ite.hasNext(); ) {
            WaitInfo wi = (WaitInfo) ite.next();
            buf.append(wi.holdingSession.getUid()).append(" waiting for ").append(wi.resourceName);
        }
        buf.append("\nClaimer session: ").append(claimerWi.holdingSession.getUid()).append(" waiting resource '").append(claimerWi.resourceName).append("'");
        buf.append("\ncurrent stack-trace:\n").append(claimerWi.holdingSession.getCurrentStackTrace());
        buf.append("\n---------------------");
        buf.append("\nDeadlocked session: ").append(deadLockedWi.holdingSession.getUid()).append(" waiting resource '").append(deadLockedWi.resourceName).append("'");
        buf.append("\ncurrent stack-trace:\n").append(deadLockedWi.holdingSession.getCurrentStackTrace());
        buf.append("\n*********************");

        System.out.println(buf.toString());
    }

    /**
     * Returns the owner thread's stack, one frame per line, whichever thread calls it.
     */
    public String getCurrentStackTrace() {
        StackTraceElement[] et = ownerThread.getStackTrace();
        StringBuffer stackBuf = new StringBuffer();
        for (int i = 0; i < et.length; ++i) {
            stackBuf.append("\n").append(et[i].toString());
        }
        return stackBuf.toString();
    }

    /**
     * Does nothing when the thread has no session.
     */
    public static void closeNow() {
        JapeSession session = null;

        if ((session = (JapeSession) currentSession.get()) != null) {
            session.closeForcibly();
        }
    }

    /**
     * Closes handles from the top down until the stack is empty. A handle that fails to close
     * before popping is removed from the stack, so it is not retried.
     */
    private void closeForcibly() {
        StringBuffer buf = new StringBuffer();
        buf.append("Fechando sessão forçadamente. ID:").append(uid).append(",handleStackSize:").append(handleStack.size())
                .append(", ownerThread:").append(ownerThread.toString());
        buf.append("\nOpening StackTrace:\n").append(openStackTrace);

        // Each successful close pops its own handle from the top, so the loop ends once the stack
        // is empty. After the loop the ThreadLocal is removed even when no handle was a root.
        while (!handleStack.isEmpty()) {
            SessionHandle hnd = (SessionHandle) handleStack.peek();
            try {
                hnd.close();
            } catch (Exception e) {
                System.out.println("[JapeSession] Erro ao fechar SessionHandler:" + e.getMessage());
                e.printStackTrace();
                if (!handleStack.isEmpty() && handleStack.peek() == hnd) {
                    handleStack.pop();
                }
            }
        }

        System.out.println(buf.toString());
        currentSession.remove();
    }

    public boolean hasTransaction() {
        return hasTransaction;
    }

    /**
     * False when the container has no LockList yet or the key was never enlisted in it.
     */
    public boolean isEnlisted(EntityPrimaryKey pk, EntityContainer container) {
        LockList lks = (LockList) this.lockListByContainerName.get(container.getName());
        return lks != null && lks.enlistedEntities.containsKey(pk);
    }

    public void setSessionInfo(SessionManager.SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Suspends the thread's transaction and returns it, without changing hasTransaction or
     * boundTXId.
     */
    public Transaction suspendCurrentTransaction() throws Exception {
        TransactionManager tm = TXManagerUtil.lookup();
        return tm.suspend();
    }


    private static int getEJBCalls() {
        int homeMethodsCount = 0;
        Exception e = new Exception();
        StackTraceElement[] stackElement = e.getStackTrace();

        Map ejbs = new HashMap();

        getCurrentSession();
        Map interfacesCache = (Map) getProperty("jape.internals.properties.interfaces.cache");

        if (interfacesCache == null) {
            putProperty("jape.internals.properties.interfaces.cache", interfacesCache = new HashMap());
        }

        List vInterfaces = null;
        for (int i = 0; i < stackElement.length; ++i) {
            try {
                String className = stackElement[i].getClassName();
                if (!className.startsWith("org.") && !className.startsWith("java.")) {
                    if (!className.startsWith("sun.") && !className.startsWith("$")) {
                        if (!className.startsWith("javax.") && !className.startsWith("br.com.meldaria.jape.")) {
                            vInterfaces = (List) interfacesCache.get(className);
                            if (vInterfaces == null) {
                                vInterfaces = Collections.EMPTY_LIST;
                                Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);
                                if ((clazz.getModifiers() & Modifier.ABSTRACT) == 0) {
                                    Class[] interfaces = clazz.getInterfaces();

                                    if (interfaces != null && interfaces.length > 0) {
                                        vInterfaces = new ArrayList();
                                        for (int j = 0; j < interfaces.length; ++j) {
                                            Class iclazz = interfaces[j];
                                            vInterfaces.add(iclazz.getName());
                                        }
                                    }
                                }
                                interfacesCache.put(className, vInterfaces);
                            }

                            if (!vInterfaces.isEmpty()) {
                                for (Iterator ite = vInterfaces.iterator(); ite.hasNext(); ) {
                                    String iName = (String) ite.next();
                                    if (iName.equals(SESSIONBEAN_CLASS_NAME)) {
                                        ejbs.put(className, null);
                                        break;
                                    } else if (iName.equals(ENTITYBEAN_CLASS_NAME)) {
                                        ejbs.put(className, null);
                                        if (stackElement[i].getMethodName().startsWith("ejbHome")) {
                                            ++homeMethodsCount;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Exception exp) {
                IllegalStateException error = new IllegalStateException();
                error.initCause(exp);
                throw error;
            }
        }

        return ejbs.size() + homeMethodsCount;
    }

    /**
     * Binds only to a transaction in STATUS_ACTIVE. With no transaction, or one marked for
     * rollback, the session stays unbound but the transaction is still returned. Errors go to
     * PersistenceError.throwMe.
     */
    private Transaction bindToCurrentTransaction() {
        try {

            Transaction tx = TXManagerUtil.lookup().getTransaction();
            if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE) {

                hasTransaction = true;
                boundTXId = buildTXId(tx);
                // Each bind registers a new TXListener, which resets the binding when the
                // transaction completes.
                tx.registerSynchronization(new TXListener());

                sendStartTxEvent();
            }

            return tx;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
            return null;
        }
    }

    /**
     * With a null argument the thread's current transaction is used, and the result is null when
     * there is none. Otherwise the id is "tx#" plus the identity hash, for example "tx#12345".
     */
    private static String buildTXId(Transaction tx) {
        try {
            if (tx == null) {
                tx = TXManagerUtil.lookup().getTransaction();
            }
            if (tx == null) {
                return null;
            }
            int hash = System.identityHashCode(tx);
            return "tx#" + hash;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
            return null;
        }
    }

    private void sendStartTxEvent() {
        // When a listener class name is set, a new instance is created by reflection for each
        // event. Any failure is wrapped in IllegalStateException.
        String className = (String) TransactionListener.txListenerName.get();
        if (className != null) {
            try {
                TransactionListener txObserver = (TransactionListener) ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
                txObserver.onStartTx();
            } catch (Exception e) {
                IllegalStateException error = new IllegalStateException();
                error.initCause(e);
                throw error;
            }
        }
    }


    /**
     * Releases locks as not committed and then runs every unlocker, ignoring exceptions so that
     * each one gets its turn. The unlocker list is not cleared, so a second call runs them again.
     */
    public void releaseLocksForcibly() {
        try {
            clean(false);
        } catch (Exception ignored) {
        }

        if (txLockUnlockers != null) {
            for (Iterator ite = txLockUnlockers.iterator(); ite.hasNext(); ) {
                try {
                    ((Runnable) ite.next()).run();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void clean(boolean transactionWasSucessful) {
        synchronized (lockListByContainerName) {

            LockList lk;
            // Each entry is removed before its release, so a release that throws still leaves no
            // entry behind. The released flag is set afterwards whatever the outcome.
            for (Iterator ite = lockListByContainerName.entrySet().iterator(); ite.hasNext(); ) {
                try {
                    Map.Entry entry = (Map.Entry) ite.next();
                    ite.remove();
                    lk = (LockList) entry.getValue();
                    lk.release(transactionWasSucessful);
                } catch (Exception ignored) {
                }
            }

            locksWereReleased = true;
        }
    }

    /**
     * Releases locks as not committed only if nothing has released them since the last enlistment.
     */
    public void doAfterCloseDelayed() {
        if (!locksWereReleased) {
            System.out.println("[JapeSession] doAfterCloseDelayed para " + getUid());
            clean(false);
        }
    }

    /**
     * Throws IllegalStateException when the stack is empty. The message names openJDBCConnection
     * whichever method called it.
     */
    public SessionHandle getTopMostHandle() {
        if (handleStack.isEmpty()) {
            throw new IllegalStateException("Erro interno: openJDBCConnection, handleStack.isEmpty()");
        }
        return (SessionHandle) handleStack.peek();
    }

    /**
     * Walks the handles from the top down and stops at the first one that held connections under
     * the bound transaction id. openJDBCConnection keeps each transaction's connections in a
     * single holder handle. Errors are ignored.
     */
    private void closeTXConnections() {
        try {
            List lifoHnds = new ArrayList(handleStack);
            Collections.reverse(lifoHnds);
            SessionHandle hnd;
            String txID = getBoundTXID(this);
            for (Iterator ite = lifoHnds.iterator(); ite.hasNext(); ) {
                hnd = (SessionHandle) ite.next();
                if (hnd.connectionRepositoy.closeConnectionsOfThisTX(txID)) {
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One instance for each open call. Only the root, built with canClose true, tears down the
     * session when it closes.
     */
    public class SessionHandle implements Serializable, ConnectionProxy.CloseListener {
        /**
         * Connections for which this handle is the holder, closed in finishHandler.
         */
        private ConnectionRepositoy connectionRepositoy;
        private boolean canClose;
        @Deprecated
        private boolean canReuseJDBCConnection;
        private boolean closing;
        /**
         * Integer.MIN_VALUE means no limit was set, which useDefaultFindersMaxRows reports.
         */
        private int findersMaxRows = Integer.MIN_VALUE;
        private Set finderListernersToIgnore;
        private SessionHandle parentHandle;
        /**
         * A key means the entity was registered for statement caching. Its value is the cached
         * Statement, or null until cacheStatement stores one.
         */
        private Map sessionStatmentCache;
        @Deprecated
        private int ejbCount;
        private boolean thisHandleWasClosed = false;
        /**
         * True only while execWithTX runs on this handle. It makes this handle the connection
         * holder for the manual transaction.
         */
        private boolean isOwnerOfManualTX;
        private Exception lifeCycleStackTraceSource;
        private String handleID;
        private Runnable transactionBeforeRedoAction;

        private SessionHandle(boolean canClose) {
            this.canClose = canClose;
            connectionRepositoy = new ConnectionRepositoy();
            canReuseJDBCConnection = true;
            if (TRACE_HANDLE_LIFE_CYCLE) {
                lifeCycleStackTraceSource = new Exception();
            }
            // Combines the session uid with this handle's identity hash, used in log lines.
            handleID = uid + ":" + hashCode();
        }

        public void setTxBeforeRedoAction(Runnable r) {
            this.transactionBeforeRedoAction = r;
        }

        /**
         * Registers nothing if this handle or any ancestor already registered the entity. The
         * entry lives on the handle that registered it first.
         */
        public void registryStatementCacheTo(String entityName) {
            if (mustCacheStatements(entityName)) {
                return;
            }
            if (sessionStatmentCache == null) {
                sessionStatmentCache = new HashMap();
            }
            sessionStatmentCache.put(entityName, null);
        }

        /**
         * Searches this handle and then each ancestor in turn.
         */
        public boolean mustCacheStatements(String entityName) {
            if (sessionStatmentCache != null && sessionStatmentCache.containsKey(entityName)) {
                return true;
            }
            if (parentHandle != null) {
                return parentHandle.mustCacheStatements(entityName);
            }
            return false;
        }

        /**
         * Returns the statement from the nearest handle that registered the entity. Returns null
         * when that handle has nothing cached yet, or when no handle registered the entity.
         */
        public Statement getStatementFromCache(String entityName) {
            if (sessionStatmentCache != null && sessionStatmentCache.containsKey(entityName)) {
                return (Statement) sessionStatmentCache.get(entityName);
            }
            if (parentHandle != null) {
                return parentHandle.getStatementFromCache(entityName);
            }
            return null;
        }

        /**
         * Stores the statement on the nearest handle that registered the entity. Returns false
         * when there is none, in which case the statement is not kept.
         */
        public boolean cacheStatement(String entityName, Statement stm) {
            if (sessionStatmentCache != null && sessionStatmentCache.containsKey(entityName)) {
                sessionStatmentCache.put(entityName, stm);
                return true;
            }
            if (parentHandle != null) {
                return parentHandle.cacheStatement(entityName, stm);
            }
            return false;
        }

        public void ignoreAllFinderListeners() {
            // "*" matches every entity in ignoreFinderListener.
            addIgnoreFinderListener("*");
        }

        public void addIgnoreFinderListener(String entityName) {
            if (finderListernersToIgnore == null) {
                finderListernersToIgnore = new HashSet();
            }
            finderListernersToIgnore.add(entityName);
        }

        public boolean ignoreFinderListener(String entityName) {
            return finderListernersToIgnore != null && (finderListernersToIgnore.contains("*") || finderListernersToIgnore.contains(entityName));
        }

        /**
         * Passes the runnable to TXManagerUtil, which owns when it runs.
         */
        public void addOnFailureTXTask(Runnable r) throws Exception {
            TXManagerUtil.addOnFailureListener(r);
        }

        public void addOnSucessTXTask(Runnable r) throws Exception {
            TXManagerUtil.addOnSucessListener(r);
        }

        public Transaction beginTransaction() throws Exception {
            return JapeSession.this.beginTransaction();
        }

        public void connectionWasClosed(String uniqueID) {
            // While finishHandler is closing connections, callbacks are ignored, so
            // closeAllConnections iterates maps that nothing changes under it.
            if (!closing) {
                int sepIndex = uniqueID.indexOf("@");
                String dsName = uniqueID.substring(0, sepIndex);
                String txId = uniqueID.substring(sepIndex + 1);
                connectionRepositoy.closeConnection(txId, dsName);
            }
        }

        public void setFindersMaxRows(int max) {
            findersMaxRows = max;
        }

        public int getFindersMaxRows() {
            return findersMaxRows;
        }

        public boolean useDefaultFindersMaxRows() {
            return findersMaxRows == Integer.MIN_VALUE;
        }

        /**
         * Changes the flag for the whole session, not just this handle.
         */
        public void setCanTimeout(boolean b) {
            canTimeout = b;
        }

        public void setSessionTimeout(long timeout) {
            sessionTimeout = timeout;
        }

        public boolean execWithFakeTX(TXBlock blk) throws Exception {
            // The flag stays set for the transaction's lifetime; TXListener.afterCompletion clears
            // it after the rollback.
            fakeTransaction = true;
            return execWithTX(blk);
        }

        /**
         * Each attempt begins a transaction, runs the block, then commits, or rolls back for a
         * fake transaction, and returns true. Any throwable rolls back. A retry happens only for a
         * TXBlockRedoable, when max-retry is above 0 and not yet reached, and when TXLock reports
         * a database deadlock. With max-retry 2 there are at most 3 attempts.
         */
        public boolean execWithTX(TXBlock blk) throws Exception {
            int retry = 0;
            boolean canRetry = blk instanceof TXBlockRedoable;

            while (true) {
                Transaction tx = null;
                try {
                    // Set before begin, so connections opened inside the block are held by this
                    // handle.
                    isOwnerOfManualTX = true;
                    // Throws if the session is already bound to a transaction, so a call nested
                    // inside a bound transaction fails here and tx stays null.
                    tx = beginTransaction();
                    blk.doWithTx();

                    if (fakeTransaction) {
                        try {
                            tx.rollback();
                        } catch (Exception ignored) {
                        }
                    } else {
                        // On commit, TXListener.afterCompletion releases locks as committed, so
                        // the clean in finally finds nothing left.
                        tx.commit();
                    }

                    return true;
                } catch (Throwable e) {

                    if (tx != null) {
                        try {
                            tx.rollback();
                        } catch (Exception ignored) {
                        }
                    }

                    if (!canRetry || TX_DEAD_LOCK_MAX_RETRY <= 0
                            || retry >= TX_DEAD_LOCK_MAX_RETRY || !TXLock.isDatabaseDeadLockException(e)) {

                        // After the rollback above, a cancelled block yields false instead of an
                        // exception.
                        if (e instanceof CanceledTransactionException) {
                            return false;
                        }

                        if (e instanceof Exception) {
                            throw (Exception) e;
                        }

                        // Errors and other non-Exception throwables are wrapped, because the
                        // method declares only Exception.
                        Exception err = new Exception(e.getMessage());
                        err.initCause(e);
                        throw err;
                    }

                    // Runs before the sleep and the next attempt.
                    if (transactionBeforeRedoAction != null) {
                        transactionBeforeRedoAction.run();
                    }

                    Thread.sleep(SLEEP_BETWEEN_TX_RETRY);
                    ++retry;
                    System.out.println("[JapeSession] retrying TX after deadlock: " + retry);
                } finally {
                    // Runs after every attempt, retries included: it releases any locks still held
                    // as not committed and detaches the thread from the transaction.
                    isOwnerOfManualTX = false;

                    JapeSession.this.clean(false);
                    JapeSession.this.cleanContextTransaction();
                }
            }
        }

        /**
         * Changes the level for the whole session, not just this handle.
         */
        public void setPriorityLevel(int val) {
            priorityLevel = val;
        }

        @Deprecated
        public void setReuseJDBCConnection(boolean reuseJDBCConnection) {
        }

        public Transaction suspendCurrentTransaction() throws Exception {
            return JapeSession.this.suspendCurrentTransaction();
        }

        private void log(String msg) {
            System.out.println("[SessionHandle " + handleID + "] " + msg);
        }

        private void printOpenStacktrace() {
            log(">>>> Open stacktrace");
            lifeCycleStackTraceSource.printStackTrace(System.out);
            log("<<<< end of open stacktrace");
        }

        /**
         * A nested handle only runs finishHandler, which throws unless it is on top. A root handle
         * first closes handles left above it, runs beforeClose and the close listeners, then
         * releases locks unless a transaction is still active or marked for rollback. The finally
         * block then always clears the ThreadLocal, stamps closeTime, unregisters the session,
         * pops the root and runs afterClose.
         */
        private void close() {
            if (TRACE_HANDLE_LIFE_CYCLE) {
                // A repeated close is only logged, and only when tracing; the steps below still
                // run.
                if (thisHandleWasClosed) {
                    log("SessionHandle was closed before");
                    printOpenStacktrace();
                }
            }
            thisHandleWasClosed = true;

            if (canClose) {
                if (handleStack.size() > 1) {
                    log("Fechando sessão Jape com handleStack.size() > 1.");
                    checkForOpenedHandlers();
                }

                JapeSessionLifeCycle sessionLifeCycle = Jape.getSingleton().getSessionLifeCycle();
                if (sessionLifeCycle != null) {
                    sessionLifeCycle.beforeClose(JapeSession.this);
                }

                try {
                    if (JapeSession.this.closeListeners != null) {
                        for (Iterator ite = closeListeners.iterator(); ite.hasNext(); ) {
                            ((Runnable) ite.next()).run();
                        }
                    }
                } catch (Throwable ignored) {
                }

                try {
                    boolean callClean = true;
                    // If the transaction lookup throws, callClean stays true and locks are
                    // released here.
                    if (hasTransaction) {
                        try {
                            Transaction tx = TXManagerUtil.lookup().getTransaction();
                            if (tx != null && (tx.getStatus() == Status.STATUS_ACTIVE || tx.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                                callClean = false;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (callClean) {
                        // Locks are released as committed only when the session neither timed out
                        // nor was interrupted, so a timed-out session without a transaction
                        // releases them as not committed.
                        clean(!hasTimedout() && !isInterrupted());
                    }
                } finally {
                    currentSession.remove();
                    JapeSession.this.closeTime = System.currentTimeMillis();

                    try {
                        SessionManager.unregistrySession(JapeSession.this);
                    } catch (Throwable ignored) {
                    }

                    try {
                        // A failure here is swallowed, so afterClose still runs.
                        finishHandler();
                    } catch (Throwable ignored) {
                    }

                    if (sessionLifeCycle != null) {
                        sessionLifeCycle.afterClose(JapeSession.this);
                    }
                }
            } else {
                finishHandler();
            }
        }

        /**
         * Closes the handles above the root from the top down. Each close pops its own handle,
         * which shrinks the stack and ends the loop.
         */
        private void checkForOpenedHandlers() {
            while (handleStack.size() > 1) {
                SessionHandle hnd = (SessionHandle) handleStack.peek();
                if (TRACE_HANDLE_LIFE_CYCLE) {
                    hnd.log("handle was left open");
                    hnd.printOpenStacktrace();
                }
                hnd.close();
            }
        }

        /**
         * Closes this handle's connections and cached statements, ignoring close errors, then pops
         * the stack. The pop happens even on a mismatch, so the wrong handle is already removed
         * when IllegalStateException is thrown.
         */
        private void finishHandler() {
            closing = true;

            connectionRepositoy.closeAllConnections();

            if (sessionStatmentCache != null) {
                for (Iterator ite = sessionStatmentCache.values().iterator(); ite.hasNext(); ) {
                    try {
                        ((Statement) ite.next()).close();
                    } catch (Exception ignored) {
                    }
                }
                sessionStatmentCache.clear();
            }

            SessionHandle topHnd = (SessionHandle) handleStack.pop();
            if (this != topHnd) {
                if (TRACE_HANDLE_LIFE_CYCLE) {
                    log("handleStack.pop() expected 'this', but get " + topHnd);
                    printOpenStacktrace();
                    topHnd.printOpenStacktrace();
                }
                throw new IllegalStateException("Erro interno: JapeSession, handleStack.pop() com valor inesperado.");
            }
        }
    }

    /**
     * Keys enlisted in one container during this session. Values equal keys.
     */
    private class LockList implements Serializable {
        EntityContainer container;
        Map enlistedEntities;

        public LockList(EntityContainer container) {
            this.container = container;
            enlistedEntities = new HashMap();
        }

        /**
         * The flag tells the container whether the transaction committed.
         */
        private void release(boolean transactionCommited) {
            container.releaseLocks(JapeSession.this, this.enlistedEntities.values(), transactionCommited);
        }
    }

    /**
     * Wait-for graph node for one waiting session. waitingSessions lists the sessions it waits on,
     * and deadLocked marks it as the session chosen to fail.
     */
    private static class WaitInfo {
        private boolean deadLocked;
        private JapeSession holdingSession;
        private String resourceName;
        private String deadLockedMsg;
        private Collection waitingSessions;

        {
            waitingSessions = new ArrayList();
        }
    }

    /**
     * Ties the session to one JTA transaction. After completion it closes that transaction's
     * connections and releases locks, flagged as committed only for STATUS_COMMITTED. The finally
     * block always clears the binding, the fake flag, the transaction properties and the
     * datasource set.
     */
    private class TXListener implements Synchronization {
        public void afterCompletion(int status) {
            try {
                closeTXConnections();
                clean(status == Status.STATUS_COMMITTED);
            } finally {
                hasTransaction = false;
                boundTXId = null;
                fakeTransaction = false;
                txProperties.clear();
                currentTransactionDatasources.clear();
            }
        }

        @SuppressWarnings({"unchecked"})
        public void beforeCompletion() {
            // Runs the listener's beforeCommit, then the configured procedure on each configured
            // datasource this transaction used. The first failure stops the remaining steps and is
            // thrown as IllegalStateException.
            IllegalStateException error = null;

            String className = (String) TransactionListener.txListenerName.get();
            if (className != null) {
                try {
                    TransactionListener txObserver = (TransactionListener) ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
                    txObserver.beforeCommit();
                } catch (Exception e) {
                    error = new IllegalStateException();
                    error.initCause(e);
                }
            }

            if( error == null && callBeforeCommitDBProcedure != null ) {
                try {
                    // Names are trimmed, so "java:/A, java:/B" gives "java:/A" and "java:/B". Only
                    // names recorded by addConnection during this transaction match.
                    String[] dsNamesToCall = callBeforeCommitDBProcedure.split(",");
                    for(int i = 0; i < dsNamesToCall.length; ++i) {
                        String ds = dsNamesToCall[i].trim();
                        if( currentTransactionDatasources.contains(ds) ) {
                            Connection c = null;
                            try {
                                // Each call looks the datasource up in JNDI and uses a fresh
                                // connection, closed in finally, not the one cached in the
                                // session.
                                DataSource iDs = (DataSource) InitialContext.doLookup(ds);
                                c = iDs.getConnection();
                                CallableStatement stm = c.prepareCall("{call Stp_skw_before_commit()}");
                                stm.execute();
                                stm.close();
                            } finally {
                                if (c != null) {
                                    try {
                                        c.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    error = new IllegalStateException();
                    error.initCause(e);
                }
            }

            if(error != null) {
                throw error;
            }
        }
    }

    /**
     * A block can throw this to end its transaction with a rollback. execWithTX then returns false
     * instead of rethrowing.
     */
    public static class CanceledTransactionException extends IllegalStateException {
    }


    public Thread getOwnerThread() {
        return ownerThread;
    }

    /**
     * Throws IllegalArgumentException without a bound transaction. Values last until the
     * transaction completes.
     */
    public void addTxProperty(String name, Object value) {
        if (!hasTransaction) {
            throw new IllegalArgumentException("Não é possível adicionar TX Property sem transação ativa!");
        }
        txProperties.put(name, value);
    }

    /**
     * Also requires a bound transaction, and the message it throws is the same as addTxProperty's.
     */
    public Object getTxProperty(String name) {
        if (!hasTransaction) {
            throw new IllegalArgumentException("Não é possível adicionar TX Property sem transação ativa!");
        }
        return txProperties.get(name);
    }

    public String getStackTraceID() {
        return stackTraceID;
    }

    /**
     * stacktrace is the filtered stack text and uid its hex digest, both from
     * generateStackTraceInfo.
     */
    public static class StackTraceInfo {
        public String stacktrace;
        public String uid;
    }

    private static class ConnectionDescriptor {
        private Connection conn;
        private String openingTX;
    }

    /**
     * Two-level map from transaction id to datasource name to Connection, one per handle.
     */
    private class ConnectionRepositoy {
        Map connectionsByTX = new HashMap();

        /**
         * Replaces any connection already stored for the same pair without closing it. The
         * datasource name is recorded for beforeCompletion only while a transaction is bound and
         * the name is non-empty.
         */
        void addConnection(String txId, String dsName, Connection c) {
            Map connectionsByDsName = (Map) connectionsByTX.get(txId);
            if (connectionsByDsName == null) {
                connectionsByDsName = new HashMap();
                connectionsByTX.put(txId, connectionsByDsName);
            }
            connectionsByDsName.put(dsName, c);

            if(hasTransaction && StringUtils.getEmptyAsNull(dsName) != null) {
                currentTransactionDatasources.add(dsName);
            }
        }

        /**
         * Null when nothing is stored for the pair.
         */
        Connection getConnection(String txId, String dsName) {
            Map connectionsByDsName = (Map) connectionsByTX.get(txId);
            return connectionsByDsName != null ? (Connection) connectionsByDsName.get(dsName) : null;
        }

        /**
         * Closes every connection under every transaction id, ignoring close errors, and empties
         * the repository.
         */
        void closeAllConnections() {
            Map byDsName;
            Iterator ite;
            for (ite = connectionsByTX.entrySet().iterator(); ite.hasNext(); ) {
                Map.Entry entry = (Map.Entry) ite.next();
                byDsName = (Map) entry.getValue();
                for (Iterator ite2 = byDsName.values().iterator(); ite2.hasNext(); ) {
                    try {
                        ((Connection) ite2.next()).close();
                    } catch (Exception ignored) {
                    }

                }
                byDsName.clear();
            }
            connectionsByTX.clear();
        }

        /**
         * The transaction's map is removed even when empty. Returns true only when it held at
         * least one connection, which is what stops the walk in closeTXConnections.
         */
        boolean closeConnectionsOfThisTX(String txId) {
            Map byDsName = (Map) connectionsByTX.remove(txId);
            if (byDsName != null) {
                for (Iterator ite = byDsName.values().iterator(); ite.hasNext(); ) {
                    try {
                        ((Connection) ite.next()).close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return byDsName != null && byDsName.size() > 0;
        }

        /**
         * Drops a transaction's map once it becomes empty, so closeConnectionsOfThisTX will not
         * count that transaction later.
         */
        void closeConnection(String txId, String dsName) {
            Map byDsName = (Map) connectionsByTX.get(txId);
            if (byDsName != null) {
                Connection c = (Connection) byDsName.remove(dsName);
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }
                }
                if (byDsName.isEmpty()) {
                    connectionsByTX.remove(txId);
                }
            }
        }
    }

    public String getSessionGlobalID() {
        return globalID;
    }

    /**
     * Returned by suspend. resume throws IllegalStateException when another session is current. It
     * sets the session back before resuming the transaction, so if the resume fails the session is
     * already restored.
     */
    public static class SuspendHandle {
        private JapeSession suspendedSession;
        private Transaction tx;

        public void resume() throws Exception {
            JapeSession cur = (JapeSession) currentSession.get();
            if (cur != null) {
                throw new IllegalStateException("Impossível resumir uma JapeSession. Existe uma outra JapeSession em andamento.");
            }

            currentSession.set(suspendedSession);
            if (tx != null) {
                TXManagerUtil.lookup().resume(tx);
            }
        }
    }

    /**
     * Options for open(OpenProperties). Each setter returns this so calls can be chained.
     */
    public static class OpenProperties {
        private String userID;
        private boolean internalOpen;
        private String globalID;
        private Map<String, String> dataSourceReplace = new HashMap<>();

        public String getUserID() {
            return userID;
        }

        public OpenProperties setUserID(String userID) {
            this.userID = userID;
            return this;
        }

        public boolean isInternalOpen() {
            return internalOpen;
        }

        public OpenProperties setInternalOpen(boolean internalOpen) {
            this.internalOpen = internalOpen;
            return this;
        }

        public String getGlobalID() {
            return globalID;
        }

        public OpenProperties setGlobalID(String globalID) {
            this.globalID = globalID;
            return this;
        }

        /**
         * Names with no mapping come back unchanged. Keys are stored with the "java:/" prefix, so
         * after addDataSourceTranslation("A", "B"), "A" still returns "A" while "java:/A" returns
         * "java:/B".
         */
        public String translateDataSourceName(String originalDataSourceName) {
            String result = dataSourceReplace.get(originalDataSourceName);
            return result != null ? result : originalDataSourceName;
        }

        public OpenProperties addDataSourceTranslation(String originalDataSource, String replaceWith) {
            // Adds "java:/" to either name when it is missing. A null argument throws
            // NullPointerException at startsWith.
            replaceWith = !replaceWith.startsWith("java:/") ? "java:/" + replaceWith : replaceWith;
            originalDataSource = !originalDataSource.startsWith("java:/") ? "java:/" + originalDataSource : originalDataSource;
            dataSourceReplace.put(originalDataSource, replaceWith);
            return this;
        }
    }


    /**
     * Body for execWithAutonomousTX. Its return value becomes that method's result.
     */
    public static interface NewTXBody {
        Object run() throws Exception;
    }

    public interface KNOWN_RUNTIME_PROPERTIES {
        /**
         * Runtime-config key read by registryVOLoad for each entity. Setting it to FALSE stops VOs
         * of that entity from being tracked.
         */
        String PROPAGATE_UPDATE_TO_LOADED_VOS = "PROPAGATE_UPDATE_TO_LOADED_VOS";
    }

    /**
     * Marker interface: only blocks that implement it are retried by execWithTX after a database
     * deadlock.
     */
    public interface TXBlockRedoable extends TXBlock {
    }

    /**
     * Unit of work run inside execWithTX. Throwing from it rolls the transaction back.
     */
    public interface TXBlock {
        void doWithTx() throws Exception;
    }
}
