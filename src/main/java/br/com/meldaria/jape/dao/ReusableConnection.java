/*
 * Contract for a connection that can mark a resource reset point, reset itself, and cache
 * statements by SQL text.
 */
package br.com.meldaria.jape.dao;

public interface ReusableConnection {

    public ResourceResetPoint markResetPoint();

    void reset();

    void addStatementToCache(String rsql, AutoCloseableStatement asct);

    AutoCloseableStatement getStatementFromCache(String rsql);
}
