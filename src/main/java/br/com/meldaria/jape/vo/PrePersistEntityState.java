/*
 * Captures an entity's state just before it is persisted. It holds the incoming newVO, the stored
 * oldVO (null for a new record), the entity's EntityDAO and the ModifingFields that DAO computes
 * from the pair. The build factories resolve the DAO by entity name, obtain or accept the old
 * value object, register it with the current JapeSession as unplugged and compute the modified
 * fields. Callers can then attach child states per reference name, free-form properties and a
 * deleting flag. They must call reprocessModifiedFields after changing either value object in
 * place.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.ModifingFields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class PrePersistEntityState implements Serializable, Cloneable {
    private DynamicVO newVO, oldVO;
    private EntityDAO dao;
    /**
     * Maps a reference name to an ArrayList of child PrePersistEntityState objects; each list is
     * created on the first addReference for its name.
     */
    private Map references;
    private ModifingFields modifingFields;
    private PersistentLocalEntity entity;
    private boolean deleting;
    /**
     * Free-form values attached by callers and not interpreted by this class.
     */
    private Map properties;

    private PrePersistEntityState() {
        references = new HashMap();
        properties = new HashMap();
    }

    public static PrePersistEntityState build(EntityFacade ef, String entityName, DynamicVO newVO) throws Exception {
        PrePersistEntityState result = new PrePersistEntityState();
        result.dao = ef.getDAOInstance(entityName);
        EntityPrimaryKey key = null;
        try {
            // A PKNullElementError counts as having no key: the lookup is skipped and oldVO stays
            // null, so isNew returns true.
            key = result.dao.getPrimaryKeyFromValueObject(newVO);
        } catch (PKNullElementError ignored) {
        }
        if (key != null) {
            try {
                // Only a record that is found gets registered with the session; if the lookup
                // throws FinderException, oldVO stays null and the state counts as new.
                result.oldVO = (DynamicVO) ef.findEntityByPrimaryKeyAsVO(entityName, key);
                JapeSession.getCurrentSession().registryAsUnpluggedVO(result.dao.getEntity().getFullName(), result.oldVO);
            } catch (FinderException ignored) {
            }
        }
        // Runs even when oldVO is null, so for new records buildModifingFields sees no old side.
        result.modifingFields = result.dao.buildModifingFields(newVO, result.oldVO);
        result.newVO = newVO;
        return result;
    }

    public static PrePersistEntityState build(EntityFacade ef, String entityName, DynamicVO newVO, DynamicVO oldVO) throws Exception {
        return PrePersistEntityState.build(ef, entityName, newVO, oldVO, null);
    }

    public static PrePersistEntityState build(EntityFacade ef, String entityName, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity) throws Exception {
        PrePersistEntityState result = new PrePersistEntityState();
        result.dao = ef.getDAOInstance(entityName);
        result.newVO = newVO;
        result.oldVO = oldVO;
        // When the same object is passed for both sides, the old side is replaced by a clone so
        // the two are separate instances from here on.
        if (newVO == oldVO) {
            result.oldVO = oldVO.buildClone();
        }
        JapeSession.getCurrentSession().registryAsUnpluggedVO(result.dao.getEntity().getFullName(), result.oldVO);
        result.modifingFields = result.dao.buildModifingFields(result.newVO, result.oldVO);
        result.entity = entity;
        return result;
    }

    /**
     * Call this after newVO or oldVO is changed in place; modifingFields is computed only here, at
     * build and at clone.
     */
    public void reprocessModifiedFields() throws Exception {
        modifingFields = dao.buildModifingFields(newVO, oldVO);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * Appends without checking for duplicates, so a child added twice appears twice.
     */
    public void addReference(String name, PrePersistEntityState voInfo) {
        Collection c = (Collection) references.get(name);
        if (c == null) {
            c = new ArrayList();
            references.put(name, c);
        }
        c.add(voInfo);
    }

    public EntityDAO getDao() {
        return dao;
    }

    public PersistentLocalEntity getEntity() {
        return entity;
    }

    public ModifingFields getModifingFields() {
        return modifingFields;
    }

    public DynamicVO getNewVO() {
        return newVO;
    }

    public DynamicVO getOldVO() {
        return oldVO;
    }

    /**
     * Returns null, not an empty collection, when no child was added under that name.
     */
    public Collection getReference(String name) {
        return (Collection) references.get(name);
    }

    public boolean isDeleting() {
        return deleting;
    }

    public boolean isNew() {
        return oldVO == null;
    }

    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    public void setEntity(PersistentLocalEntity entity) {
        this.entity = entity;
    }

    /**
     * Shares dao, entity and the reference lists themselves with the original, so addReference on
     * an existing name in one state shows up in the other. The value objects are rebuilt with
     * buildClone, and the properties map starts empty.
     */
    public Object clone() throws CloneNotSupportedException {
        PrePersistEntityState clone = new PrePersistEntityState();
        clone.dao = this.dao;
        clone.deleting = this.deleting;
        clone.entity = this.entity;
        clone.references.putAll(this.references);
        if (this.oldVO != null) {
            clone.oldVO = this.oldVO.buildClone();
        }
        // Modified fields are recomputed against the cloned value objects; they stay null when
        // there is no newVO.
        if (this.newVO != null) {
            clone.newVO = this.newVO.buildClone();
            try {
                clone.modifingFields = clone.dao.buildModifingFields(clone.newVO, clone.oldVO);
            } catch (Exception e) {
                throw new RuntimeException("Não foi possível clonar o objeto");
            }
        }
        return clone;
    }

    /**
     * Does nothing unless newVO, entity and dao are all set. Otherwise it reloads the entity by
     * the primary key taken from newVO and replaces both entity and newVO. oldVO and
     * modifingFields are left unchanged, so call reprocessModifiedFields if the diff must reflect
     * the reload.
     */
    public void refreshNewVO(EntityFacade ef) throws Exception {
        if (this.newVO != null && this.entity != null && this.dao != null) {
            this.entity = ef.findEntityByPrimaryKey(this.dao.getEntityName(), this.dao.getPrimaryKeyFromValueObject(this.newVO));
            this.newVO = (DynamicVO) this.entity.getValueObject();
        }
    }
}
