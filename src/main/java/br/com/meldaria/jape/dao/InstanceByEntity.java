/*
 * Tracks, for one primary key, which entity instances are registered (by instance id) and whether
 * each must resynchronize. A write through one instance marks every other registered instance as
 * stale and clears the writer's own flag. The owning manager drops this object once isempty
 * reports no instances left.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstanceByEntity implements Serializable {

	private EntityPrimaryKey pk;	
	private Map assignedInstances;
	
	public InstanceByEntity(EntityPrimaryKey pk){
		this.pk = pk;
		assignedInstances = new HashMap();
	}

	/**
	 * An instance id that is already present keeps its existing SyncStatus, so registering twice
	 * does not reset its flag.
	 */
	public synchronized void addInstance(AbstractBMPEntity bmp){
		if (!assignedInstances.containsKey(bmp.getInstanceId()))
			assignedInstances.put(bmp.getInstanceId(), new SyncStatus());
	}

	public synchronized void clearSyncStatusToInstance(AbstractBMPEntity bmp){
		SyncStatus status = (SyncStatus) assignedInstances.get(bmp.getInstanceId());
		if (status != null)
			status.setNeedSync(false);
	}
	
	
	public EntityPrimaryKey getPk() {
		return pk;
	}

	/**
	 * Only ids already in the map are touched. For example, with ids A, B and C where B is
	 * updating, B gets false while A and C get true.
	 */
	public synchronized void invalidateSyncStatusToAllInstances(AbstractBMPEntity exceptInstance){
		Iterator ite = assignedInstances.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();			
			String id = (String) entry.getKey();
			String updatingId = exceptInstance.getInstanceId();
			SyncStatus status = (SyncStatus) entry.getValue();
			status.setNeedSync(!id.equals(updatingId));
		}
	}

	public synchronized void invalidateSyncStatusToAllInstances(){
		Iterator ite = assignedInstances.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();			
			SyncStatus status = (SyncStatus) entry.getValue();
			status.setNeedSync(true);
		}
	}

	
	public synchronized boolean isempty() {
		return assignedInstances.isEmpty();
	}

	public synchronized void removeInstance(AbstractBMPEntity bmp){
		assignedInstances.remove(bmp.getInstanceId());
	}

	/**
	 * An instance that was never registered has no entry and is always told to sync.
	 */
	public synchronized boolean syncIsNeeded(AbstractBMPEntity bmp){
		SyncStatus status = 
			(SyncStatus) assignedInstances.get(bmp.getInstanceId());
		return (status == null) ? true : status.isNeedSync(); 
	}
	
}
