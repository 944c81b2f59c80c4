/*
 * Carries the DAO, JDBC wrapper and value object for a key-generation step; getEntity asks the DAO
 * each time, so it reflects whatever metadata the DAO holds at call time.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.EntityVO;

public class KeyGenerateEvent {
    private EntityDAO dao;
    private EntityVO vo;
    private JdbcWrapper jdbcWrapper;

    public KeyGenerateEvent(EntityDAO dao, JdbcWrapper jdbcWrapper, EntityVO vo) {
        this.dao = dao;
        this.jdbcWrapper = jdbcWrapper;
        this.vo = vo;
    }

    public EntityMetaData getEntity() {
        return this.dao.getEntity();
    }

    public EntityDAO getEntityDAO() {
        return this.dao;
    }

    public JdbcWrapper getJdbcWrapper() {
        return this.jdbcWrapper;
    }

    public EntityVO getVo() {
        return this.vo;
    }
}
