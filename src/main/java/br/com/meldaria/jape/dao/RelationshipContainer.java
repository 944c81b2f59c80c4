/*
 * Stores, per reference name, either a one-to-one EntityPrimaryKey or a one-to-many
 * RelationshipLoad in one map, so the two setters overwrite each other for the same name.
 */
package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;

public class RelationshipContainer
{
	private Map referenceKeys;
	
	public RelationshipContainer()
	{
		referenceKeys = new HashMap();
	}

	public void clear()
	{
		referenceKeys.clear();
	}

	public void clearReference(String name)
	{
		referenceKeys.remove(name);
	}
	
	public RelationshipLoad getOneToManyReferenceKeys(String referenceName)
	{
		// The getters only cast, so asking for the other kind than was stored under a name throws
		// ClassCastException; an absent name returns null.
		return (RelationshipLoad)referenceKeys.get(referenceName);
	}
	
	public EntityPrimaryKey getOneToOneReferenceKey(String referenceName)
	{
		return (EntityPrimaryKey)referenceKeys.get(referenceName);
	}
	
	public void setOneToManyReferenceKeys(String referenceName, RelationshipLoad relationshipLoadHandle)
	{
		referenceKeys.put(referenceName, relationshipLoadHandle);
	}
	
	public void setOneToOneReferenceKey(String referenceName, EntityPrimaryKey key)
	{
		referenceKeys.put(referenceName, key);
	}
}
