package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache de BMP entity's.
 *
 */
public class BMPInstanceCache
{
    /**
     * Keyed by EntityPrimaryKey, so key lookups depend on that type's equals and hashCode. At most
     * one instance is held per key, and adding with the same key replaces the entry.
     */
    private Map instanceCache;

    /**
     * construtor.
     */
    public BMPInstanceCache()
    {
        super();
        this.instanceCache = new HashMap();
    }

    /**
     * adiciona uma entrada.
     * durante o uso desta entrada, as outras threads ficarão suspensas.
     * @param bmp
     */
    public synchronized void add(AbstractBMPEntity bmp)
    {
        // Both null checks throw before the map is touched, so the cache never holds a null key or
        // value.
        if (bmp==null) throw new PersistenceError("Erro interno: BMPInstanceCache não pode receber referencias nulas.");
        EntityPrimaryKey key = bmp.getPrimaryKey();
        if (key==null) throw new PersistenceError("Erro interno: PrimaryKey nula em BMPInstanceCache: "+bmp.getClass().getName());
        this.instanceCache.put(key, bmp);
    }

    /**
     * retorna a entrada desta cache correspondente à primaryKey fornecida.
     * @param key
     * @return bmp
     */
    public synchronized AbstractBMPEntity getEntry(EntityPrimaryKey key)
    {
        // A null key returns null without querying the map. This read is synchronized, like
        // the writers.
        AbstractBMPEntity result = null;
        if (key!=null)
        {
            result = (AbstractBMPEntity) this.instanceCache.get(key);
        }
        return result;
    }

    /**
     * recupera as primary keys que não possuem referencias em cache.
     * retorna uma coleção vazia caso todas estejam referenciadas.
     * @param inputKeys
     * @return coleção
     */
    public synchronized Collection getFailedKeys(Collection inputKeys)
    {
        // The result keeps the input order and duplicates; an empty input gives an empty
        // collection.
        Collection failedKeys = new ArrayList();
        Iterator ite = inputKeys.iterator();
        while (ite.hasNext())
        {
            EntityPrimaryKey key = (EntityPrimaryKey) ite.next();
            if (!this.instanceCache.containsKey(key)) failedKeys.add(key);
        }
        return failedKeys;
    }

    /**
     * remove uma entrada da cache
     * @param key
     */
    public synchronized void remove(EntityPrimaryKey key)
    {
        // Removing a key that is absent does nothing.
        AbstractBMPEntity bmp = (AbstractBMPEntity) this.instanceCache.remove(key);
    }
    

}
