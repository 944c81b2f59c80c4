package br.com.meldaria.jape;

/**
 * A entidade procurada não existe.
 *
 */
public class InstanceNotFoundException extends PersistenceException {
    /**
     * Checked, being a PersistenceException, so callers must catch or declare it.
     */
    public InstanceNotFoundException(String message) {
        super(message);
    }
}
