/*
 * Callback pair notified when an entity DAO is initialized and finalized.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;

public interface EntityDAOListener  extends Serializable {
    public void daoInitialized(EntityDAO dao);
    public void daoFinalized(EntityDAO dao);
}
