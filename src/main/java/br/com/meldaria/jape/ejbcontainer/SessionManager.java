/*
 * Keeps a process-wide registry of open JAPE sessions keyed by their uid, guarded by the single
 * monitor lockMonitor, and tracks per-session timeout, deadlock-owner and lock-wait state in
 * SessionInfo records. registrySession and unregistrySession add and remove entries, and both wake
 * threads waiting on the monitor. Two daemon threads started by startTasks poll every two seconds.
 * One marks sessions as timed out, forces their locks free and reports ones that keep running. The
 * other runs delayed after-close work on closed sessions. Bulk operations copy the map under the
 * lock and then work on the copy, so JDBC cancel signals and dumps run without holding
 * lockMonitor.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ThreadLocalProperty;

import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

public class SessionManager {

    /**
     * Maps session uid to SessionInfo; every read or write of this map happens inside synchronized
     * (lockMonitor).
     */
    private static Map sessions = new HashMap();

    /**
     * Minimum session lifetime in milliseconds; each session may only extend it through
     * getSessionTimeout(), since the observer uses the larger of the two.
     */
    private static int TIME_OUT;

    /**
     * When false, a session may only be opened from a SessionBean caller or as an internal open;
     * see registrySession.
     */
    private static boolean aceptPojoCalls;

    private static Object lockMonitor = new Object();

    private static Thread timeoutTask;

    private static Thread afterCloseCleaner;

    /**
     * Sessions already unregistered but still waiting for doAfterCloseDelayed; filled by
     * unregistrySession and drained by AfterCloseCleaner, both under lockMonitor.
     */
    private static Collection closedSessions = new ArrayList();

    private static Timeout timeout;

    /**
     * When true, registering a session with a global ID sends cancel signals to other live
     * sessions that share that ID.
     */
    private static boolean cancelPreviousIdentifiedSession;

    static {

        // Defaults to 300000 ms, which is five minutes; a non-numeric property value makes class
        // initialisation fail with NumberFormatException.
        TIME_OUT = Integer.parseInt(System.getProperty("jape.session.timeout", "300000"));

        aceptPojoCalls = Boolean.valueOf(System.getProperty("jape.session.aceptpojocall", "true")).booleanValue();

        // Boolean.getBoolean reads a system property and is false unless the property equals
        // "true", ignoring case.
        cancelPreviousIdentifiedSession = Boolean.getBoolean("jape.cancel.previous.identified.session");
    }

    /**
     * Returns null for an unknown ID, unlike getSessionInfoInternal, which throws.
     */
    public static SessionInfo getSessionInfo(String ID) {
        synchronized (lockMonitor) {
            return (SessionManager.SessionInfo) sessions.get(ID);

        }
    }

    /**
     * Records which session holds the lock that s is stuck on; an unregistered s is silently
     * ignored. Once set, isAlive reports s as not alive.
     */
    public static void registryAsDeadLocked(final JapeSession s, final JapeSession owner) {
        synchronized (lockMonitor) {
            SessionInfo storedSession = (SessionInfo) sessions.get(s.getUid());
            if (storedSession != null) {
                storedSession.deadLockSession = owner;
            }
        }
    }

    /**
     * A session counts as alive only if it is registered, its session reference is set, it has not
     * timed out, it is not interrupted and no deadlock owner is recorded for it.
     */
    public static boolean isAlive(JapeSession s) {
        synchronized (lockMonitor) {
            SessionInfo storedSession = (SessionInfo) sessions.get(s.getUid());
            return (storedSession != null) && (storedSession.session != null) && !storedSession.session.hasTimedout()
                    && !(storedSession.session.isInterrupted()) && (storedSession.deadLockSession == null);
        }

    }

    /**
     * Lets callers force the same timeout marking the observer applies; the TimeoutObserver then
     * handles forced lock release from timeOfTimeout.
     */
    public static void registryAsTimedOut(JapeSession s) {
        synchronized (lockMonitor) {
            SessionInfo si = (SessionInfo) sessions.get(s.getUid());
            if (si != null) {
                si.fireTimeout();
            }
        }

    }

    /**
     * Callers must already hold lockMonitor; an unregistered id throws IllegalStateException
     * instead of returning null.
     */
    private static SessionInfo getSessionInfoInternal(String id) {
        SessionInfo storedSession = (SessionInfo) sessions.get(id);
        if (storedSession == null) {
            throw new IllegalStateException("SessionManager. Sess\u00e3o JAPE n\u00e3o existe: " + id);
        }
        return storedSession;
    }

    public static JapeSession getDeadLockSession(JapeSession s) {
        synchronized (lockMonitor) {
            SessionInfo si = getSessionInfoInternal(s.getUid());
            return si.deadLockSession;
        }
    }

    public static boolean isTimedOut(JapeSession s) {
        synchronized (lockMonitor) {
            SessionInfo si = getSessionInfoInternal(s.getUid());
            return si.hasTimedOut;
        }
    }

    /**
     * The Exception is created only to capture the current call stack; nothing throws it.
     */
    public static void registrySession(JapeSession session) {
        Exception e = new Exception();
        StackTraceElement[] stackElement = e.getStackTrace();
        StringBuffer stackBuf = new StringBuffer();
        boolean hasEJBSessionOnCallStack = false;
        String sessionBeanInterfaceName = SessionBean.class.getName();

        // Records the opening stack and, when POJO calls are not accepted, looks for a SessionBean caller
        for (int i = 0; i < stackElement.length; i++) {
            String elem = stackElement[i].toString();
            stackBuf.append("\n").append(elem);


            // The SessionBean search stops at the first match and is skipped entirely when POJO
            // calls are allowed or the open is internal. Only interfaces declared directly by each
            // frame's class are checked, because getInterfaces does not include inherited ones.
            if (!hasEJBSessionOnCallStack && !aceptPojoCalls && !session.isInternalOpen()) {
                try {
                    String className = stackElement[i].getClassName();
                    Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);

                    Class[] interfaces = clazz.getInterfaces();
                    if ((interfaces != null) && (interfaces.length > 0)) {

                        for (int j = 0; j < interfaces.length; j++) {
                            if (interfaces[j].getName().equals(sessionBeanInterfaceName)) {
                                hasEJBSessionOnCallStack = true;
                                break;
                            }
                        }
                    }

                } catch (ClassNotFoundException clsNotExp) {
                } catch (Exception ie) {
                    IllegalStateException cause = new IllegalStateException();
                    cause.initCause(ie);
                    throw cause;
                }
            }
        }

        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.applicationGlobalID = (String) ThreadLocalProperty.getProperty("jape", "GLOBALID");
        sessionInfo.timeOfOpening = System.currentTimeMillis();
        sessionInfo.registryStackTrace = stackBuf.toString();
        sessionInfo.session = session;
        // The SessionInfo is attached to the session before the POJO check below, so a rejected
        // session still carries its info while the map never gets an entry.
        session.setSessionInfo(sessionInfo);

        if (!aceptPojoCalls && !session.isInternalOpen() && !hasEJBSessionOnCallStack) {
            throw new IllegalStateException("Uma sess\u00e3o Jape s\u00f3 pode ser aberta a partir de um EJB do tipo Session.");
        }

        synchronized (lockMonitor) {
            // A duplicate uid is rejected rather than overwriting the live entry; the earlier
            // session keeps its registration.
            if (sessions.containsKey(session.getUid())) {
                throw new IllegalStateException("SessionManager.registrySession(). Erro interno: J\u00e1 existe sess\u00e3o aberta com o mesmo ID: "
                        + session.getUid());
            } else {
                sessions.put(session.getUid(), sessionInfo);
            }
            // Wakes any thread blocked in lockMonitor.wait so it can re-check the registry after
            // the addition.
            lockMonitor.notifyAll();
        }

        Collection toSendSignal = null;

        // The filter excludes the new session itself by reference, and filterSessions only offers
        // sessions with an owner thread. Older sessions with the same global ID therefore get
        // cancelled, while the new one keeps running.
        if (session.getSessionGlobalID() != null && cancelPreviousIdentifiedSession) {
            toSendSignal = filterSessions(new Filter() {
                public boolean doFilter(SessionInfo o) {
                    return (session != o.session) && session.getSessionGlobalID().equals(o.session.getSessionGlobalID());
                }
            });
        }
        // sendCancelStatementsSignal accepts null, so this is a no-op when cancellation is off or
        // the session has no global ID.
        sendCancelStatementsSignal(toSendSignal, "registrySession with globalID=" + session.getSessionGlobalID());

    }

    /**
     * Each call creates two new threads and overwrites the references held for endTasks; both are
     * daemons, so they never keep the JVM alive.
     */
    public static void startTasks() {
        timeoutTask = new Thread(new TimeoutObserver());
        timeoutTask.setDaemon(true);
        timeoutTask.setName("JAPE SessionManager.TimeoutObserver");
        timeoutTask.start();

        afterCloseCleaner = new Thread(new AfterCloseCleaner());
        afterCloseCleaner.setDaemon(true);
        afterCloseCleaner.setName("JAPE SessionManager.AfterCloseCleaner");
        afterCloseCleaner.start();
    }

    /**
     * Interrupting makes the pending Thread.sleep throw, which ends each worker loop through its
     * outer catch.
     */
    public static void endTasks() {
        if (timeoutTask != null) {
            timeoutTask.interrupt();
            timeoutTask = null;
        }
        if (afterCloseCleaner != null) {
            afterCloseCleaner.interrupt();
            afterCloseCleaner = null;
        }
    }

    public static void unregistrySession(JapeSession session) {
        synchronized (lockMonitor) {

            // Queued before the map removal, so AfterCloseCleaner later runs doAfterCloseDelayed
            // once 15000 ms have passed since getCloseTime().
            closedSessions.add(session);
            SessionInfo si = (SessionInfo) sessions.remove(session.getUid());
            // If the uid maps to a different session object, the entry has already been removed
            // and the call session queued when this throws.
            if ((si != null) && (si.session != session)) {
                throw new IllegalStateException("unregistrySession: Erro interno. Fechamento incorreto.");
            }
            lockMonitor.notifyAll();
        }
    }

    /**
     * Writes each session's dumpSession text to w. It shows only the session whose uid equals
     * sessionId when one is given, and only dumps matching regex when one is given.
     */
    public static void dumpSessions(Writer w, String sessionId, String regex) throws Exception {
        List l = new ArrayList();
        synchronized (lockMonitor) {
            // Snapshot of the records, so the slow dumping below runs without holding lockMonitor.
            l.addAll(sessions.values());
            lockMonitor.notifyAll();
        }
        boolean endLoop = false;
        w.append("\nTotal active sessions: " + sessions.size() + "\n\n");
        if (sessionId == null) {
            // Sorting by start time, oldest first, only matters when listing all sessions; a
            // single-session lookup skips it.
            Collections.sort(l, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    return (int) (((SessionInfo) arg0).session.getStartTime() - ((SessionInfo) arg1).session.getStartTime());
                }
            });
        }
        Pattern p = null;
        if (regex != null) {
            // DOTALL lets '.' cross the newlines of a multi-line dump, and find() accepts a match
            // anywhere in it. For example, the regex "ownerthread.*select" matches a dump that
            // mentions both on different lines.
            p = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        for (Iterator ite = l.iterator(); (!endLoop) && ite.hasNext();) {
            SessionManager.SessionInfo s = (SessionManager.SessionInfo) ite.next();
            if (sessionId != null) {
                if (!sessionId.equals(s.session.getUid())) {
                    continue;
                }
                // uids are unique in the map, so the loop can stop after the one matching session.
                endLoop = true;
            }
            StringBuffer buf = new StringBuffer();
            s.session.dumpSession(buf);
            if (p != null) {
                Matcher m = p.matcher(buf);
                if (m.find()) {
                    w.append(buf);
                }
            } else {
                w.append(buf);
            }
            // Flushing per session lets a reader see partial output on a long dump.
            w.flush();
        }
    }

    /**
     * Records the entity container and primary key the session is waiting to lock; throws
     * IllegalStateException if the session is not registered.
     */
    public static void setLockWaitingInfo(JapeSession session, EntityContainer container, EntityPrimaryKey pk) {
        synchronized (lockMonitor) {
            LockWaitingInfo waitingInfo = new LockWaitingInfo();
            waitingInfo.container = container;
            waitingInfo.key = pk;
            SessionInfo si = getSessionInfoInternal(session.getUid());
            si.lockWaitingInfo = waitingInfo;
        }
    }

    public static void clearLockWaitingInfo(JapeSession session) {
        synchronized (lockMonitor) {
            SessionInfo si = getSessionInfoInternal(session.getUid());
            si.lockWaitingInfo = null;
        }
    }

    public static LockWaitingInfo getLockWaitingInfo(JapeSession session) {
        synchronized (lockMonitor) {
            SessionInfo si = getSessionInfoInternal(session.getUid());
            return si.lockWaitingInfo;
        }
    }
    
    /**
     * Cancels the running statements of every session whose SessionInfo captured this application
     * global ID from the thread-local property when it was registered. A null ID does nothing.
     */
    public static void closeResources(final String applicationGlobalID) {
        if (applicationGlobalID != null) {
            Collection toSendSignal = filterSessions(new Filter() {
                public boolean doFilter(SessionInfo o) {
                    return applicationGlobalID.equals(o.applicationGlobalID);
                }
            });
            sendCancelStatementsSignal(toSendSignal, "Application GlobalID= " + applicationGlobalID);
        }
    }

    /**
     * Like closeResources, but it matches the session's own global ID from getSessionGlobalID()
     * rather than the captured application ID.
     */
    public static void closeResourcesBySessionGlobalID(final String globalIDOfSessionToClose) {
        if (globalIDOfSessionToClose != null) {
            Collection toSendSignal = filterSessions(new Filter() {
                public boolean doFilter(SessionInfo o) {
                    return globalIDOfSessionToClose.equals(o.session.getSessionGlobalID());
                }
            });
            sendCancelStatementsSignal(toSendSignal, "Identified JapeSession = " + globalIDOfSessionToClose);
        }
    }

    /**
     * For each session with an owner thread, it cancels that thread's running result set and
     * statement, then interrupts the session, which makes isAlive return false.
     */
    private static void sendCancelStatementsSignal(Collection sessions, String disclaimer) {
        if (sessions != null) {
            for(Iterator it = sessions.iterator(); it.hasNext();) {
                SessionManager.SessionInfo si = (SessionManager.SessionInfo) it.next();
                if (si.session != null && si.session.getOwnerThread() != null) {
                    log("Sending cancel signal for session '"+si.session.getUid()+"'. Disclaimer: "+ disclaimer);
                    ConnectionProxy.cancelRunningResultSet(si.session.getOwnerThread());
                    ConnectionProxy.cancelRunningStatement(si.session.getOwnerThread());
                    si.session.interrupt(); 
                }
            }            
        }
    }
        
    private static void log(String msg) {
        System.out.println("[SessionManager] " + msg);
    }

    /**
     * Returns the SessionInfo records accepted by f. Only records with a session and an owner
     * thread reach f, so filters may dereference o.session safely.
     */
    private static Collection filterSessions(Filter f) {
        Collection result = new ArrayList();
        Map localCopy = new HashMap();
        synchronized (lockMonitor) {
            // The map is copied under the lock and filtered outside it, so the filter never runs
            // while holding lockMonitor.
            localCopy.putAll(sessions);
        }
        Iterator it = localCopy.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry enty = (Map.Entry) it.next();
            SessionInfo si = (SessionInfo) enty.getValue();
            
            if (si.session != null && si.session.getOwnerThread() != null && f.doFilter(si)) {
                result.add(si);
            }
        }
        return result;
    }
     
    /**
     * Per-session bookkeeping held in the registry; fields are package-visible and written by the
     * manager and its worker threads.
     */
    public static class SessionInfo implements Serializable {

        String applicationGlobalID;
        
        JapeSession session;

        String registryStackTrace;

        long timeOfOpening;

        /**
         * Set by fireTimeout; the observer's 30 s lock-release delay and 5 min report are measured
         * from here.
         */
        long timeOfTimeout;

        boolean hasTimedOut;

        /**
         * Ensures the five-minute "still running" report is printed at most once per session.
         */
        boolean runingAfterFiveShowed;

        /**
         * Ensures releaseLocksForcibly is attempted with success recorded once; it stays false if
         * the release threw, so it is retried on the next pass.
         */
        boolean locksReleased;

        JapeSession deadLockSession;

        LockWaitingInfo lockWaitingInfo;

        public String getOpenStackTrace() {
            return registryStackTrace;
        }

        /**
         * Marks both this record and the session itself; the observer then stops the normal
         * timeout check and starts the post-timeout checks.
         */
        private void fireTimeout() {
            hasTimedOut = true;
            timeOfTimeout = System.currentTimeMillis();
            session.markAsTimedout();
        }
    }

    /**
     * Describes the entity lock a session is waiting on, as set by setLockWaitingInfo.
     */
    public static class LockWaitingInfo implements Serializable {
        EntityContainer container;

        EntityPrimaryKey key;

        public EntityContainer getContainer() {
            return container;
        }

        public EntityPrimaryKey getKey() {
            return key;
        }
    }

    private static class TimeoutObserver implements Runnable {

        /**
         * Runs every 2000 ms until interrupted; any exception escaping the loop, including
         * InterruptedException from sleep, ends the thread after printing its trace.
         */
        public void run() {
            System.out.println("Iniciando tarefa SessionManager.TimeoutObserver...");
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(2000);
                    // Collected during the scan and released after it, so releaseLocksForcibly
                    // runs outside lockMonitor and outside the iteration.
                    Collection toReleaseLocks = null;
                    Map localCopyOfSessions = new HashMap();
                    synchronized (lockMonitor) {
                        localCopyOfSessions.putAll(sessions);
                    }
                    if (!localCopyOfSessions.isEmpty()) {
                        long now = System.currentTimeMillis();
                        for (Iterator ite = localCopyOfSessions.entrySet().iterator(); ite.hasNext()
                                && !Thread.currentThread().isInterrupted();) {
                            SessionManager.SessionInfo sessionInfo = (SessionManager.SessionInfo) ((Map.Entry) ite.next()).getValue();
                            if (sessionInfo.hasTimedOut) {
                                // Still open 30s after timing out: its locks get released forcibly
                                if (!sessionInfo.locksReleased && sessionInfo.session.getCloseTime() <= 0) {
                                    if ((now - sessionInfo.timeOfTimeout) > 30000) {
                                        if (toReleaseLocks == null) {
                                            toReleaseLocks = new ArrayList();
                                        }

                                        toReleaseLocks.add(sessionInfo);
                                    }
                                }

                                // Prints the opening stack and the owner thread's current stack
                                // once the session has run more than 300000 ms past its timeout.
                                if (((now - sessionInfo.timeOfTimeout) > 300000L) &&
                                        !sessionInfo.runingAfterFiveShowed) {

                                    System.out.println("[SessionManager.TimeoutObserver] Sess\u00e3o com timeout ainda executando depois de 5 min.");
                                    System.out.println("JapeSession timed out: " + sessionInfo.session.getUid());
                                    System.out.println("Opening stacktrace:\n");
                                    System.out.println(sessionInfo.registryStackTrace);
                                    Thread ownerThread = sessionInfo.session.getOwnerThread();
                                    System.out.println("\n\nCurrent stacktrace: ["
                                            + (ownerThread != null ? ownerThread.getName() : "") + "]\n");
                                    if (ownerThread != null) {
                                        System.out.println(getThreadCallStack(ownerThread));
                                    }
                                    System.out.println("-------------------------------------------------------");

                                    sessionInfo.runingAfterFiveShowed = true;
                                }
                            } else if (sessionInfo.session.canTimeout()) {
                                // Example: with TIME_OUT at 300000 and a session timeout of
                                // 600000, the effective limit is 600000, so a session opened at 0
                                // times out on the first pass after 600000 ms.
                                if ((now - sessionInfo.timeOfOpening) > (Math.max(TIME_OUT,
                                        sessionInfo.session.getSessionTimeout()))) {
                                    sessionInfo.fireTimeout();

                                    System.out.println("-------------------------------------------------------");
                                    System.out.println("JapeSession timed out: " + sessionInfo.session.getUid());
                                    System.out.println("Opening stacktrace:\n");
                                    System.out.println(sessionInfo.registryStackTrace);
                                    Thread ownerThread = sessionInfo.session.getOwnerThread();
                                    System.out.println("\n\nCurrent stacktrace: ["
                                            + (ownerThread != null ? ownerThread.getName() : "") + "]\n");
                                    if (ownerThread != null) {
                                        System.out.println(getThreadCallStack(ownerThread));
                                    }
                                    System.out.println("-------------------------------------------------------");
                                }
                            }
                        }

                    }
                    if (toReleaseLocks != null) {
                        for (Iterator ite = toReleaseLocks.iterator(); ite.hasNext();) {
                            // Each release is isolated, so a failure on one session does not stop
                            // the others or kill the observer.
                            try {
                                SessionManager.SessionInfo sessionInfo = (SessionManager.SessionInfo) ite.next();
                                System.out.println("[SessionManager] liberando locks for\u00e7adamente para sess\u00e3o "
                                        + sessionInfo.session.getUid());
                                sessionInfo.session.releaseLocksForcibly();
                                sessionInfo.locksReleased = true;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            System.out.println("Tarefa SessionManager.TimeoutObserver finalizada.");
        }

        /**
         * Formats the stack of another live thread as newline-separated frames, in the same format
         * as registryStackTrace.
         */
        private String getThreadCallStack(Thread t) {

            StackTraceElement[] elements = t.getStackTrace();
            StringBuffer stackBuf = new StringBuffer();
            for (int i = 0; i < elements.length; i++) {

                stackBuf.append("\n").append(elements[i].toString());
            }

            return stackBuf.toString();
        }
    }

    /**
     * Every 2000 ms, hands closed sessions to doAfterCloseDelayed once at least 15000 ms have
     * passed since their close time.
     */
    private static class AfterCloseCleaner implements Runnable {

        public void run() {
            System.out.println("Iniciando tarefa SessionManager.AfterCloseCleaner...");

            try {

                while (!Thread.currentThread().isInterrupted()) {

                    Thread.currentThread().sleep(2000);
                    Collection todo = null;
                    synchronized (lockMonitor) {

                        long now = System.currentTimeMillis();

                        // Due sessions are removed from closedSessions while the lock is held, so
                        // each one is handed to doAfterCloseDelayed at most once.
                        for (Iterator ite = closedSessions.iterator(); ite.hasNext();) {
                            JapeSession s = (JapeSession) ite.next();
                            if ((now - s.getCloseTime()) >= 15000) {
                                if (todo == null) {
                                    todo = new ArrayList();
                                }
                                todo.add(s);
                                ite.remove();
                            }
                        }

                    }
                    if (todo != null)
                    {
                        // Runs the delayed work outside lockMonitor; a failure is swallowed per
                        // session, and that session is not retried because it has already been
                        // dequeued.
                        for (Iterator ite = todo.iterator(); ite.hasNext();) {
                            JapeSession s = (JapeSession) ite.next();
                            try {
                                s.doAfterCloseDelayed();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            System.out.println("Tarefa SessionManager.AfterCloseCleaner finalizada.");
        }
    }

    /**
     * Lazily created singleton holding a configured session timeout in milliseconds and a
     * transaction timeout in seconds.
     */
    public static class Timeout {

        private long sessionTimeout;
        private int txTimeout;
        private static Timeout instance;

        /**
         * synchronized on the class so concurrent first calls create only one instance.
         */
        public static synchronized Timeout getInstance() {
            if (instance == null) {
                instance = new Timeout();
            }
            return instance;
        }

        public long getSessionTimeout() {
            return sessionTimeout;
        }

        /**
         * Negative input leaves both values unchanged. With the default property of 300000 ms, the
         * floor is 5 minutes: 10 minutes gives sessionTimeout 600000 ms and txTimeout 630 s, while
         * 3 minutes throws IllegalArgumentException.
         */
        public void setSessionTimeout(long timeoutInMinutes) {
            if (timeoutInMinutes > -1) {
                // Integer division truncates, so a property of 330000 ms yields a floor of 5
                // minutes, not 5.5.
                int tempoSessaoJapePadrao = Integer.parseInt(System.getProperty("jape.session.timeout", "300000")) / (60 * 1000);
                if (tempoSessaoJapePadrao > timeoutInMinutes) {
                    throw new IllegalArgumentException("Tempo m\u00ednimo para sess\u00e3o nesse servidor \u00e9 de " + tempoSessaoJapePadrao
                            + " mins.");
                }
                this.sessionTimeout = (long) timeoutInMinutes * (60 * 1000);
                // The transaction timeout is the session timeout in seconds plus 30, giving the
                // transaction half a minute beyond the session.
                this.txTimeout = (int) (timeoutInMinutes * 60 + 30);
                System.out.println("SessionManager.Timeout => Altera\u00e7\u00e3o em sessionTimeout para " + getSessionTimeout() + "ms");
                System.out.println("SessionManager.Timeout => Altera\u00e7\u00e3o em transactionTimeout para "
                        + getTransactionTimeout() + "s");
            }

        }

        public int getTransactionTimeout() {
            return txTimeout;
        }
    }

    /**
     * Predicate used by filterSessions to select SessionInfo records for cancel signals.
     */
    private static interface Filter {

        boolean doFilter(SessionInfo o);
    }

}
