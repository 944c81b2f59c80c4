/*
 * Builds a new entity from the facade's default VO for the entity name, overlays the staged
 * properties, and creates the row.
 */
package br.com.meldaria.jape.wrapper.fluid.impl;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;

public class FluidCreateVOImpl extends AbstractFluidVO<FluidCreateVO> implements FluidCreateVO {

    public FluidCreateVOImpl(String entityName) {
        super(entityName);
    }

    @Override
    public DynamicVO save() throws Exception {
        EntityFacade entityFacade = JapeFactory.getEntityFacade();
        EntityVO entityVO = entityFacade.getDefaultValueObjectInstance(entityName);
        setPropertiesIntoVo(entityVO);
        PersistentLocalEntity createEntity = entityFacade.createEntity(entityName, entityVO);
        return (DynamicVO) createEntity.getValueObject();
    }

    @Override
    protected FluidCreateVO getFluid() {
        return this;
    }

}
