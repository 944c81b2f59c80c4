/*
 * Tracks, per instance, the primary keys of inserted, updated and deleted entities, plus a local
 * property map and a DAO. Separately, it keeps properties shared by every instance for the current
 * JTA transaction. These live in a static synchronized map keyed by the transaction's identity
 * hash. The first global put in a transaction registers a Synchronization that drops that entry
 * when the transaction completes. Both global accessors fail unless a transaction is active.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.TXManagerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class TransactionContext {
	
	private Set<EntityPrimaryKey> inserted = new HashSet<EntityPrimaryKey>();
	private Set<EntityPrimaryKey> deleted = new HashSet<EntityPrimaryKey>();
	private Set<EntityPrimaryKey> updated = new HashSet<EntityPrimaryKey>();
	/**
	 * The key is "tx#" plus the identity hash of the Transaction; the inner maps are plain
	 * HashMaps.
	 */
	private static final Map<String, Map<String, Object>> byTx = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());

	
	private Map<String, Object> prop = new HashMap<String, Object>();
	private EntityDAO dao;
	
	public TransactionContext(EntityDAO dao) {
		this.dao = dao;
	}
	
	/**
	 * Returns null when the key is absent or nothing was put in this transaction yet; getCurrentTx
	 * throws first if no transaction is active.
	 */
	public Object getGlobalTxProperty(String key) throws Exception {
		Transaction tx = getCurrentTx();
		String txid = "tx#" + System.identityHashCode(tx);
		Map<String, Object> m = byTx.get(txid);
		if (m != null) {
		   return m.get(key);
		} else {
			return null;
		}
	}

	
	public void putGlobalTxProperty(String name, Object value) throws Exception {
		Transaction tx = getCurrentTx();
		String txid = "tx#" + System.identityHashCode(tx);
		Map<String, Object> m = byTx.get(txid);
		// Only the first put of a transaction creates its map and registers the listener, so one
		// cleanup is registered per transaction.
		if (m == null) {
			m = new HashMap<String, Object>();
			byTx.put(txid, m);
			TXListener l = new TXListener(txid);
			tx.registerSynchronization(l);
		}
		m.put(name, value);		
	}

	private Transaction getCurrentTx() throws Exception {
		Transaction tx = TXManagerUtil.lookup().getTransaction();

		// A missing transaction and any status other than STATUS_ACTIVE, such as marked for
		// rollback, are both rejected.
		if ((tx == null) || (Status.STATUS_ACTIVE != tx.getStatus())) {
			throw new IllegalStateException("Não há TX ativa");
		}

		
		return tx;
	}

	/**
	 * These properties belong to this instance only, unlike the global transaction properties.
	 */
	public void put(String key, Object value) {
		this.prop.put(key, value);
	}

	public Object get(String key) {
		return this.prop.get(key);
	}

	public EntityDAO getDAO() {
		return dao;
	}

	
	/**
	 * Returns the live set, not a copy, so callers see and can change this context's state.
	 */
	public Collection<EntityPrimaryKey> getInserted() {
		return inserted;
	}


	public Collection<EntityPrimaryKey> getUpdated() {
		return updated;
	}


	public Collection<EntityPrimaryKey> getDeleted() {
		return deleted;
	}
	
	public void addInserted(EntityPrimaryKey key) {
		this.inserted.add(key);
	}
	
	public void addDeleted(EntityPrimaryKey key) {
		this.deleted.add(key);
	}
	
	public void addUpdated(EntityPrimaryKey key) {
		this.updated.add(key);
	}
	
	private static class TXListener implements Synchronization {

		String txid;

		public TXListener(String txid) {
			this.txid = txid;
		}

		@Override
		public void afterCompletion(int status) {
				/* O afterCompletion e chamado tanto em caso de rollback quanto commit;
				   remove as propriedades da transacao para que sejam descartadas.
				 */
				TransactionContext.byTx.remove(txid);
		}

		@Override
		public void beforeCompletion() {
			
		}
	}

}
