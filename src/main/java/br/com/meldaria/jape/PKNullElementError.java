/*
 * Persistence error for a null primary-key element, with the usual constructors plus a helper that
 * rethrows any throwable as this type.
 */
package br.com.meldaria.jape;

/**
 * Um elemento da chave primária é nulo
 *
 */
public class PKNullElementError extends PersistenceError {
    public PKNullElementError() {
        super();
    }

    public PKNullElementError(String message) {
        super(message);
    }

    public PKNullElementError(Throwable cause) {
        super(cause);
    }

    public PKNullElementError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An existing PKNullElementError is rethrown unchanged, so it is never wrapped twice; anything
     * else becomes a new one with its message and cause.
     */
    public static void throwMe(Throwable e) throws PKNullElementError {
        if (e instanceof PKNullElementError) {
            throw (PKNullElementError) e;
        } else {
            PKNullElementError error = new PKNullElementError(e.getMessage());

            error.initCause(e);
            throw error;
        }
    }
}
