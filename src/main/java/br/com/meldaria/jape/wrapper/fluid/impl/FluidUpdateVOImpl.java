/*
 * Writes staged properties to the row found by the primary key that was given at construction.
 */
package br.com.meldaria.jape.wrapper.fluid.impl;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

public class FluidUpdateVOImpl extends AbstractFluidVO<FluidUpdateVO> implements FluidUpdateVO {

    public FluidUpdateVOImpl(String entityName, EntityPrimaryKey primaryKey) {
        super(entityName, primaryKey);
    }

    @Override
    public void update() throws Exception {
        PersistentLocalEntity persistentLocalEntity = JapeFactory.getEntityFacade().findEntityByPrimaryKey(entityName, primaryKey);
        EntityVO vo = persistentLocalEntity.getValueObject();
        setPropertiesIntoVo(vo);
        persistentLocalEntity.setValueObject(vo);
    }

    @Override
    protected FluidUpdateVO getFluid() {
        return this;
    }
}
