/*
 * Lazily loads the entity or entities on the far side of a relationship, described by a
 * RelationshipManager, for one source entity. getReference opens a session, picks the one-to-one
 * or one-to-many loader by relation type, and closes the session afterwards. Both loaders find
 * target entities through the manager. Each prefers a value object already in the target DAO's
 * circular-reference cache, otherwise asks the entity for its value object, and tags each one with
 * the reference's element name. The one-to-many result can become a map, a single value or a plain
 * collection, depending on the reference metadata.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class DefaultReferenceProxy implements ReferenceProxy {

	private EntityPrimaryKey rootPrimaryKey;

	private RelationshipManager relationshipManager;

	/**
	 * Key values used to find the targets: the target's primary key for one-to-one, or the
	 * argument to the find-by-reference call for one-to-many.
	 */
	private Object[] linkData;

	/**
	 * When true, one-to-one loads ask for the value object under the "__POJO_VO__" name instead of
	 * the reference's own value-object name; one-to-many loads ignore it.
	 */
	private boolean usePojoVOs;

    /**
     * Defaults usePojoVOs to false.
     */
    public DefaultReferenceProxy(RelationshipManager relationshipManager, EntityPrimaryKey rootPrimaryKey,Object[] linkData) {
		this(relationshipManager, rootPrimaryKey, linkData, false);
	}

	public DefaultReferenceProxy(RelationshipManager relationshipManager, EntityPrimaryKey rootPrimaryKey,Object[] linkData, boolean usePojoVOs) {
		this.relationshipManager = relationshipManager;
		this.rootPrimaryKey = rootPrimaryKey;
		this.linkData = linkData;
		this.usePojoVOs = usePojoVOs;
	}

	/**
	 * Finds targets by the link data, builds their value objects in find order and optionally
	 * resolves their proxies. It then shapes the result: a map when the reference has a map key,
	 * the first value (or null if none) when one-to-one cardinality is forced, and otherwise the
	 * collection itself.
	 */
	public static Object getOneToManyReferenceVO(RelationshipManager relationshipManager, EntityPrimaryKey sourceKey, boolean resolveProxies,Object[] linkData) throws Exception {
		EntityReference reference = relationshipManager.getReference();
		reference.getLoadPolicy();

		Collection resultVOs = new ArrayList();
		RelationshipLoad relationshipLoad = null;
		RelationshipContainer relationshipContainer = null;

		boolean useLoadHistory = false;
		Collection oldKeys = null;
		if (useLoadHistory) {
			relationshipContainer = relationshipManager.getSourceDAO().getRelationshipContainer(sourceKey);
			relationshipLoad = relationshipContainer.getOneToManyReferenceKeys(reference.getName());
			if (relationshipLoad == null) {
				relationshipLoad = new RelationshipLoad(relationshipManager);
			}
			oldKeys = relationshipLoad.getPrimaryKeys();
		}

		Collection newKeys = new ArrayList();
		relationshipManager.isLocalReference();
		EntityPrimaryKey parentKey = sourceKey;
		if (oldKeys == null) {
			Collection foundEntities = relationshipManager.invokeFindByReferenceKey(linkData);
			Iterator entities = foundEntities.iterator();
			while (entities.hasNext()) {
				PersistentLocalEntity persistentEntity = (PersistentLocalEntity) entities.next();
				// A value object already being built higher up the object graph is reused from the
				// cache, so circular references don't build the same entity's VO again.
				DynamicVO vo = (DynamicVO) relationshipManager.getTargetEntityDAO().getFromCircularReferenceCache(reference.getValueObjectName(),(EntityPrimaryKey) persistentEntity.getPrimaryKey());
				if(vo == null) {
					vo = (DynamicVO) persistentEntity.getValueObject(reference.getValueObjectName());
				}
				vo.setElementName(reference.getElementName());
				resultVOs.add(vo);
				newKeys.add(persistentEntity.getPrimaryKey());
			}
		} else {
			Iterator keys = oldKeys.iterator();
			while (keys.hasNext()) {
				EntityVO referenceVO = null;
				EntityPrimaryKey referenceKey = (EntityPrimaryKey) keys.next();

				PersistentLocalEntity persistentEntity = relationshipManager.invokeFindByPrimaryKey(referenceKey);

    			if (persistentEntity != null) {
     				referenceVO = (EntityVO) relationshipManager.getTargetEntityDAO().getFromCircularReferenceCache(reference.getValueObjectName(),referenceKey);
     				if(referenceVO == null) {
    					referenceVO = persistentEntity.getValueObject(reference.getValueObjectName());
    				}
				}
				if (referenceVO != null) {
					newKeys.add(referenceKey);
					((DynamicVO) referenceVO).setElementName(reference.getElementName());
					resultVOs.add(referenceVO);
				}
			}
		}
		if (useLoadHistory) {
			relationshipLoad.setPrimaryKeys(newKeys);
			relationshipContainer.setOneToManyReferenceKeys(reference.getName(),relationshipLoad);
		}
		// Resolution runs only after every value object has been collected, so each VO's own
		// references are loaded eagerly.
		if (resolveProxies) {
			if (!resultVOs.isEmpty()) {
				Iterator ite = resultVOs.iterator();
				while (ite.hasNext()) {
					((DynamicVO) ite.next()).resolveProxies();
				}
			}
		}
		Object result = resultVOs;
		
		if (reference.getMapKey() != null) {
			result = buildMap(reference, resultVOs);
		} else {
			if (reference.isForceOneToOneCardinality()) {
				if (resultVOs.isEmpty()) {
					result = null;
				} else {
					// The cast holds because resultVOs is created as an ArrayList; with three
					// matches, only the first one found is returned.
					result = ((List) resultVOs).get(0);
				}
			} else if (relationshipManager.getSourceEntity().isReadOnly()) {
				resultVOs = Collections.unmodifiableCollection(resultVOs);
			}
		}
		return result;
	}

	/**
	 * The map class comes from the reference's map type through its no-argument constructor, or is
	 * a HashMap when none is set. Each VO is keyed by its property named by the map key, and a
	 * later VO with the same key value replaces the earlier one. For example, VOs with codes A, B,
	 * A yield a two-entry map.
	 */
	private static Map buildMap(EntityReference reference, Collection resultVOs) throws Exception {
		Map result = (Map) (reference.getMapType() == null ? new HashMap() : Class.forName(reference.getMapType()).newInstance());
		Iterator ite = resultVOs.iterator();
		DynamicVO vo;
		while (ite.hasNext()) {
			vo = (DynamicVO) ite.next();
			result.put(vo.getProperty(reference.getMapKey()), vo);
		}
		return result;
	}

	/**
	 * Loads the single target whose primary key is built from linkData.
	 */
	public static EntityVO getOnetoOneReferenceVO(RelationshipManager relationshipManager, EntityPrimaryKey sourceKey, boolean resolveProxies,Object[] linkData, boolean usePojoVOs) throws Exception {
		EntityReference reference = relationshipManager.getReference();

		boolean useLoadHistory = false;
		EntityPrimaryKey referenceKey = null;
		RelationshipContainer relationshipContainer = null;
		if (useLoadHistory) {
			relationshipContainer = relationshipManager.getSourceDAO().getRelationshipContainer(sourceKey);
			referenceKey = relationshipContainer.getOneToOneReferenceKey(reference.getName());
		}
		
		EntityVO entityVO = null;
		// A FinderException from the lookup is swallowed, so a missing target yields null rather
		// than an error.
		try {
			referenceKey = new EntityPrimaryKey(linkData);
			PersistentLocalEntity persistentEntity = (PersistentLocalEntity) relationshipManager.invokeFindByPrimaryKey(referenceKey);
			if (persistentEntity != null) {
				entityVO = (EntityVO) relationshipManager.getTargetEntityDAO().getFromCircularReferenceCache(reference.getValueObjectName(),referenceKey);
				if(null == entityVO) {
					entityVO = persistentEntity.getValueObject(usePojoVOs ? "__POJO_VO__" : reference.getValueObjectName());
				}
				if (useLoadHistory)
					relationshipContainer.setOneToOneReferenceKey(reference.getName(),(EntityPrimaryKey) persistentEntity.getPrimaryKey());
				((DynamicVO)entityVO).setElementName(reference.getElementName());
			}
		} catch (FinderException ignored) {
		}
		// Proxies are resolved only on a value object that was actually found.
		if ((entityVO != null) && (resolveProxies))
			((DynamicVO) entityVO).resolveProxies();

		return entityVO;
	}

	/**
	 * Wraps the load in its own session, and the finally block closes it even when the loader
	 * throws. Relation type 0 selects the one-to-one loader and any other value the one-to-many
	 * loader. Exceptions are handed to PersistenceError.throwMe.
	 */
	public Object getReference(boolean resolveProxies) {
		Object reference = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(true);
			if (relationshipManager.getReference().getRelationType() == 0) {
				reference = getOnetoOneReferenceVO(relationshipManager, rootPrimaryKey, resolveProxies,linkData, usePojoVOs);
			} else {
				reference = getOneToManyReferenceVO(relationshipManager, rootPrimaryKey, resolveProxies,linkData);
			}
		} catch (Exception e) {
			PersistenceError.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return reference;
	}

	public RelationshipManager getRelationshipManager() {
		return relationshipManager;
	}

	/**
	 * Renders, for example, "[proxy 1x1 Order <rootKey>->Customer <linkKey>]", with the link key
	 * built from linkData.
	 */
	public String toString() {
		return "[proxy " + (relationshipManager.getReference().getRelationType() == 0 ? "1x1 " : "1xN ") 
		+ relationshipManager.getSourceEntity().getName() + " "
		+ rootPrimaryKey + "->" + relationshipManager.getTargetEntityName() + " " 
		+ new EntityPrimaryKey(linkData) + "]";
	}
}
