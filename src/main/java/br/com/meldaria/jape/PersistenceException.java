package br.com.meldaria.jape;

/**
 * Exceção de persistência, verificada.
 *
 */
public class PersistenceException extends Exception {
    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes an existing PersistenceException through unchanged; any other throwable, checked or
     * not, is wrapped with its message and kept as cause.
     */
    public static void throwMe(Throwable e) throws PersistenceException {
        // Rethrowing the same instance keeps its stack trace and avoids wrapping it twice.
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }

        // e must not be null, since getMessage would then throw NullPointerException.
        throw new PersistenceException(e.getMessage(), e);
    }
}
