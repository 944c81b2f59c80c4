package br.com.meldaria.jape;

/**
 * Lançada quando alguma operação retornou uma instancia de uma entidade,
 * porém ela não encontra-se mais no banco.
 *
 */
public class NoSuchRowAtDatabaseError extends PersistenceError {
    /**
     * Message-less form for when only the exception type matters to the caller.
     */
    public NoSuchRowAtDatabaseError() {
    }

    public NoSuchRowAtDatabaseError(String message) {
        super(message);
    }

    public NoSuchRowAtDatabaseError(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the underlying failure as cause while adding a message.
     */
    public NoSuchRowAtDatabaseError(String message, Throwable cause) {
        super(message, cause);
    }
}
