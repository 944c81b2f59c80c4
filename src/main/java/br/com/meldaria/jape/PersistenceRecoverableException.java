/*
 * Persistence exception for failures the application may retry, with two helpers that walk a
 * throwable's cause chain looking for one.
 */
package br.com.meldaria.jape;

/**
 * Erro que pode ser recuperado pela aplicação para uma nova tentativa de execução.
 *
 */
public class PersistenceRecoverableException extends PersistenceException {
    public PersistenceRecoverableException(){}

    public PersistenceRecoverableException(String message) {
        super(message);
    }

    public PersistenceRecoverableException(Throwable cause) {
        super(cause);
    }

    public PersistenceRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checks error, then its cause, and so on, and returns the first link that is a
     * PersistenceRecoverableException; null error or no match gives null.
     */
    public static PersistenceRecoverableException getFromRootCause(Throwable error){
        Throwable current = error;
        while ((current!=null)){
            if (current instanceof PersistenceRecoverableException){
                return (PersistenceRecoverableException) current;
            }

            current = current.getCause();
        }

        return null;
    }

    /**
     * Same walk as getFromRootCause but reports only presence; any link in the chain matches, not
     * just the deepest cause.
     */
    public static boolean isRootCause(Throwable error){
        Throwable current = error;
        while ((current!=null)){
            if (current instanceof PersistenceRecoverableException){
                return true;
            }

            current = current.getCause();
        }

        return false;
    }
}
