package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import java.util.Collection;

/**
 * Each instance works on one entity only, the one named by getEntityName.
 */
public interface JapeWrapper {

    /***
     * Cria uma nova linha da entidade para inclusão, a partir de uma lista de pares de propriedades e valores. <br>
     * <b>Atributos obrigatórios faltantes serão atribuídos ao valor padrão</b>. <br>
     *
     * @return FluidCreateVO
     */
    FluidCreateVO create();


    /***
     * Remove uma linha na tabela associada a esta entidade a partir de uma chave primária. <br>
     * Retorna false caso a entidade não seja encontrada. <br>
     *
     * @return boolean sucesso
     */
    boolean delete(Object... keyValue) throws Exception;

    /***
     * Remove as linhas da tabela associada a esta entidade que atendem ao critério informado. <br>
     *
     * @return int quantidade de linhas removidas
     */
    int deleteByCriteria(String criteria, Object... parameters) throws Exception;

    /***
     * Prepara uma linha existente da entidade para ser alterada, a partir de uma lista de pares de propriedades e valores. <br>
     * Ideal utilizar este método junto com findByPK.<br>
     *
     * @return FluidUpdateVO
     */
    FluidUpdateVO prepareToUpdate(DynamicVO vo);

    /***
     * Prepara uma linha existente da entidade para ser alterada, a partir de uma chave primária e uma lista de pares de propriedades e valores. <br>
     *
     * @return FluidUpdateVO
     */
    FluidUpdateVO prepareToUpdateByPK(Object... keyValue);

    /***
     * Traz uma linha (VO) da tabela associada a esta entidade a partir de uma chave primária. <br>
     * Retorna null caso a entidade não seja encontrada. <br>
     *
     * @return DynamicVO
     */
    DynamicVO findByPK(Object... keyValue) throws Exception;

    /**
     * Returns the first row that matches the criteria, or null when no row matches.
     */
    DynamicVO findOne(String criteria) throws Exception;

    /**
     * Same as findOne(criteria), with the parameters bound to the criteria.
     */
    DynamicVO findOne(String criteria, Object... parameters) throws Exception;

    /**
     * Returns every row that matches the criteria; the result is empty, not null, when nothing
     * matches.
     */
    Collection<DynamicVO> find(String criteria) throws Exception;

    Collection<DynamicVO> find(String criteria, Object... parameters) throws Exception;

    /***
     * Retorna o nome da entidade
     *
     * @return String
     */
    String getEntityName();
}
