package br.com.meldaria.jape;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Exception lançada nos casos onde, numa tentativa de gravação, verificou-se um
 * caso de DeadLock.
 */
public class DeadLockError extends PersistenceError {
    /**
     * Session involved in the deadlock; may be null, as no constructor checks it.
     */
    private JapeSession targetSession;

    public DeadLockError(JapeSession targetSession) {
        this((String) null, targetSession);
    }

    public DeadLockError(String msg, JapeSession targetSession) {
        super(msg);
        this.targetSession = targetSession;
    }

    /**
     * Same as the (String, JapeSession) constructor with the arguments swapped, so both orders
     * compile.
     */
    public DeadLockError(JapeSession targetSession, String message) {
        super(message);
        this.targetSession = targetSession;
    }

    public JapeSession getTargetSession() {
        return targetSession;
    }
}
