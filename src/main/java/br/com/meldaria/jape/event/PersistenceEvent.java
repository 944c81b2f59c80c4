/*
 * Event object passed to every persistence callback, carrying the event code, the value object,
 * the JDBC wrapper, the source BMP entity, modified fields, the target DAO and transfer data. Some
 * accessors are guarded by event type and throw PersistenceError when called for another type.
 * getVo and getOldVO read from the source entity, so they depend on which arguments the dispatcher
 * passed in.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.Map;

public class PersistenceEvent {
    /**
     * These codes are also the map keys that EventDispatcher uses to pick the callback.
     */
    public static final int BEFORE_INSERT = 0;
    public static final int AFTER_INSERT = 1;
    public static final int BEFORE_DELETE = 2;
    public static final int AFTER_DELETE = 3;
    public static final int BEFORE_UPDATE = 4;
    public static final int AFTER_UPDATE = 5;
    public static final int AFTER_LOAD_VO = 6;
    public static final int UPDATE_REQUIRED = 7;
    public static final int AFTER_RETRIEVE_VO = 8;
    public static final int TRANSFER_DATA = 9;
    private AbstractBMPEntity sourceBmp;
    private EntityDAO targetDAO;
    private EntityMetaData entity;
    private EntityVO vo;
    private JdbcWrapper jdbcWrapper;
    private Map modifiedFields;
    private Map transferData;
    /**
     * Only stored here; the dispatcher in this package does not read it.
     */
    private boolean consumed;
    private int type;

    public PersistenceEvent(EntityVO vo, int type, JdbcWrapper jdbcWrapper, AbstractBMPEntity sourceBmp, Map modifiedFields, EntityDAO targetDAO, Map transferData) {
        this.vo = vo;
        this.type = type;
        this.targetDAO = targetDAO;
        // The entity metadata is taken from the DAO at construction, so targetDAO must not be
        // null.
        this.entity = targetDAO.getEntity();
        this.jdbcWrapper = jdbcWrapper;
        this.sourceBmp = sourceBmp;
        this.modifiedFields = modifiedFields;
        this.transferData = transferData;
    }

    public EntityMetaData getEntity() {
        return this.entity;
    }

    /**
     * Reads the raw value from the source entity's data frame, at the index that the DAO's SQL
     * provider assigns to the named field.
     */
    public Object getEntityProperty(String name) {
        if (this.sourceBmp == null) {
            throw new PersistenceError("Não existe uma instância de entidade disponível.");
        } else {
            EntityDAO dao = this.sourceBmp.getDAO();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider().getAllFieldsByName().get(name);
            if (epd == null) {
                throw new PersistenceError("Propriedade \'" + name + "\' não existe para a entidade \'" + dao.getEntity().getName() + "\'.");
            } else {
                return this.sourceBmp.getDataFrame().getData()[epd.getDataFrameIndex()];
            }
        }
    }

    public JdbcWrapper getJdbcWrapper() {
        return this.jdbcWrapper;
    }

    public Map getModifiedFields() {
        // Only BEFORE_UPDATE (4) may read this map.
        if (this.type != 4) {
            throw new PersistenceError("Chamada de método válida apenas para eventos \'before-update\'.");
        } else {
            return this.modifiedFields;
        }
    }

    public ModifingFields getModifingFields() {
        // Allows both BEFORE_UPDATE (4) and AFTER_UPDATE (5), and the stored map must actually be
        // a ModifingFields or the cast fails.
        if (this.type != 4 && this.type != 5) {
            throw new PersistenceError("Chamada de método válida apenas para eventos \'before-update\'.");
        } else {
            return (ModifingFields)this.modifiedFields;
        }
    }

    /**
     * For BEFORE_UPDATE, the entity's current value object still holds the values from before the
     * update.
     */
    public EntityVO getOldVO() {
        if (this.type != 4) {
            throw new PersistenceError("Chamada de método válida apenas para eventos \'before-update\'.");
        } else {
            try {
                return this.sourceBmp.getValueObject();
            } catch (Exception e) {
                PersistenceError.throwMe(e);
                return null;
            }
        }
    }

    public EntityDAO getTargetDAO() {
        return this.targetDAO;
    }

    public Map getTransferData() {
        return this.transferData;
    }

    public int getType() {
        return this.type;
    }

    /**
     * An explicit value object wins, then the source entity's value object; with neither, the
     * result is null.
     */
    public EntityVO getVo() {
        try {
            return this.vo == null ? (this.sourceBmp != null ? this.sourceBmp.getValueObject() : null) : this.vo;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
            return null;
        }
    }

    public boolean isConsumed() {
        return this.consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
