package br.com.meldaria.jape;

/**
 * Erro de persistência, não verificado.
 *
 */
public class PersistenceError extends RuntimeException {
    public PersistenceError() {
        super();
    }

    public PersistenceError(String message) {
        super(message);
    }

    public PersistenceError(Throwable cause) {
        super(cause);
    }

    public PersistenceError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes an existing PersistenceError through unchanged; any other throwable is wrapped with
     * its message and kept as cause.
     */
    public static void throwMe(Throwable e) throws PersistenceError {
        // Rethrowing the same instance keeps its stack trace and avoids a second layer of
        // wrapping.
        if (e instanceof PersistenceError) {
            throw (PersistenceError) e;
        }

        throw new PersistenceError(e.getMessage(), e);
    }
}
