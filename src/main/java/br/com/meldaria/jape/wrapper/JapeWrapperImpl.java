/*
 * Carries out each JapeWrapper operation for one entity name by turning key values or criteria
 * into EntityPrimaryKey or FinderWrapper objects and passing them to the facade. Create and update
 * are deferred: they return fluid builders that reach the facade only when save or update is
 * called. The findOne and deleteByCriteria overloads go through the private FinderWrapper
 * versions.
 */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.jape.wrapper.fluid.impl.FluidCreateVOImpl;
import br.com.meldaria.jape.wrapper.fluid.impl.FluidUpdateVOImpl;

import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

public class JapeWrapperImpl implements JapeWrapper {

    private final String entityName;

    public JapeWrapperImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    /**
     * A lone argument that is already an EntityPrimaryKey is returned unchanged rather than
     * wrapped as a one-element key. Any other argument list, for example (10, "A"), becomes new
     * EntityPrimaryKey(10, "A").
     */
    private EntityPrimaryKey asEntityPrimaryKey(Object... keyValue) {
        if (keyValue.length == 1 && keyValue[0] instanceof EntityPrimaryKey) {
            return (EntityPrimaryKey) keyValue[0];
        }
        return new EntityPrimaryKey(keyValue);
    }

    @Override
    public DynamicVO findByPK(Object... keyValue) throws Exception {
        try {
            return (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entityName, asEntityPrimaryKey(keyValue));
        } catch (ObjectNotFoundException objectNotFoundException) {
            return null;
        }
    }


    @Override
    public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
        // Only the VO's primary key is used; none of its field values are copied into the update,
        // so only later set calls are written.
        return prepareToUpdateByPK(vo.getPrimaryKey());
    }

    @Override
    public FluidUpdateVO prepareToUpdateByPK(Object... keyValue) {
        // No database access happens here; the row is looked up only when update() runs, so a
        // missing key fails at that point.
        return new FluidUpdateVOImpl(entityName, asEntityPrimaryKey(keyValue));
    }

    @Override
    public FluidCreateVO create() {
        return new FluidCreateVOImpl(entityName);
    }

    @Override
    public boolean delete(Object... keyValue) throws Exception {
        try {
            // The entity is loaded and then removed, so a missing row gives false instead of an
            // exception.
            JapeFactory.getEntityFacade().findEntityByPrimaryKey(entityName, asEntityPrimaryKey(keyValue)).remove();
            return true;
        } catch (ObjectNotFoundException objectNotFoundException) {
            return false;
        }
    }

    private Collection<DynamicVO> find(FinderWrapper finder) throws Exception {
        return JapeFactory.getEntityFacade().findByDynamicFinderAsVO(finder);
    }

    @Override
    public Collection<DynamicVO> find(String where) throws Exception {
        return find(new FinderWrapper(entityName, where));
    }

    @Override
    public Collection<DynamicVO> find(String where, Object... paramValue) throws Exception {
        return find(new FinderWrapper(entityName, where, paramValue));
    }

    private DynamicVO findOne(FinderWrapper finder) throws Exception {
        Collection<DynamicVO> dynamicVOs = find(finder);
        // Every matching row is loaded and the first in the collection's iteration order is
        // returned, or null when none match.
        return dynamicVOs.isEmpty() ? null : dynamicVOs.iterator().next();
    }

    @Override
    public DynamicVO findOne(String  where) throws Exception {
        return findOne(new FinderWrapper(entityName, where));
    }

    @Override
    public DynamicVO findOne(String where, Object... paramValue) throws Exception {
        return findOne(new FinderWrapper(entityName, where, paramValue));
    }

    @Override
    public int deleteByCriteria(String where, Object... parameters) throws Exception {
        // The three-argument FinderWrapper is always used here, with an empty parameter array when
        // the caller passes no parameters.
        return deleteByCriteria(new FinderWrapper(entityName, where, parameters));
    }

    private int deleteByCriteria(FinderWrapper finder) throws Exception {
        return JapeFactory.getEntityFacade().removeByCriteria(finder);
    }

}
