/*
 * Callback receiving the transaction context before a commit proceeds.
 */
package br.com.meldaria.jape.event;

public interface TransactionListener {
	public void beforeCommit(TransactionContext ctx) throws Exception;
}
