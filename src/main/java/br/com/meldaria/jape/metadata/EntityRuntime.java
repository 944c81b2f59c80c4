/*
 * Runtime limits for an entity: maximum results, timeout, and whether finds load data.
 */
package br.com.meldaria.jape.metadata;

public interface EntityRuntime {

    int getMaxResults();

    int getTimeout();

    boolean isLoadOnFind();
}
