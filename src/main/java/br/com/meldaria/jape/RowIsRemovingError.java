package br.com.meldaria.jape;

/**
 * Exception lançada quando a linha já está sendo removida por outra transação.
 *
 */
public class RowIsRemovingError extends PersistenceError {
    
}
