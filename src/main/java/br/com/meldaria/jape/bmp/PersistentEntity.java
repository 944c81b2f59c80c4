package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

import java.io.Serializable;

/**
 * interface de entidade bmp persistente
 *
 */
public interface PersistentEntity extends Serializable
{
    /**
     * retorna um VO completo desta entidade
     * @return
     * @throws PersistenceException
     */
    public EntityVO getValueObject() throws PersistenceException;

    /**
     * retorna um VO extratable desta entidade
     * @param extractable
     * @return
     * @throws PersistenceException
     */
    public EntityVO getValueObject(String extractable) throws PersistenceException;

    /**
     * retorna uma VO extratable desta entidade
     * @param extractable
     * @param attributeLoadPolicy como os atributos devem ser tratados (serão todos carregados? ou alguns serão ignorados?)
     * @return
     * @throws PersistenceException
     */
    public EntityVO getValueObject(String extractable, int attributeLoadPolicy) throws PersistenceException;
    
    /**
     * verifica se a entity está válida ou não
     * @return boolean
     */
    public boolean isValid();
    
    /**
     * In AbstractBMPEntity this has an empty body.
     */
    public void makeActive();

    /**
     * popula esta entity com base no value object fornecido
     * @param vo
     * @throws PersistenceException
     */
    public void setValueObject(EntityVO vo) throws PersistenceException;

}
