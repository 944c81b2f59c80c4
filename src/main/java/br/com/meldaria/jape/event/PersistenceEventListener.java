/*
 * Callbacks that EventDispatcher finds by name, each taking one PersistenceEvent, so renaming any
 * of them breaks the lookup; start runs once after a listener is loaded by class name.
 */
package br.com.meldaria.jape.event;

import java.io.Serializable;

public interface PersistenceEventListener extends Serializable {
	void beforeInsert(PersistenceEvent event) throws Exception;

	void afterInsert(PersistenceEvent event) throws Exception;

	void beforeDelete(PersistenceEvent event) throws Exception;

	void afterDelete(PersistenceEvent event) throws Exception;

	void beforeUpdate(PersistenceEvent event) throws Exception;

	void afterUpdate(PersistenceEvent event) throws Exception;

	void afterLoadValueObject(PersistenceEvent event) throws Exception;

	void afterRetrieveValueObject(PersistenceEvent event) throws Exception;

	void updateRequired(PersistenceEvent event) throws Exception;

	/**
	 * Unlike the other callbacks, this one declares no checked exception.
	 */
	void transferData(PersistenceEvent event);

	void start();
}
