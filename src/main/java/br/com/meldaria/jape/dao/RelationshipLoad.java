/*
 * Caches the primary keys loaded for a one-to-many relationship and decides whether they are still
 * valid; getPrimaryKeys returns null to mean they must be reloaded.
 */
package br.com.meldaria.jape.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class RelationshipLoad
{
	private RelationshipManager relationshipManager;
	private long lastLoadTime;
	private Collection primaryKeys;
	private Map searchableKeys;
	
	public RelationshipLoad(RelationshipManager relationshipManager)
	{
		this.searchableKeys = new HashMap();
		this.relationshipManager = relationshipManager;
	}

	public Collection getPrimaryKeys()
	{
		try
		{
			// Keys are stale once the target entity's DAO reports an update after the last load;
			// any exception during these checks is also treated as stale.
			if (this.relationshipManager.getTargetEntityDAO().getLastEntityUpdate() > lastLoadTime)
				return null;

			// Política 3: as chaves expiram após o período de carga; política 1: sempre recarrega
			if (this.relationshipManager.getReference().getLoadPolicy() == 3)
			{
				// The load period is in seconds: with getLoadPeriod() of 60, keys older than 60000
				// ms count as expired.
				if (System.currentTimeMillis() - lastLoadTime > (this.relationshipManager.getReference().getLoadPeriod() * 1000))
					return null;
			}
			else if (this.relationshipManager.getReference().getLoadPolicy() == 1)
				return null;
			
			return primaryKeys;
		}
		catch (Exception ignored)
		{
			return null;
		}
	}

	public void setPrimaryKeys(Collection primaryKeys)
	{
		this.primaryKeys = primaryKeys;
		this.searchableKeys.clear();
		this.lastLoadTime = System.currentTimeMillis();
	}
}
