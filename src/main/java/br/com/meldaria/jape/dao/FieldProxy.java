/*
 * Stores what is needed to load one field of one entity key through EntityDAO.resolveFieldProxy,
 * which receives the proxy itself and reads the key, field and link data from its getters. Values
 * of cacheable fields are loaded once and kept. Other fields are resolved again on every getValue
 * call.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityField;

/**
 * Proxy que armazena uma referência para um campo lógico
 */

public class FieldProxy {
	
	private EntityDAO entityDAO;
	private EntityField field;	
	private EntityPrimaryKey key;	
	private Object fieldValue;	
	private Object[] linkData;
	private boolean initialized;
	
	public FieldProxy(EntityDAO entityDAO, EntityPrimaryKey key, EntityField field, Object[] linkData) {
		super();
		this.entityDAO = entityDAO;
		this.key = key;
		this.field = field;
		this.linkData = linkData;
	}
	
	public EntityField getField() {
		return field;
	}
	
	public EntityPrimaryKey getKey() {
		return key;
	}

	public Object[] getLinkData() {
		return linkData;
	}
	
	/**
	 * A cached value is returned without opening a session. Otherwise a session is held only for
	 * the resolve, and the handle is closed in finally even when resolving fails. Any exception is
	 * passed to PersistenceError.throwMe. Being synchronized keeps fieldValue and initialized set
	 * together.
	 */
	public synchronized Object getValue(){
		Object result = null;		
		JapeSession.SessionHandle hnd = null;
		try {
			if (field.isCacheable() && initialized) {
				result = fieldValue;
			} else {
				hnd = JapeSession.open(true);
				result = entityDAO.resolveFieldProxy(this);
				if (field.isCacheable()) {
					fieldValue = result;
					initialized = true;
				}
			}
		} catch (Exception e) {
			PersistenceError.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
}
