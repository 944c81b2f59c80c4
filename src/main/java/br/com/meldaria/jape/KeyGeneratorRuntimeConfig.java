package br.com.meldaria.jape;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.Map;

/**
 * Objetos implementando KeyGeneratorRuntimeConfig podem ser definidos
 * como Factories de options para o KeyGenerator.
 * A obtenção das options pode levar em consideração a entidade.
 *
 */
public interface KeyGeneratorRuntimeConfig {

    /**
     * Option key names expected in the map returned by getRuntimeConfig.
     */
    public static final String LOCK_KEYGEN = "jape.use.keygen.txlock";
    public static final String KEYGEN_IS_UNDOABLE = "jape.keygen.undoable";

    /**
     * Obtem uma configuração em runtime para o KeyGenerator a ser utilizado pela
     * entidade em questão.
     * @param entityDao
     * @return Um mapa de options.
     */
    public Map<String, Object> getRuntimeConfig(EntityDAO entityDao);
}
