/*
 * Keeps a process-wide graph of which sessions wait for locks held by which others, and detects a
 * deadlock when a new wait would close a cycle. Before adding an edge from a waiting session to an
 * owner, it walks the owner's own waits depth-first. Reaching the waiting session means a cycle,
 * and one of the two sessions is chosen to die. The public methods synchronize on the singleton.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.DeadLockError;
import br.com.meldaria.jape.core.JapeSession;

import com.meldaria.util.ThreadLocalsRemover;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GlobalLockRegistry implements Serializable {
	private static GlobalLockRegistry singleton;
	/**
	 * Holds the uids on the current recursion path of lookForSessionOnWaitingTree for this thread.
	 * It is cleared after every registration.
	 */
	private static ThreadLocal SessionTraverse = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return new ThreadLocalsRemover.CleanableMap();
		}
	};
	/**
	 * Maps a waiting session's uid to a map from owner uid to owner session.
	 */
	private Map sessionsWaitingForLock = new HashMap();

	private GlobalLockRegistry() {
	}

	public static synchronized GlobalLockRegistry getSingleton() {
		if (singleton == null) {
			singleton = new GlobalLockRegistry();
		}
		return singleton;
	}

	/**
	 * A DeadLockError for one owner ends the loop, so later owners in the collection are not
	 * registered.
	 */
	public synchronized void registryWaitingSession(JapeSession lockWaitingSession, Collection lockOwnerSessions) {
		Iterator ite = lockOwnerSessions.iterator();
		while (ite.hasNext()) {
			registryWaitingSession(lockWaitingSession, (JapeSession) ite.next());
		}
	}

	public synchronized void registryWaitingSession(JapeSession lockWaitingSession,
			JapeSession lockOwnerSession) {
		try {
			// A session waiting on itself adds no edge.
			if (lockWaitingSession.getUid().equals(lockOwnerSession.getUid())) {
				return;
			}
			lookForSessionOnWaitingTree(lockWaitingSession, lockOwnerSession);

			Map thisWaitings = (Map) sessionsWaitingForLock
					.get(lockWaitingSession.getUid());
			if (thisWaitings == null) {
				thisWaitings = new HashMap();
				sessionsWaitingForLock.put(lockWaitingSession.getUid(),
						thisWaitings);
			}

			thisWaitings.put(lockOwnerSession.getUid(), lockOwnerSession);
		} finally {
			SessionTraverse.remove();
		}
	}

	public synchronized void unregistryWaitingSession(JapeSession lockWaitingSession) {
		sessionsWaitingForLock.remove(lockWaitingSession.getUid());
	}

	/**
	 * For example, A already waits on B, and registering B as waiting on A walks A's waits, finds
	 * B, and picks a victim. Sessions that are not alive are skipped. A uid already on the path
	 * returns at once, which stops endless recursion over cycles that do not include the target.
	 */
	private void lookForSessionOnWaitingTree(JapeSession sessionToLookFor,
			JapeSession sessionWaiting) {
		Map waitings = (Map) sessionsWaitingForLock.get(sessionWaiting.getUid());
		if (waitings != null) {
			Map traverse = (Map) SessionTraverse.get();
			if (traverse.containsKey(sessionWaiting.getUid())) {
				return;
			}
			traverse.put(sessionWaiting.getUid(), null);
			try {				
				Iterator ite = waitings.entrySet().iterator();
				while (ite.hasNext()) {
					JapeSession session = (JapeSession) ((Map.Entry) ite
							.next()).getValue();
					if (SessionManager.isAlive(session)) {
						if (session.getUid().equals(sessionToLookFor.getUid())) {
							JapeSession sessionWillDie = null;
	
							// the lower priority session dies; on equal priority, the newer one
							if (sessionToLookFor.getPriorityLevel() != sessionWaiting
									.getPriorityLevel()) {
								sessionWillDie = (sessionToLookFor
										.getPriorityLevel() < sessionWaiting
										.getPriorityLevel()) ? sessionToLookFor
										: sessionWaiting;
							} else {
								sessionWillDie = sessionToLookFor
										.getStartTime() > sessionWaiting
										.getStartTime() ? sessionToLookFor
										: sessionWaiting;
							}
	
							// If the new waiter loses, the error aborts registration before its
							// edge is stored. Otherwise the session whose waits were being scanned
							// is marked deadlocked and registration goes on.
							if (sessionWillDie == sessionToLookFor) {
	
								throw new DeadLockError(sessionWaiting);
							} else {
	
								SessionManager.registryAsDeadLocked(
										sessionWaiting, sessionToLookFor);
							}
						} else {
							lookForSessionOnWaitingTree(sessionToLookFor,
									session);
						}
					}
				}
			} finally {
				traverse.remove(sessionWaiting.getUid());
			}
		}
	}
}
