package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

import java.io.Serializable;

import javax.ejb.EJBLocalObject;

/**
 * bmp entity EJBLocalObject interface
 *
 */
public interface PersistentLocalEntity extends EJBLocalObject, Serializable
{
    /**
     * retorna um VO completo desta entidade
     * @return
     * @throws PersistenceException
     */
    EntityVO getValueObject() throws PersistenceException;

    /**
     * retorna um VO extratable desta entidade
     * @param extractableName nome do extractable
     * @return
     * @throws PersistenceException
     */
    public EntityVO getValueObject(String extractableName) throws PersistenceException;

    /**
     * retorna um VO desta entidade
     * @param extractableName nome do extractable
     * @param attributePolicy politica de atributos
     * @return
     * @throws PersistenceException
     */
    public EntityVO getValueObject(String extractableName, int attributePolicy) throws PersistenceException;
    
    /**
     * verifica se a entity está válida ou não
     * @return boolean
     */
    public boolean isValid();
    
    /**
     * Mirrors PersistentEntity's makeActive on the local EJB view; AbstractBMPEntity does nothing
     * here.
     */
    public void makeActive();

    /**
     * popula esta entity com base no value object fornecido
     * @param vo
     * @throws PersistenceException
     */
    public void setValueObject(EntityVO vo) throws PersistenceException;

}
