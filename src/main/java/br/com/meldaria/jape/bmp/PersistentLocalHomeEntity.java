package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.dao.ReferenceFinder;
import br.com.meldaria.jape.util.FinderWrapper;

import java.io.Serializable;
import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * bmp home entity EJBLocalHome interface
 */
public interface PersistentLocalHomeEntity extends EJBLocalHome, Serializable
{
    /**
     * encontra entidades que atendam ao filtro dinâmico fornecido
     * @param dynamicFilter filtro dinâmico
     * @return coleção de primary keys
     * @throws FinderException
     */
    public java.util.Collection findByDynamicFilter(String dynamicFilter) throws FinderException;

    /**
     * encontra entidades que atendam ao finder utility
     * @param finder finder
     * @return coleção de primary keys
     * @throws FinderException
     */
    Collection findByDynamicFilter(FinderWrapper finder) throws FinderException;
    
    /**
     * encontra entidades de forma relacionada
     * @param finder indicador de relacionamento
     * @return coleção de primary keys
     * @throws FinderException
     */
    Collection findByReferenceFinder(ReferenceFinder finder) throws FinderException;
}
