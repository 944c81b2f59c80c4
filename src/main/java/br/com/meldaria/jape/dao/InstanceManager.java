/*
 * Keeps one InstanceByEntity per entity primary key, creates it on the first lookup and discards
 * it when its last instance is removed. All callers share this single map.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InstanceManager implements Serializable {

	/**
	 * Keys are the values returned by getPrimaryKey, so lookups depend on the key's equals and
	 * hashCode.
	 */
	private Map instancesByPrimaryKey = new HashMap();

	/**
	 * Synchronized, like removeInstance. If there is no entry for the key, one is created,
	 * so this never returns null.
	 */
	public synchronized InstanceByEntity getInstanceByEntity(AbstractBMPEntity bmp){
		InstanceByEntity instanceByEntity = (InstanceByEntity) instancesByPrimaryKey.get(bmp.getPrimaryKey());
		if (instanceByEntity == null){
			instanceByEntity = new InstanceByEntity(bmp.getPrimaryKey()); 
			instancesByPrimaryKey.put(bmp.getPrimaryKey(), instanceByEntity);			
		}
		return instanceByEntity;
	}
	
	/**
	 * The key is dropped once the last instance for it leaves, so a later lookup starts a fresh
	 * tracker with no sync flags.
	 */
	public synchronized void removeInstance(AbstractBMPEntity bmp){
		InstanceByEntity instanceByEntity = (InstanceByEntity) instancesByPrimaryKey.get(bmp.getPrimaryKey());
		if (instanceByEntity != null){
			instanceByEntity.removeInstance(bmp);
			if (instanceByEntity.isempty())
				removeKey(bmp.getPrimaryKey());
		} 
	}	
	
	public void removeKey(EntityPrimaryKey key) {
		instancesByPrimaryKey.remove(key);
	}

	
}
