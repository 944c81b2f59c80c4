/*
 * Keeps one process-wide registry of EntityDAO objects, indexed by provider and entity name, by
 * bean class name, by bare entity name and by upper-cased table name. registryDAO and
 * registryTableUses fill the indexes, and unregistryDAO empties them. The find methods look in the
 * named provider first, then in its child providers, then walk up the parent providers obtained
 * from MetaDataProviderFactory. Resolved lookups are memoized in fastFind under "provider@name",
 * and every registration change wipes it. Bulk methods loop over each provider's DAO map to
 * initialize DAOs, invalidate caches or gather lock dumps.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.util.InMemoryDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityDAOLocator
{
  /**
   * Created lazily; getSingleton is synchronized so only one instance is built.
   */
  private static EntityDAOLocator singleton = null;
  /**
   * Maps a parent provider name to a map whose keys and values are both the names of its child
   * providers; registryDAO fills it.
   */
  private Map childsByProvider;
  /**
   * Bean class name to DAO, filled only for entities that use an entity bean.
   */
  private Map entityDAOsByClasse = null;
  /**
   * Bare entity name to the most recently registered DAO with that name; a later duplicate
   * replaces the earlier one and only logs a warning.
   */
  private Map entityDAOsByName = null;
  /**
   * Provider name to a map of entity name to DAO; every lookup and bulk operation reads this
   * index.
   */
  private Map entityDAOsByProvider = null;
  /**
   * Upper-cased table name to the collection of DAOs that use that table.
   */
  private Map entityDAOsPerTable;
  
  private EntityDAOLocator() {
    this.entityDAOsByClasse = new HashMap();
    this.entityDAOsByName = new HashMap();
    this.entityDAOsByProvider = new HashMap();
    
    this.childsByProvider = new HashMap();
    this.entityDAOsPerTable = new HashMap();
    
    // Only fastFind is wrapped in a synchronized map; the other indexes are plain HashMaps.
    this.fastFind = Collections.synchronizedMap(new HashMap());
  }
  
  /**
   * The first call creates the instance; later calls return the same one until clearSingleton is
   * called.
   */
  public static synchronized EntityDAOLocator getSingleton() {
    if (singleton == null) {
      singleton = new EntityDAOLocator();
    }
    return singleton;
  }
  
  /**
   * Drops only the static reference, so the next getSingleton builds a new, empty locator while
   * the old instance keeps its maps.
   */
  public static synchronized void clearSingleton() {
    singleton = null;
  }

  /**
   * Empties four of the indexes; entityDAOsPerTable and fastFind keep their contents.
   */
  public void clean() {
    this.entityDAOsByClasse.clear();
    this.entityDAOsByName.clear();
    this.entityDAOsByProvider.clear();
    this.childsByProvider.clear();
  }
  
  /**
   * Asks every registered DAO, across all providers, to drop its circular-reference cache.
   */
  public void cleanDAOSCircularReferenceCache() throws IllegalArgumentException {
    Iterator ite = this.entityDAOsByProvider.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      Map daos = (Map)entry.getValue();
      
      Iterator iteDao = daos.entrySet().iterator();
      while (iteDao.hasNext())
      {
        Map.Entry dentry = (Map.Entry)iteDao.next();
        EntityDAO dao = (EntityDAO)dentry.getValue();
        dao.cleanCircularReferenceCache();
      }
    }
  }
  
  private Map fastFind;
  
  /**
   * Same lookup with initialize set to true, so a found DAO also gets lazyInitialization.
   */
  public EntityDAO findEntityDAO(String providerName, String daoName) throws Exception
  {
    return findEntityDAO(providerName, daoName, true);
  }
  
  /**
   * Returns null instead of throwing when nothing is found. Search order is fastFind, then the
   * provider's own map, then each direct child's map, then for each ancestor its own map followed
   * by its children's maps, stopping at the first hit.
   */
  public EntityDAO findEntityDAO(String providerName, String daoName, boolean initialize)
    throws Exception
  {
    // An unregistered provider ends the search at once, even if an ancestor could supply the DAO.
    Map daoContainer = (Map)this.entityDAOsByProvider.get(providerName);
    if (daoContainer == null) {
      return null;
    }
    // A memo hit skips the whole hierarchy walk; the key for provider "sales" and DAO "Order" is
    // "sales@Order".
    EntityDAO dao = (EntityDAO)this.fastFind.get(providerName + "@" + daoName);
    if (dao == null) {
      dao = (EntityDAO)daoContainer.get(daoName);
    }
    if (dao == null)
    {
      // Only direct children are searched, in HashMap order, so when two children define the same
      // name, which one is found first is not determined.
      Map childs = (Map)this.childsByProvider.get(providerName);
      if (childs != null)
      {
        Iterator ite = childs.entrySet().iterator();
        while ((dao == null) && (ite.hasNext()))
        {
          String childName = (String) ((Map.Entry) ite
				.next()).getValue();
          
          daoContainer = (Map)this.entityDAOsByProvider.get(childName);
          if (daoContainer != null) {
            dao = (EntityDAO)daoContainer.get(daoName);
          }
        }
      }
      if (dao == null)
      {
        // The walk starts at the parent, because the provider itself and its children were already
        // searched above.
        MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(
          providerName);
        provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());
        while ((dao == null) && (provider != null))
        {
          daoContainer = (Map)this.entityDAOsByProvider.get(provider.getName());
          if (daoContainer != null) {
            dao = (EntityDAO)daoContainer.get(daoName);
          }
          if (dao == null)
          {
            childs = (Map)this.childsByProvider.get(provider.getName());
            if (childs != null)
            {
              Iterator ite = childs.entrySet().iterator();
              while ((dao == null) && (ite.hasNext()))
              {
                String childName = (String) ((Map.Entry) ite
					.next()).getValue();
                daoContainer = (Map)this.entityDAOsByProvider.get(childName);
                if (daoContainer != null) {
                  dao = (EntityDAO)daoContainer.get(daoName);
                }
              }
            }
          }
          // Moves up one level; the loop ends when the factory returns null for the next parent
          // name.
          provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());
        }
      }
    }
    // With initialize false the DAO is returned as is; with true, lazyInitialization runs even on
    // a fastFind hit.
    if ((dao != null) && (initialize)) {
      dao.lazyInitialization();
    }
    // The next call with the same pair is answered from fastFind until registryDAO or
    // unregistryDAO clears it.
    this.fastFind.put(providerName + "@" + daoName, dao);
    return dao;
  }
  
  /**
   * Only DAOs of entity-bean entities are indexed by class, so any other class name throws
   * PersistenceException.
   */
  public EntityDAO findEntityDAOByClass(String bmpClassName)
    throws PersistenceException
  {
    EntityDAO dao = (EntityDAO)this.entityDAOsByClasse.get(bmpClassName);
    if (dao == null) {
      throw new PersistenceException("Não foi encontrado objeto de acesso a dados para este BMP: " + bmpClassName);
    }
    dao.lazyInitialization();
    return dao;
  }
  
  /**
   * fullName must look like "provider:dao"; for example "sales : Order" yields provider "sales"
   * and DAO "Order" after trimming. Unlike findEntityDAO, a missing provider, child or parent map
   * throws PersistenceException, and a DAO that is not found returns null only when
   * RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES is set.
   */
  public EntityDAO findEntityDAOByName(String fullName)
    throws PersistenceException
  {
    Map daoContainer = null;
    // Splits at the first colon, so any later colons stay in the DAO name.
    int providerIndex = fullName.indexOf(':');
    if (providerIndex == -1) {
      throw new IllegalStateException("'findEntityDAOByName' usando estratégia não segura: name-only");
    }
    String localProviderName = fullName.substring(0, providerIndex).trim();
    String daoName = fullName.substring(providerIndex + 1).trim();
    
    // A memo hit bypasses the check that the provider is registered.
    EntityDAO dao = (EntityDAO)this.fastFind.get(localProviderName + "@" + daoName);
    if (dao == null)
    {
      daoContainer = (Map)this.entityDAOsByProvider.get(localProviderName);
      if (daoContainer == null) {
        throw new PersistenceException("Provider não encontrado: " + localProviderName);
      }
      dao = (EntityDAO)daoContainer.get(daoName);
    }
    if (dao == null)
    {
      Map childs = (Map)this.childsByProvider.get(localProviderName);
      if (childs != null)
      {
        Iterator ite = childs.entrySet().iterator();
        // The update clause runs after the body, so each child's map is queried only once the body
        // has confirmed that map exists.
        for (; (dao == null) && (ite.hasNext()); 
             dao = (EntityDAO)daoContainer.get(daoName))
        {
          String childName = (String) ((Map.Entry) ite
				.next()).getValue();
          
          daoContainer = (Map)this.entityDAOsByProvider.get(childName);
          if (daoContainer == null) {
            throw new PersistenceException("Provider filho não encontrado: " + childName);
          }
        }
      }
      if (dao == null)
      {
        MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(
          localProviderName);
        provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());
        // This walk checks only each ancestor's own map, not the maps of the ancestor's children.
        for (; (dao == null) && (provider != null); 
             provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName()))
        {
          daoContainer = (Map)this.entityDAOsByProvider.get(provider.getName());
          if (daoContainer == null) {
            throw new PersistenceException("Provider pai não encontrado: " + provider.getName());
          }
          dao = (EntityDAO)daoContainer.get(daoName);
        }
      }
    }
    if (dao == null)
    {
      if (RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
        return null;
      }
      throw new PersistenceException("Não foi encontrado objeto de acesso a dados para este BMP: " + fullName);
    }
    dao.lazyInitialization();
    // Only non-null results are memoized here.
    this.fastFind.put(localProviderName + "@" + daoName, dao);
    return dao;
  }
  
  /**
   * Returns the live internal map, so changes made by the caller alter the registry itself.
   */
  public Map getAllDAOS()
  {
    return this.entityDAOsByProvider;
  }
  
  /**
   * Returns the live per-provider map; an unknown provider throws IllegalArgumentException rather
   * than returning null.
   */
  public Map getDAOSByProviderName(String providerName)
    throws IllegalArgumentException
  {
    Map daoContainer = (Map)this.entityDAOsByProvider.get(providerName);
    if (daoContainer == null) {
      throw new IllegalArgumentException("Não foi encontrado conjunto de DAOs para este provider: " + providerName);
    }
    return daoContainer;
  }
  
  public Collection getDAOsPerTable(String tableName)
  {
    // Upper-cases the name to match the keys stored by registryTableUses; returns null when no DAO
    // uses the table.
    return (Collection)this.entityDAOsPerTable.get(tableName.toUpperCase());
  }
  
  /**
   * Builds a new list of provider names, so later registrations don't change the returned
   * collection.
   */
  public Collection getDeployedProviders()
  {
    Collection result = new ArrayList();
    Iterator ite = this.entityDAOsByProvider.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      result.add(entry.getKey());
    }
    return result;
  }
  
  /**
   * Runs two full passes: every DAO gets initializeDAO before any DAO gets japeInitialized, so
   * japeInitialized code can rely on all DAOs being initialized.
   */
  public void initializeDAOs() throws Exception
  {
    Iterator ite = this.entityDAOsByProvider.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      Map daos = (Map)entry.getValue();
      
      Iterator ite2 = daos.entrySet().iterator();
      while (ite2.hasNext())
      {
        Map.Entry entry2 = (Map.Entry)ite2.next();
        EntityDAO dao = (EntityDAO)entry2.getValue();
        dao.initializeDAO();
      }
    }
    Iterator ite1 = this.entityDAOsByProvider.entrySet().iterator();
    while (ite1.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite1.next();
      Map daos = (Map)entry.getValue();
      
      Iterator ite2 = daos.entrySet().iterator();
      while (ite2.hasNext())
      {
        Map.Entry entry2 = (Map.Entry)ite2.next();
        EntityDAO dao = (EntityDAO)entry2.getValue();
        dao.japeInitialized();
      }
    }
  }
  
  /**
   * Stamps the current time as one entity's last cache-invalidation time; an unknown provider or
   * entity throws IllegalArgumentException.
   */
  public void invalidateDAOSCache(String providerName, String entityName)
    throws IllegalArgumentException
  {
    Map daoContainer = (Map)this.entityDAOsByProvider.get(providerName);
    if (daoContainer == null) {
      throw new IllegalArgumentException("Não foi encontrado conjunto de DAOs para este provider: " + providerName);
    }
    long now = System.currentTimeMillis();
    
    EntityDAO dao = (EntityDAO)daoContainer.get(entityName);
    if (dao == null) {
      throw new IllegalArgumentException("Entidade '" + entityName + "' não encontrada para o este provider: " + providerName);
    }
    Jape.log("invalidando cache para '" + dao.getEntity().getName() + "'.");
    dao.setLastCacheInvalidateTime(System.currentTimeMillis());
  }
  
  public void invalidateDAOSCache(String providerName)
  	throws IllegalArgumentException {
    Map daoContainer = (Map) this.entityDAOsByProvider.get(providerName);
    if (daoContainer == null)
    {
      throw new IllegalArgumentException(
        "Não foi encontrado conjunto de DAOs para este provider: "
          + providerName);
    }
    // One timestamp is shared by all DAOs of the provider.
    long now = System.currentTimeMillis();
    Iterator ite = daoContainer.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      EntityDAO dao = (EntityDAO)entry.getValue();
      Jape.log("invalidando cache para '" + dao.getEntity().getName() + "'.");
      dao.setLastCacheInvalidateTime(now);
    }
  }
  
  /**
   * Clears InMemoryDataSet first, then stamps every DAO of every provider with the same time.
   */
  public void invalidateDAOSCache()
    throws IllegalArgumentException
  {
    long now = System.currentTimeMillis();
    Jape.log("invalidando cache para todas as entidades");
    
    InMemoryDataSet.invalidateAll();
    
    Iterator ite = this.entityDAOsByProvider.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      Map daos = (Map)entry.getValue();
      
      Iterator iteDao = daos.entrySet().iterator();
      while (iteDao.hasNext())
      {
        Map.Entry dentry = (Map.Entry)iteDao.next();
        EntityDAO dao = (EntityDAO)dentry.getValue();
        
        dao.setLastCacheInvalidateTime(now);
      }
    }
  }
  
  /**
   * Takes a lock dump from each DAO that has an entity container and sorts the dumps by ascending
   * oldest open time. The non-empty dumps are then joined, each followed by a separator line.
   */
  public String buildLockDump()
  {
    Jape.log("dumping locks...");
    List dumps = new ArrayList();
    Iterator ite = this.entityDAOsByProvider.entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      Map daos = (Map)entry.getValue();
      
      Iterator iteDao = daos.entrySet().iterator();
      while (iteDao.hasNext())
      {
        Map.Entry dentry = (Map.Entry)iteDao.next();
        EntityDAO dao = (EntityDAO)dentry.getValue();
        EntityContainer ec=dao.getEntityContainer();
        if (ec!=null)
        	dumps.add(ec.generateLockDump());
      }
    }
    Collections.sort(dumps, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return (int) (((EntityContainer.LockDump) o1).getOldestOpenTime()
			- ((EntityContainer.LockDump) o2).getOldestOpenTime());
      }
    });
    StringBuffer buf = new StringBuffer();
    Iterator ite1 = dumps.iterator();
    while (ite1.hasNext())
    {
      EntityContainer.LockDump ld = (EntityContainer.LockDump)ite1.next();
      String s = ld.getDump();
      if ((s != null) && (s.length() > 0))
      {
        buf.append(s);
        buf
          .append("===================================================================\n");
      }
    }
    return buf.toString();
  }
  
  /**
   * Throws PersistenceError if the provider already has this entity name, if a sibling provider
   * under the same parent has it, or if another entity-bean DAO claims the same bean class. The
   * DAO is already in its provider map when the sibling and bean-class checks run, so a failure
   * there leaves it registered there.
   */
  public void registryDAO(EntityDAO dao)
  {
    // Clearing the memo first makes the new DAO visible to pairs that previously resolved to
    // another provider's DAO.
    this.fastFind.clear();
    EntityMetaData entity = dao.getEntity();
    MetaDataProvider provider = entity.getMetaDataProvider();
    
    Map providerContainer = (Map)this.entityDAOsByProvider.get(provider.getName());
    if (providerContainer == null)
    {
      providerContainer = new HashMap();
      this.entityDAOsByProvider.put(provider.getName(), providerContainer);
    }
    if (providerContainer.containsKey(entity.getName())) {
      throw new PersistenceError("Múltiplas entidades no mesmo MetadataProvider (" + provider.getName() + "): " + entity.getName());
    }
    providerContainer.put(entity.getName(), dao);
    if (provider.getParentName() != null)
    {
      Map childs = (Map)this.childsByProvider.get(provider.getParentName());
      if (childs == null)
      {
        childs = new HashMap();
        this.childsByProvider.put(provider.getParentName(), childs);
      }
      // The child name is both key and value, so registering more entities from the same child
      // adds no duplicate entry.
      childs.put(provider.getName(), provider.getName());
      // Checks the siblings: with providers A and B both children of P, registering Order in B
      // fails if A already has Order.
      Iterator ite = childs.entrySet().iterator();
      while (ite.hasNext())
      {
        Map.Entry entry = (Map.Entry)ite.next();
        String childName = (String)entry.getValue();
        if (!childName.equals(provider.getName()))
        {
          providerContainer = (Map)this.entityDAOsByProvider.get(childName);
          if (providerContainer.containsKey(entity.getName())) {
            throw new PersistenceError("Entidade '" + entity.getName() + "' já existe no MetadataProvider '" + childName + "'.");
          }
        }
      }
    }
    EntityDAO oldDao = null;
    if (entity.useEntityBean())
    {
      oldDao = (EntityDAO)this.entityDAOsByClasse.put(dao.getBeanClassName(), dao);
      if (oldDao != null)
      {
        EntityMetaData oldEntity = oldDao.getEntity();
        MetaDataProvider oldProvider = oldEntity.getMetaDataProvider();
        
        throw new PersistenceError("Múltiplas entidades para a mesma classe BMP (" + 
          dao.getBeanClassName() + "): " + oldProvider.getName() + "->" + oldEntity.getName() + " e " + provider.getName() + "->" + 
          entity.getName());
      }
    }
    // The same name in different providers is allowed; the name index keeps the last one and logs
    // a warning.
    oldDao = (EntityDAO)this.entityDAOsByName.put(entity.getName(), dao);
    if (oldDao != null) {
      Jape.log("Aviso: Múltiplas entidades com o mesmo nome: " + 
    		  entity.getFullName() + " e " + dao.getEntity().getFullName());//$NON-NLS-1$
    }
  }
  
  /**
   * Adds the DAO under each upper-cased table name among the values of getEntityTables; calling
   * this twice adds the DAO twice.
   */
  public void registryTableUses(EntityDAO dao)
  {
    Iterator ite = dao.getEntityTables().entrySet().iterator();
    while (ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      String tableName = ((String)entry.getValue()).toUpperCase();
      Collection daos = (Collection)this.entityDAOsPerTable.get(tableName);
      if (daos == null)
      {
        daos = new ArrayList();
        this.entityDAOsPerTable.put(tableName, daos);
      }
      daos.add(dao);
    }
  }
  
  /**
   * Removes the DAO from the provider, name and per-table indexes, then shuts it down; the
   * bean-class index and childsByProvider are left as they are.
   */
  public void unregistryDAO(EntityDAO dao)
  {
    this.fastFind.clear();
    
    EntityMetaData entity = dao.getEntity();
    // Entity-bean DAOs are refused before any index is touched, though fastFind has already been
    // cleared.
    if (entity.useEntityBean()) {
      throw new IllegalArgumentException("A entidade '" + entity.getFullName() + "' usa EJB EntityBean e não pode ser descarregada.");
    }
    MetaDataProvider provider = entity.getMetaDataProvider();
    
    Map providerContainer = (Map)this.entityDAOsByProvider.get(provider.getName());
    if (providerContainer != null) {
      providerContainer.remove(entity.getName());
    }
    this.entityDAOsByName.remove(entity.getName());
    
    Map entityTables = dao.getEntityTables();
    if (entityTables != null)
    {
      Iterator ite = entityTables.entrySet().iterator();
      while (ite.hasNext())
      {
        Map.Entry entry = (Map.Entry)ite.next();
        String tableName = ((String)entry.getValue()).toUpperCase();
        Collection daos = (Collection)this.entityDAOsPerTable.get(tableName);
        if (daos != null)
        {
          daos.remove(dao);
          // Empty collections are removed, so getDAOsPerTable returns null rather than an empty
          // collection.
          if (daos.isEmpty()) {
            this.entityDAOsPerTable.remove(tableName);
          }
        }
      }
    }
    // Shutdown comes last, after the DAO can no longer be found through the indexes it was removed
    // from.
    dao.shutDown();
  }
}
