/*
 * Grants named, exclusive locks that last until the JTA transaction that took them completes.
 * Locks live in a shared map from resource name to owner, and all access to that map is
 * synchronized on the map itself. The owner is the current JapeSession when one exists and
 * otherwise the transaction, and a claimer that already owns a lock passes straight through. Other
 * claimers wait on the map until a TXListener registered on the owner's transaction removes the
 * entry at completion and wakes the waiters. Optionally, waits longer than a configured threshold
 * are printed to standard output.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class TXLock implements Serializable {
    private static TXLock singleton;
    private Map lockedResources;
    private TransactionManager txManager;

    /**
     * Threshold in milliseconds taken from a system property; the default of 0, or any negative
     * value, disables wait logging. A non-numeric value makes class initialization fail.
     */
    private static long timeBeforeLogWaitings=Long.parseLong(System.getProperty("jape.log.lock.waiting.bigger.than","0"));

    private TXLock() {
        try {

            txManager = TXManagerUtil.lookup();
            lockedResources = new HashMap();

        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized TXLock getSingleton() {
        if (singleton == null) {
            singleton = new TXLock();
        }
        return singleton;

    }

    public void lockResource(String resourceName) throws PersistenceException {
        lockResource(resourceName, true);
    }

    public void lockResource(String resourceName, boolean waitFor)
        throws PersistenceException {


        try {
            Transaction tx = txManager.getTransaction();
            // A lock can only be taken inside an active transaction; the IllegalStateException is
            // caught below and passed to PersistenceException.throwMe.
            if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE) {
                throw new IllegalStateException(
                        "TXLock: No transaction or transaction is not active.");
            }

            JapeSession session=null;
            if(JapeSession.hasCurrentSession()){
                session=JapeSession.getCurrentSession();
            }



            synchronized (lockedResources) {
                // With a current session, the session owns the lock, so re-entry is decided per
                // session rather than per transaction.
                Object lockClaimer=null;
                if(session!=null){
                    lockClaimer=session;
                }else{
                    lockClaimer=tx;
                }
                try {
                    Object lockOwner = lockedResources.get(resourceName);
                    boolean registrySync = true;
                    if (lockOwner != null) {
                        // Ownership is compared with equals; a claimer that already owns the lock
                        // goes to the else branch and skips registering a second listener.
                        if (!lockOwner.equals(lockClaimer)) {


                            // Without waitFor, a caller that finds another owner fails at once
                            // with LockNotAcquiredException.
                            if (!waitFor) {
                                throw new LockNotAcquiredException();
                            }

                            String resourceDescription="TXLock@"+resourceName;
                            long startWaiting=System.currentTimeMillis();
                            String ownerCurrentStackTrace=null;

                            boolean bothAreJapeSessions=(lockClaimer instanceof JapeSession)&&(lockOwner instanceof JapeSession);

                            Object initialLockOwner=lockOwner;

                            // The owner's stack trace is captured when waiting starts, so the log
                            // shows what the owner was doing at that moment.
                            if(timeBeforeLogWaitings>0&&bothAreJapeSessions){
                                ownerCurrentStackTrace=JapeSession.generateStackTraceInfo(((JapeSession)initialLockOwner).getOwnerThread()).stacktrace;
                            }

                            do{
                                // wait releases the monitor while sleeping; the 500 ms timeout
                                // bounds each sleep, and the loop re-checks the map after each
                                // wake-up.
                                lockedResources.wait(500);//protection

                                lockOwner = lockedResources.get(resourceName);
                                // Reports the current owner on every wake-up, which may be a
                                // different session than the one that held the lock when waiting
                                // began.
                                if ((lockClaimer instanceof JapeSession)&&(lockOwner instanceof JapeSession)) {
                                    ((JapeSession) lockClaimer).thisSessionIsWaitingFor(((JapeSession) lockOwner), resourceDescription);
                                }
                            } while (lockedResources.containsKey(resourceName));


                            // Example: with a threshold of 2000, a wait that started at t=10000
                            // and ends at t=12500 reaches 10000+2000, so it is logged.
                            if(timeBeforeLogWaitings>0 && bothAreJapeSessions&&(System.currentTimeMillis()>=startWaiting+timeBeforeLogWaitings)){
                                logWaiting(resourceName, ownerCurrentStackTrace, (JapeSession)lockClaimer, (JapeSession) initialLockOwner);

                            }
                        } else {
                            registrySync = false;
                        }
                    }
                    // True for a fresh acquisition, whether or not the claimer had to wait first;
                    // the listener ties the lock's release to this transaction's completion.
                    if (registrySync) {
                        final TXListener txListener=new TXListener(resourceName);
                        tx.registerSynchronization(txListener);
                        // The session also gets an unlocker that releases through the same
                        // listener, so the lock can be freed from the session side as well as by
                        // the transaction.
                        if (lockClaimer instanceof JapeSession) {
                            ((JapeSession) lockClaimer).registryTXLockUnlocker(new Runnable(){
                                    public void run() {
                                        txListener.afterCompletion(Status.STATUS_ROLLEDBACK);
                                    }
                                });
                        }
                    }
                    // This runs under the same monitor as the loop's final check, so no other
                    // claimer can take the name in between.
                    lockedResources.put(resourceName, lockClaimer);
                } finally{
                    // Clears the session's waiting state on every path, including a failed wait or
                    // a refused lock.
                    if(lockClaimer instanceof JapeSession){
                        ((JapeSession)lockClaimer).thisSessionIsWaitingForNothing();
                    }
                }
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

    }

    private void logWaiting(String resourceName, String ownerCurrentStackTrace, JapeSession lockClaimer, JapeSession lockOwner) {
        log(">>***********");
        log("Long term waiting for resource: "+resourceName);
        log("Claimer ["+lockClaimer.getUid()+"] opening stack-trace:");
        log(lockClaimer.getSessionInfo().getOpenStackTrace());
        log("\nOwner ["+lockOwner.getUid()+"] stack-trace when waiting started:");
        log(ownerCurrentStackTrace);
        log("***********<<");
    }

    private void log(String msg){
       System.out.println("[TXLock] "+msg);
    }

    /**
     * Frees one resource name when its transaction completes; the completion status is ignored, so
     * commit and rollback both release the lock.
     */
    private class TXListener implements Synchronization {
        String resourceName;
        boolean released;

        public TXListener(String resourceName) {
            this.resourceName = resourceName;
        }

        public void afterCompletion(int status) {
            synchronized (lockedResources) {
                // Both the transaction and the session unlocker can call this method; the flag
                // makes any second call a no-op, so it cannot remove a lock another claimer has
                // since taken.
                if (released) {
                    return;
                }
                released = true;
                lockedResources.remove(resourceName);
                // Wakes every waiter; each one re-checks the map, and only one of them finds the
                // name free first.
                lockedResources.notifyAll();
            }
        }

        public void beforeCompletion() {
             ;
        }

    }


    /**
     * Walks the exception's cause chain and stops at the first message that matches the deadlock
     * pattern; causes with a null message are skipped.
     */
    public static boolean isDatabaseDeadLockException(Throwable e) {
        final FinalWrapper<Boolean> found=new FinalWrapper<Boolean>();
        found.setWrapperReference(Boolean.FALSE);
        ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator(){
                        public boolean onNextCause(Throwable cause) {
                             if(cause.getMessage()!=null){
                                 Matcher m=TX_DB_DEAD_LOCK_ERROR_MSG_REGEX.matcher(cause.getMessage());
                                 if(m.find()){
                                     found.setWrapperReference(Boolean.TRUE);
                                     return true;
                                 }
                             }
                             return false;
                        }
        });
        return found.getWrapperReference();
    }
    /**
     * Case-insensitive, and DOTALL lets .+ cross line breaks. It matches the literal code, or
     * "transaction" or "transação" followed anywhere later by "deadlock".
     */
    private static final Pattern TX_DB_DEAD_LOCK_ERROR_MSG_REGEX=Pattern.compile("ORA-00060|(transaction.+deadlock)|(transação.+deadlock)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public static class LockNotAcquiredException extends PersistenceException{

    }
}
