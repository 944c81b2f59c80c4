/*
 * Maps one metadata-described entity onto JDBC. It builds and runs the entity's SELECT, INSERT,
 * UPDATE and DELETE statements, and moves column values between result sets, per-bean data frames
 * (Object arrays indexed by field) and dynamic value objects. References to other entities are
 * resolved through relationship managers, each pointing to the target entity's own DAO. A DAO is
 * constructed with only its metadata; lazyInitialization must run before most other methods,
 * because it creates the SQL provider, caches, thread-local maps and event dispatchers and reads
 * column metadata from the database. Finders compile criteria into SQL templates and add
 * dialect-specific order, limits or pagination; writes go through setValueObject, updateEntity,
 * insertEntity and deleteEntity.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.KeyGeneratorRuntimeConfig;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.PersistenceRecoverableException;
import br.com.meldaria.jape.RowIsRemovingError;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.EntityConfigurationProvider;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityRuntime;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.sql.UpdateCommand;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.EntityMetadataValidator;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.util.StringBufferUtil;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import br.com.meldaria.jape.vo.ValueObjectManager;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalsRemover;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdom.Element;

/**
 * <B>EntityDAO</B> implements a DAO for an entity. The EntityDAO class is
 * used to access data from the Database mapped using the Jape's metadata layer.
 *
 */
public final class EntityDAO {

  /**
   * Stack of StackItem used by buildEntityTree. Besides the items it keeps a count per entity full
   * name, so isEntityOnStack can tell whether an entity is already being expanded further up the
   * path; this is what stops the tree from looping forever through circular references.
   */
  private static class CallStack extends Stack {

    /**
     * Full entity name to an Integer count of items of that entity currently on the stack; a name
     * is absent when no item of that entity is on the stack.
     */
    Map entitiesOnStack = new HashMap();

    CallStack() {
    }

    /**
     * Looks up by full name, so two different DAO instances of the same entity count as the same
     * entity here.
     */
    public boolean isEntityOnStack(EntityMetaData entity) {
      return entitiesOnStack.containsKey(entity.getFullName());
    }

    /**
     * The map counts the copies of each entity on the stack, so popping one copy leaves the
     * entity reported while another copy is still on the stack.
     */
    public synchronized Object pop() {
      StackItem item = (StackItem) super.pop();
      // The entry is removed and re-added with one less, e.g. a count of 2 becomes 1 and the
      // entity is still reported, while a count of 1 leaves no entry at all.
      Integer count = (Integer) entitiesOnStack.remove(item.dao.getEntity().getFullName());
      if (count.intValue() > 1) entitiesOnStack.put(item.dao.getEntity().getFullName(), new Integer(count.intValue() - 1));
      return item;
    }

    public StackItem push(StackItem item) {
      // The map holds, per full name, how many items of that entity are now on the stack.
      Integer count = (Integer) entitiesOnStack.get(item.dao.getEntity().getFullName());
      // The first push of an entity stores 1; pushing a third item of the same entity turns 2 into
      // 3.
      entitiesOnStack.put(item.dao.getEntity().getFullName(), new Integer(count == null ? 1 : count.intValue() + 1));
      return (StackItem) super.push(item);
    }

  }

  /**
   * Result of buildCompiledCriteria: extra FROM entries, a WHERE fragment, the positional values
   * for its ? markers, and the compiler's map from property path to reference node, used to find
   * the SQL alias chosen for a path. It is an inner class, so it can only be created through a DAO
   * instance.
   */
  public class CompiledCriteria {

    private Collection params;
    private String from;
    private String where;
    private Map referenceNodeByPath;


    /**
     * getEmptyAsNull is applied, so the empty string that buildCompiledCriteria stores when the
     * finder adds no tables is not handed back as text to append.
     */
    public String getFrom() {
      return StringUtils.getEmptyAsNull(from);
    }

    public Collection getParams() {
      return params;
    }

    public String getWhere() {
      return StringUtils.getEmptyAsNull(where);
    }

    public void setFrom(String from) {
      this.from = from;
    }

    public void setParams(Collection params) {
      this.params = params;
    }

    public void setWhere(String where) {
      this.where = where;
    }

    /**
     * Return the alias used in the Criteria's SQL Sentence to determinate a
     * given property path.
     *
     * @param name The field or object path.
     *
     */
    public String getAliasByPath(String name) {
      // Paths are matched exactly as the compiler recorded them; an unknown path gives null rather
      // than an exception. The map is only filled by buildCompiledCriteria, which is the intended
      // way to obtain an instance.
      if (referenceNodeByPath.containsKey(name)) {
        return ((CriteriaCompiler.ReferenceNode) referenceNodeByPath.get(name)).getAlias();
      } else {
        return null;
      }
    }

  }

  /**
   * The StackItem class and its use on the EntityDAO.buildEntityTree() was
   * developed in order to avoid the use of recursion on a tree structure. The
   * StackItem holds the DAO of an object represented on the tree structure and
   * its processing status on the structure building routine.
   *
   */
  private static class StackItem {
    EntityDAO dao;
    /**
     * Tree node under which this item's field nodes and reference nodes are added.
     */
    EntityTreeNode parentNode;
    /**
     * Reference names already expanded for this item; values are null and the map serves as a set.
     * It lets buildEntityTree push the same item back and, when it is popped again, continue with
     * the next reference not yet expanded.
     */
    Map processedReferences;

    /**
     * indicates if the columns was already put on the EntityTreeNode associated
     * to this StackItem
     */
    boolean isFieldsProcessed;

    StackItem(EntityDAO dao, EntityTreeNode parent) {
      this.dao = dao;
      this.parentNode = parent;
      this.processedReferences = new HashMap();
    }
  }

  /**
   * A Serializable marker type representing a NULL value of a
   * java.sql.Timestamp field.
   *
   */
  private static class NotATimestamp implements Serializable {

  }

  /**
   * Field type code to the PreparedStatement setter used by updateObject: 1 setString, 2
   * setBigDecimal, 0 setTimestamp, and 5 setDate. Key 5 is not a field type; updateObject uses it
   * for date-only fields. Filled once in the static block below.
   */
  private static Map preparedStatementSetterMethods;

  /**
   * Shared marker put into the data-frame slot of a lazy-load field that has not been read yet;
   * getValueObject and setValueObject replace it with a FieldProxy when the value is needed.
   */
  private static NotInitializedField notInitializedField;

  /**
   * Shared marker that buildDefaultValue stores as the default of a date column whose default is
   * not a literal date; setValueObject checks for it and then applies no Java default, leaving the
   * value to the database.
   */
  private static NotATimestamp notATimestamp;

  /**
   * Bit flags combined into the syncType argument of setValueObject, e.g. 9 =
   * ALL_PROPERTIES|ONLY_UPDATEABLE (used by the two-argument setValueObject) and 18 =
   * FOR_INSERT|ONLY_FIELDS (used by insertDatabaseRow).
   */
  public static final int SYNCRONIZE_ALL_PROPERTIES = 1;
  public static final int SYNCRONIZE_ONLY_FIELDS = 2;
  public static final int SYNCRONIZE_ONLY_REFERENCES = 4;
  public static final int SYNCRONIZE_ONLY_UPDATEABLE = 8;

  /**
   * Only used to flag that the Syncronization is part of an INSERT statement
   * process.
   *
   */
  public static final int SYNCRONIZE_FOR_INSERT = 16;

  /**
   * The name of the main object of an entity.
   *
   */
  public static final String MAIN_VALUE_OBJECT_NAME = "main";

  /**
   * Indicates an unknown retrieve policy.
   *
   */
  public static final int RETRIEVE_POLICY_UNKNOWN = -1;

  /**
   * Indicates to retrieve all the entity graph.
   *
   */
  public static final int RETRIEVE_ALL_GRAPH = 3;

  /**
   * Indicates to retrieve only one-to-one relationships.
   *
   */
  public static final int RETRIEVE_ONLY_ONE_TO_ONE = 4;

  /**
   * Indicates to retrieve only one-to-many relationships.
   *
   */
  public static final int RETRIEVE_ONLY_ONE_TO_MANY = 5;

  /**
   * Shared manager that creates value-object proxies from descriptors and fills them from maps.
   */
  private static ValueObjectManager valueObjectManagerInst = ValueObjectManager.getSingleton();

  /**
   * Field type code to a set (a map with null values) of java.sql.Types codes considered
   * compatible with it; built by initializeSqlTypesMapping and read by assertFieldType, which only
   * logs mismatches.
   */
  private static Map sqlTypesByJapeType;

  public static final String POJO_VO_NAME = "__POJO_VO__";

  /**
   * Session property that deleteEntity reads (with the same literal) to let a failing DELETE on a
   * view pass without an error.
   */
  public static final String IGNORE_VIEW_REMOVE_ERROR =
      "jape.ignore.view.remove.error";

  /**
   * Column that getFieldsToPersist fills with a fresh unique id for entities whose key is
   * generated outside Jape; getExternalGeneratedKey then selects the new row's key by this value.
   */
  private static final String JAPE_ID_COLUMN_NAME = "JAPE_ID";

  private static final Pattern REGEX_NOT_EMPTY_STRING =
      Pattern.compile("[^\\s]", java.util.regex.Pattern.DOTALL
          | java.util.regex.Pattern.MULTILINE
          | java.util.regex.Pattern.CASE_INSENSITIVE);

  /**
   * Determines if fake numeric key values are generated at runtime.
   *
   */
  private static final boolean GENERATE_FAKE_NUMERIC_KEY = Boolean
      .parseBoolean(
          System.getProperty("jape.generate.fake.numeric.key", "TRUE"));

  /**
   * FinderWrapper of the find running on this thread. findEntities sets it and removes it in a
   * finally block; findEntitiesAtDatabase, executeQuery, populateLoadOnFindCache and
   * LimitedResultSetProxy read it instead of taking the finder as an argument.
   */
  private static ThreadLocal currentFinder;

  /**
   * Formats shared by the static getFieldAsString: date-only for type 0 fields, date and time when
   * the field's user type is "H".
   */
  private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
  private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  /**
   * Optional hook created from the Jape parameter entity.config.provider.impl on the first
   * execRuntimeConfig call; being static, one instance is then used by every DAO.
   */
  private static EntityConfigurationProvider entityConfigProvider;

  /**
   * Read from the system property jape.supress.joined.columns; when true, processJoinedColumns
   * returns the query text unchanged.
   */
  private static boolean supressJoinedColumnsOnQueries =
      Boolean.getBoolean("jape.supress.joined.columns");

  private static final long DEFAULT_LOCK_TIMEOUT = 60000L;

  static {
    currentFinder = new ThreadLocal();
    preparedStatementSetterMethods = new HashMap();
    notInitializedField = new NotInitializedField();
    notATimestamp = new NotATimestamp();
    // A failure to find a setter is only logged; updateObject then stops with a "setter not found"
    // error when it needs the missing entry.
    try {
      Class preparedStatementClass = PreparedStatement.class;
      preparedStatementSetterMethods.put(new Integer(1),
          preparedStatementClass
              .getMethod("setString", new Class[] { Integer.TYPE, String.class }));
      preparedStatementSetterMethods.put(new Integer(2),
          preparedStatementClass
              .getMethod("setBigDecimal", new Class[] { Integer.TYPE, BigDecimal.class }));
      preparedStatementSetterMethods.put(new Integer(0),
          preparedStatementClass
              .getMethod("setTimestamp", new Class[] { Integer.TYPE, Timestamp.class }));
      preparedStatementSetterMethods.put(new Integer(5),
          preparedStatementClass.getMethod("setDate", new Class[] { Integer.TYPE, Date.class }));
    } catch (Exception ignored) {
      Jape.log("Erro ao mapear setters para PreparedStatement em EntityDAO.");
      ignored.printStackTrace();
    }
    // Runs after the catch, so the SQL type map is built even if the reflective lookups above
    // fail.
    initializeSqlTypesMapping();
  }

  /**
   * Primary key to loaded bean; filled and consulted only when useInstanceCache is set, except
   * getBMPFromCache which reads it directly.
   */
  private BMPInstanceCache bmpInstanceCache;
  /**
   * WeakReferences to EntityDAOListener; entries whose listener was collected are removed when
   * lazyInitialization or shutDown walks the list.
   */
  private Collection daoListeners;
  /**
   * Created on first use by getDSDescriptor from the entity's data source name.
   */
  private DataSourceDescriptor dataSource;
  /**
   * Descriptor used for reading and writing rows. It is a separate data source when the entity
   * names one for data, otherwise it is the same object as dataSource.
   */
  private DataSourceDescriptor dataSourceForData;

  private EntityContainer entityContainer;
  private EntityFinder entityFinder;
  private EntityKeyGenerator entityKeyGenerator;
  private EntityMetaData entity;
  private EventDispatcher eventDispatcher;
  /**
   * Created only when the entity names a data transformer; setValueObject fires it before the
   * regular dispatcher so the transformer can change values first.
   */
  private EventDispatcher dataTransformEventDispatcher;
  /**
   * Instantiated on the first finder from finderListenerName and then reused for the life of the
   * DAO.
   */
  private FinderListener finderListener;
  private InstanceManager instanceManager;
  private KeyGenerator keyGeneratorInstance;

  /**
   * Upper-cased table names of every entity object, each mapped to itself; used to register
   * updates in the current transaction and to invalidate caches of other DAOs that use the same
   * tables.
   */
  private Map entityTables;
  private Map newEntityList;
  /**
   * Compiled criteria per reference-finder invoker name, built once under a lock by
   * getRelationshipCriteria.
   */
  private Map relationshipCriterias;
  /**
   * Reference name to RelationshipManager, filled on demand by getRelationshipManager; a stored
   * value can be null when inconsistent links are ignored.
   */
  private Map relationshipManagers;
  /**
   * Value-object name to descriptor, created on demand by getValueObjectDescriptor.
   */
  private Map voDescriptors;
  private SQLProvider sqlProvider;
  private ScriptEvaluer scriptEvaluer;
  /**
   * DAOs that reference this entity; each adds itself from its buildRelationshipManager.
   */
  private Set parentEntities;
  private String finderListenerName;
  private String schemaName;
  /**
   * Per thread: VO name to a map of primary key to the VO being built. getValueObject adds the VO
   * before resolving references and removes it in its finally, so getFromCircularReferenceCache
   * can find a VO still under construction on this thread.
   */
  private ThreadLocal circularReferenceVOCache;
  /**
   * Per thread: primary key to data array rows read by a finder when there is no JapeSession;
   * loadObject removes each row as it uses it, so a row is consumed only once.
   */
  private ThreadLocal loadOnFindCache;
  /**
   * Per thread: keys being deleted. deleteEntity uses it to reject a second delete of the same row
   * on the same thread, e.g. one reached again through cascades.
   */
  private ThreadLocal removingPKs;

  /**
   * the time of the last DDL modification on the Main Table.
   *
   */
  private long lastDDLForMainTable;

  /**
   * Options returned by a generator implementing KeyGeneratorRuntimeConfig; null means the
   * transaction lock is used and generation is not undoable.
   */
  private Map<String, Object> keygenRuntimeConfig;

  private boolean hasCircularReference;
  /**
   * Lets processTransientFields skip script evaluation entirely when the entity has no transient
   * fields.
   */
  private boolean hasTransientFields;
  /**
   * Tested without the lock and again under it in lazyInitialization; set only after
   * initialization succeeded.
   */
  private boolean lazyInitialized;
  /**
   * Set once touchReferences has tried to build every relationship manager of this DAO;
   * refreshRelations clears it to force a new walk.
   */
  private boolean touchedReferences;

  /**
   * Indicates if this EntityDAO is using the BMPInstanceCache to retrieve entity
   * instances.
   *
   */
  private boolean useInstanceCache;

  /**
   * When true, finders read whole rows into the load-on-find cache and loadObject takes them from
   * there; initInstance forces it on for commit types 0 and 3.
   */
  private boolean useLoadOnFind;

  /**
   * Indicates if this EntityDAO was set up to query via stored procedure or
   * not.
   *
   */
  private boolean useStoredProcedureToQuery;

  /**
   * Defaults to true and may be changed by the entity configuration provider; setValueObject
   * refills the VO after an update only when set, and checkVOVersionOnSession runs only when set.
   */
  private boolean reloadAfterWrite = true;

  /**
   * Number of slots in each data frame, from the SQL provider; persistent field i lives in slot i,
   * which getFieldsToPersist verifies.
   */
  private int dataFrameWidth;

  /**
   * Dialect code: 0 is treated as Oracle (isOracle) and 1 as SQL Server (isMSSQL); MySQL is
   * recognized separately from the vendor string.
   */
  private int databaseType;
  /**
   * Compared with 10: on Oracle below that version LOB columns are left out of INSERT and UPDATE
   * statements and written in a separate pass.
   */
  private int databaseVersion;
  /**
   * Milliseconds: when this DAO was created, when another DAO last invalidated its cache, and the
   * last local write, which updateTimestamp sets one second ahead of now.
   */
  private long daoInstanceCreationTime, lastCacheInvalidateTime, lastEntityUpdate;
  /**
   * Cleared by buildDefaultValue when a date default is an expression; inserts are then not taken
   * from the connection's statement cache and only non-null columns are inserted.
   */
  private boolean insertStatementIsCacheable = true;
  /**
   * Vendor string of the data descriptor; isMySQL searches it for "mysql".
   */
  private String databaseVendor;
  /**
   * Enables the SMALLINT and INTEGER range checks of checkColumnLength for DECIMAL and NUMERIC
   * columns.
   */
  private boolean validateInteger;

  /**
   * Current connection properties to be used in this DAOs context.
   */
  private DataSourceDescriptor dataSourceDescriptor;

  /**
   * This constructor prepares the instance without attaching it to an entity
   * container.
   *
   */
  public EntityDAO(EntityMetaData entity) throws PersistenceException {
    this(entity, null);
  }

  /**
   * Constructor that initializes the EntityDAO for the given entity.
   *
   * @param container Container to attach this DAO.
   * @param entity EntityMetaData object that described the Entity handle by this
   *          DAO.
   *
   */
  public EntityDAO(EntityMetaData entity, EntityContainer container)
      throws PersistenceException {
    // Only stores references here; no database access happens until lazyInitialization runs.
    this.entity = entity;
    this.daoListeners = new ArrayList();
    this.daoInstanceCreationTime = System.currentTimeMillis();
    this.entityContainer = container;
  }

  /**
   * Adds a DAO Listener to this object, held by a weak reference.
   *
   */
  public void addDAOListener(EntityDAOListener listener) {
    // The listener is held weakly, so a listener referenced only by this DAO can be collected and
    // stop receiving daoInitialized and daoFinalized.
    daoListeners.add(new WeakReference(listener));
  }

  /**
   * Adds the specified {@code EntityDAO} parent for this entity.
   *
   */
  public void addParentEntity(EntityDAO parentDAO) {
    // parentEntities is created in initInstance, so this is only valid after lazy initialization.
    this.parentEntities.add(parentDAO);
  }

  /**
   * Registry a DynamicVO on this DAO's cache.
   *
   */
  public void addToCircularReferenceCache(String voName, DynamicVO vo)
      throws Exception {
    // Uses this thread's map; within a VO name the VO is stored by its primary key, so a second VO
    // with an equal key replaces the first one.
    Map m = (Map) this.circularReferenceVOCache.get();
    Map byVOName = (Map) m.get(voName);
    if (byVOName == null) {
      byVOName = new HashMap();
      m.put(voName, byVOName);
    }
    // The VO must already carry its primary key, since it is the lookup key used by
    // getFromCircularReferenceCache and removeFromCircularReferenceCache.
    byVOName.put(vo.getPrimaryKey(), vo);
  }

  public CompiledCriteria buildCompiledCriteria(String filterExpression)
      throws Exception {
    // Shorthand with no manual aliases, no values for ? markers and inner joins enabled.
    return this.buildCompiledCriteria(filterExpression, (Map) null, (Object[]) null);
  }

  /**
   * Compiles an criteria expression with manually defined parts of the SQL
   * sentence.
   *
   */
  public CompiledCriteria buildCompiledCriteria(String filterExpression, Map manualAliases)
      throws Exception {
    return this.buildCompiledCriteria(filterExpression, manualAliases,
        (Object[]) null);
  }

  /**
   * Compiles an criteria expression containing interrogations '?' with an array
   * of values.
   *
   */
  public CompiledCriteria buildCompiledCriteria(String filterExpression, Object[] parameters)
      throws Exception {
    return this.buildCompiledCriteria(filterExpression, (Map) null, parameters);
  }

  /**
   * Compiles an criteria expression containing interrogations '?' with an array
   * of values and with manually defined parts of the SQL sentence.
   *
   */
  public CompiledCriteria buildCompiledCriteria(String filterExpression, Map manualAliases,
      Object[] parameters)
      throws Exception {
    // Every overload without the flag compiles with inner joins.
    return this.buildCompiledCriteria(filterExpression, manualAliases, parameters, true);
  }

  /**
   * Compiles an criteria expression containing interrogations '?' with an array
   * of values and with manually defined parts of the SQL sentence.
   *
   * @param useInnerJoin value for the parameter criteriaCompiler.setUseInnerJoin, docs at
   *          {@link CriteriaCompiler#setUseInnerJoin}
   *
   */
  public CompiledCriteria buildCompiledCriteria(String filterExpression, Map manualAliases,
      Object[] parameters, boolean useInnerJoin) throws Exception {
    // When getEmptyAsNull reports no expression, null is returned instead of an empty
    // CompiledCriteria, so callers must handle null.
    if (StringUtils.getEmptyAsNull(filterExpression) == null) {
      return null;
    }

    StringBuffer from = new StringBuffer(), where = new StringBuffer();
    Collection params = new ArrayList();

    CriteriaCompiler criteriaCompiler = new CriteriaCompiler(this, filterExpression.toString());
    /*
     * Features receiving a manual alias Map to replace some of the normals behavior
     * of the Compiler.
     */
    if (manualAliases != null) {
      // Manual aliases are registered before compile so the compiler uses them while resolving
      // property paths.
      criteriaCompiler.putManualAlias(manualAliases);
    }
    // Must precede compile(), which builds the joins according to this setting.
    criteriaCompiler.setUseInnerJoin(useInnerJoin);
    criteriaCompiler.compile();
    /*
     * After compiling, request a Finder with given values to build a SQL WHERE
     * expression and for parameters.
     */
    FinderWrapper japeFinder = criteriaCompiler.buildFinder(parameters, null);

    /*
     * Determinate the additional tables to add on the FROM expression.
     */
    Map addTables = japeFinder.getAdditionalTables();
    if (addTables != null) {
      Iterator ite = addTables.entrySet().iterator();
      while (ite.hasNext()) {
        Map.Entry entry = (Map.Entry) ite.next();
        // Each extra table is appended as ", <value> <key>", i.e. table then alias, so the FROM
        // text starts with a comma, e.g. ", CUSTOMER c1", ready to follow an existing FROM list.
        from.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
      }
    }

    if (japeFinder.getWhere() != null) {
      where.append(japeFinder.getWhere());
    }
    // Values are copied in order; they match the ? markers left in the WHERE fragment.
    Object[] values = japeFinder.getValues();
    for (int i = 0; i < values.length; i++) {
      params.add(values[i]);
    }
    // Fields are set directly; the outer class can reach the inner class's private members.
    CompiledCriteria compiledCriteria = this.new CompiledCriteria();
    compiledCriteria.from = from.toString();
    compiledCriteria.where = where.toString();
    compiledCriteria.params = params;
    compiledCriteria.referenceNodeByPath = criteriaCompiler.getReferenceNodeByPath();
    return compiledCriteria;
  }

  /**
   * Build the Entity's object tree.
   *
   */
  public EntityTreeNode buildEntityTree() throws PersistenceException {
    try {
      // Iterative depth-first walk: an item is popped, its fields are added once, then at most one
      // of its references is expanded by pushing the item back and the target on top.
      CallStack stack = new CallStack();
      EntityTreeNode rootNode = new EntityTreeNode(entity.getName());
      stack.push(new StackItem(this, rootNode));
      while (!stack.isEmpty()) {
        StackItem thisStackItem = (StackItem) stack.pop();
        // An item popped again after one of its references was expanded already has its field
        // nodes, so they are not added twice.
        if (!thisStackItem.isFieldsProcessed) {
          Map fields = thisStackItem.dao.sqlProvider.getPersistentFieldsByName();
          EntityPropertyDescriptor fd;
          EntityField f;
          /* Insert the Field Names */
          Iterator ite = fields.entrySet().iterator();
          while (ite.hasNext()) {
            fd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            f = fd.getField();
            // Fields not meant for the structure are left out of the tree.
            if (!f.isShowInStructure()) {
              continue;
            }

            EntityTreeNode fieldNode = new EntityTreeNode(f.getDescription());
            fieldNode.setUserObject(f.getUserObject());
            thisStackItem.parentNode.addChild(fieldNode);

            // Children of the root get "object.field" paths, deeper nodes append "->field" to the
            // parent's path, e.g. field CODE of object Order under the root gives "Order.CODE",
            // while NAME under reference node "Customer" gives "Customer->NAME".
            if (thisStackItem.parentNode.getParent() == null) {
              fieldNode.setPath(f.getParentObject().getName() + '.' + f.getName());
            } else {
              fieldNode.setPath(thisStackItem.parentNode.getPath() + "->" + f.getName());
            }

          }
          thisStackItem.isFieldsProcessed = true;
        }
        /* Before child references verify for loops */
        /*
         * The Entity tree building is limited to 3 levels
         *
         */
        if (stack.size() < 3 && !stack.isEntityOnStack(thisStackItem.dao.getEntity())) {
          /* Expand one reference */
          thisStackItem.dao.resolveRelations();
          // resolveRelations builds the relationship managers first, so the map read here is
          // filled. The guard above runs after this item was popped, so it counts only items below
          // it: the root alone gives size 0, and an entity already on the path is not expanded
          // again.
          Map references = thisStackItem.dao.relationshipManagers;
          Iterator ite = references.entrySet().iterator();
          while (ite.hasNext()) {
            RelationshipManager rsm = (RelationshipManager) ((Map.Entry) ite.next()).getValue();
            /*
             * Process to build the tree only if the reference wasn't processed before
             */
            if (!thisStackItem.processedReferences.containsKey(rsm.getReference().getName())) {
              // Marked before pushing, so when this item is popped again the loop moves on to the
              // next reference not yet expanded.
              thisStackItem.processedReferences.put(rsm.getReference().getName(), null);

              EntityTreeNode refNode = new EntityTreeNode(rsm.getReference().getName());
              EntityDAO targetDAO = rsm.getTargetEntityDAO();
              thisStackItem.parentNode.addChild(refNode);
              if (thisStackItem.parentNode.getParent() == null) {
                refNode.setPath(rsm.getReference().getName());
              } else {
                refNode.setPath(
                    thisStackItem.parentNode.getPath() + "->" + rsm.getReference().getName());
              }

              // Order matters: the target is pushed last so it is popped next (depth first), and
              // this item comes back once the target's subtree is done.
              stack.push(thisStackItem);
              stack.push(new StackItem(targetDAO, refNode));
              /*
               * Only one reference from the current StackItem is expanded at a time; the
               * current StackItem was pushed back so its next reference is expanded later.
               */
              break;
            }
          }
        }
      }
      /*
       * After building the tree, sort its nodes
       */
      rootNode.sort();
      return rootNode;
    } catch (Exception e) {
      PersistenceException.throwMe(e);
    }
    return null;

  }

  /**
   * Cria um objeto conexão a base de dados conforme o DS configurado para este
   * EntityDAO.
   *
   */
  public JdbcWrapper buildJdbcWrapper() {
    return buildJdbcWrapper(false);
  }

  /**
   * Cria um objeto conexão a base de dados conforme o DS configurado para este
   * EntityDAO.
   *
   */
  public JdbcWrapper buildJdbcWrapper(boolean useDatasourceForData) {
    EntityRuntime runtime = entity.getRuntimeInfo();
    // true selects the data-for-data descriptor, which is the main one unless the entity names a
    // separate data source.
    DataSourceDescriptor dsd = useDatasourceForData ? this.getDSDescriptorForData() : this.getDSDescriptor();
    // Max results and timeout come from the entity's runtime info; the wrapper is returned
    // unopened and callers call openSession when they need the connection.
    return new JdbcWrapper(dsd, runtime.getMaxResults(), runtime.getTimeout());
  }

  /**
   * Builds a ModifingFields object which provides meta information of a
   * modification on the database.
   *
   * @param newVO The new state of the DynamicVO.
   * @param oldVO The old state of the DynamicVO. If 'null' each of the fields from
   *          the newVO is interpreted as a modifing field, all of which have their
   *          old value equals to null.
   *
   */
  public ModifingFields buildModifingFields(DynamicVO newVO, DynamicVO oldVO) throws Exception {
    Iterator ite;
    EntityPropertyDescriptor epd;
    EntityField f;
    Object newValue, oldValue;
    ModifingFields mf = new ModifingFields(newVO);
    // Only the persistent fields map is walked, so transient fields never appear in the result.
    ite = this.sqlProvider.getPersistentFieldsByName().entrySet().iterator();
    while (ite.hasNext()) {
      epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
      f = epd.getField();
      newValue = newVO.getProperty(f.getName());
      if (oldVO == null) {
        mf.put(f.getName(), new Object[] { null, newValue });
      } else {
        oldValue = oldVO.getProperty(f.getName());
        // isFieldModified compares numbers with decimals by their double value, so e.g. 1.50 and
        // 1.5 are not reported as a change.
        if (this.isFieldModified(oldValue, newValue, epd.getColumnMetadata())) {
          mf.put(f.getName(), new Object[] { oldValue, newValue });
        }
      }
    }
    return mf;
  }

  /**
   * Builds the PrimaryKey from a map containing the PK properties.
   *
   * @throws PersistenceError if any PK value is missing
   *
   */
  public EntityPrimaryKey buildPrimaryKeyFromPKValues(Map pkValues) throws Exception {
    PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
    Object[] pkArray = new Object[pkFields.length];
    for (int i = 0; i < pkFields.length; i++) {
      EntityField field = pkFields[i].getField();
      // Only presence is checked, not the value: a key mapped to null passes here and
      // getFieldTypedValue returns null for it.
      if ((!pkValues.containsKey(field.getName()))) {
        throw new PersistenceError("Valor de elemento de PK não informado: " + field.getName());
      }
      // Strings are converted to the field's type, e.g. "10" to BigDecimal 10 for a number field;
      // values that are not strings are used as given.
      pkArray[i] = this.getFieldTypedValue(pkValues.get(field.getName()), field.getName());
    }
    return new EntityPrimaryKey(pkArray);
  }

  /**
   * Cria a PK para esta entidade a partir do objeto BMP informado.
   *
   * @param bmp Instância esperada de um Bean gerado a partir da entidade
   *          corrente.
   */
  public EntityPrimaryKey buildPrimaryKeyFromBMP(AbstractBMPEntity bmp) throws Exception {
    PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
    Object[] pkArray = new Object[pkFields.length];
    for (int i = 0; i < pkFields.length; i++) {
      EntityField field = pkFields[i].getField();
      // Reads the current data frame, so after key columns were updated the result holds the new
      // values, unlike bmp.getPrimaryKey(); setValueObject relies on this when isPkHasChanged is
      // set.
      Object o = ((Object[]) bmp.getDataFrame().getData())[pkFields[i].getDataFrameIndex()];
      if (o == null) {
        throw new PersistenceError("Elemento de PK nulo na entidade " + this.entity.getName() + ": "
            + field.getName());
      } else {
        pkArray[i] = o;
      }
    }
    return new EntityPrimaryKey(pkArray);
  }

  /**
   * Cria um mapa no formato nomePropriedade/valor partindo de uma PK para esta
   * entidade. Lança PersistenceError se a quantidade de valores da PK não
   * corresponder à desta entidade.
   *
   */
  public Map buildPropertyMapFromPK(EntityPrimaryKey key) {
    Map result = new HashMap();

    PersistentObjectUID uid = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] descriptors = uid.getFieldDescriptors();
    Object[] pkData = key.getValues();

    // Only the number of values is compared, so a key of another entity with the same member count
    // is accepted.
    if (pkData.length != descriptors.length) {
      throw new PersistenceError(
          "Instância de EntityPrimaryKey não parece ser da entidade '" + this.entity.getName()
              + "': " + key);
    }

    // Position i of the key corresponds to PK descriptor i, the order every EntityPrimaryKey of
    // this DAO uses.
    for (int i = 0; i < descriptors.length; i++) {
      result.put(descriptors[i].getField().getName(), pkData[i]);
    }

    return result;
  }

  /**
   * Não realiza nenhuma ação.
   *
   */
  public void childEntityModified(EntityDAO childEntity) {
  }

  /**
   * Descarta o cache de referências circulares da thread corrente.
   *
   */
  public void cleanCircularReferenceCache() {
    // The ThreadLocal exists only after lazy initialization; remove() drops this thread's map and
    // the next get() creates a fresh empty one.
    if (this.circularReferenceVOCache != null) {
      this.circularReferenceVOCache.remove();
    }
  }

  /**
   * Indica se a coluna existe na tabela principal da entidade na base de dados.
   *
   */
  public boolean columnExistsAtDatabase(String columnName) throws Exception {
    // Checks the table of the entity's main object.
    return this.columnExistsAtDatabase(this.entity.getEntityObject(this.entity.getMainObject()).getTable(),
        columnName);
  }

  /**
   * Indica se a coluna existe na tabela informada na base de dados.
   *
   */
  public boolean columnExistsAtDatabase(String tableName, String columnName) throws Exception {
    JdbcWrapper jdbc = null;
    try {
      jdbc = this.buildJdbcWrapper();
      jdbc.openSession();
      Connection conn = jdbc.getConnection();
      DatabaseMetaData md = conn.getMetaData();
      String schemaName = this.getSchemaName(conn);
      // JDBC metadata treats table and column names as patterns, so "_" and "%" in them act as
      // wildcards; a name matching any column returns true.
      ResultSet rset = md.getColumns(null, schemaName, tableName, columnName);
      return rset.next();
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * Indica se uma tabela está presente na base de dados.
   *
   */
  public boolean tableExistsAtDatabase(String tableName) throws Exception {
    JdbcWrapper jdbc = null;
    try {
      jdbc = this.buildJdbcWrapper();
      jdbc.openSession();
      Connection conn = jdbc.getConnection();
      DatabaseMetaData md = conn.getMetaData();
      String schemaName = this.getSchemaName(conn);
      // The table name is a JDBC pattern too, and null types matches tables of every type,
      // including views.
      ResultSet rset = md.getTables(null, schemaName, tableName, null);
      return rset.next();
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * Verifica se há definição de esquema no entity ou na jape_config, caso
   * contrário o nome do usuário será considerado.
   *
   */
  private String getSchemaName(Connection conn) throws Exception {
    // Unlike getSchemaName(DatabaseMetaData), this version does not store the result: the local
    // variable shadows the schemaName field.
    String schemaName = StringUtils.getEmptyAsNull(this.entity.getDatabaseSchema());
    DatabaseMetaData md = conn.getMetaData();
    if (schemaName == null) {
      // JAPE_CONFIG is looked up in the connected user's schema; MAIN_SCHEMA is read from its
      // first row only if that table exists.
      ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_CONFIG", null);
      if (rset.next()) {
        Statement stm = conn.createStatement();
        rset = stm.executeQuery("SELECT MAIN_SCHEMA FROM JAPE_CONFIG");
        if (rset.next()) {
          schemaName = StringUtils.getEmptyAsNull(rset.getString(1));
        }
      }
      if (schemaName == null) {
        // Without entity schema or configuration the user name is used, e.g. user APP gives schema
        // APP.
        schemaName = md.getUserName();
      }
    }
    return schemaName;
  }

  /**
   * Verifica se esta entidade referencia, direta ou indiretamente, o DAO
   * informado.
   *
   * @param dao Instância DAO procurada nas referências.
   * @param nodesTrace Entidades já presentes no caminho da análise.
   *
   */
  public boolean containsEntityReference(EntityDAO dao, Map nodesTrace) throws Exception {
    try {
      // nodesTrace holds the entities on the current search path; the finally removes this entity
      // again so a sibling branch may still visit it.
      nodesTrace.put(this.entity.getFullName(), null);
      Iterator ite = this.entity.getEntityReferences().entrySet().iterator();
      EntityReference reference;
      EntityDAO targetDAO;
      // Direct references are checked in a first pass, so a match one level away is found before
      // any deeper search starts.
      while (ite.hasNext()) {
        reference = (EntityReference) ((Map.Entry) ite.next()).getValue();
        targetDAO = this.getTargetDAO(reference);
        // equals compares entity full names, so any DAO of the sought entity counts as a match.
        if (targetDAO != null && targetDAO.equals(dao)) {
          return true;
        }
      }
      ite = this.entity.getEntityReferences().entrySet().iterator();
      EntityDAO targetDAO1;
      while (ite.hasNext()) {
        reference = (EntityReference) ((Map.Entry) ite.next()).getValue();
        targetDAO1 = this.getTargetDAO(reference);
        // Targets already on the path are skipped, which stops cycles such as A to B to A.
        if (targetDAO1 != null && !nodesTrace.containsKey(targetDAO1.getEntity().getFullName())) {
          if (targetDAO1.containsEntityReference(dao, nodesTrace)) {
            return true;
          }
        }
      }
      return false;
    } finally {
      nodesTrace.remove(this.entity.getFullName());
    }
  }

  /**
   * Verifica se este DAO possui uma propriedade com um nome igual ao informado.
   *
   */
  public boolean containsProperty(String name) {
    // Only persistent fields are considered; transient and SQL-expression fields give false.
    return this.sqlProvider.getPersistentFieldsByName().containsKey(name);
  }

    
    /**
     * How values for ? markers reach a query: fillParameters binds them to a prepared statement,
     * while getParams exposes the raw values that executeQuery writes into the SQL text on the
     * stored-procedure path.
     */
    private interface SQLParameterFiller{
        public void fillParameters(PreparedStatement pstm, String sqlCommand) throws SQLException; 
        public Object[] getParams() throws Exception;
    }

    /**
     * Deletes a bean's row: fires the before-delete event, removes cascaded references, runs the
     * provider's DELETE bound to the key, fires the after-delete event and clears the bean from
     * caches.
     */
    public void deleteEntity( AbstractBMPEntity bmp ) throws PersistenceException{
        // The key is recorded per thread before work starts; finding it already present means this
        // delete re-entered itself for the same row, e.g. through a cascade cycle, and
        // RowIsRemovingError stops the loop.
        Map removing = (Map)removingPKs.get();
        if ( removing.containsKey( bmp.getPrimaryKey() ) ) throw new RowIsRemovingError();
        removing.put( bmp.getPrimaryKey(), null );
        
        
        // Uses the data-for-data wrapper; the same wrapper is passed to event listeners and
        // carries the DELETE.
        JdbcWrapper jdbcWrapper = buildJdbcWrapper( true );
        TXObserver.getSingleton().addEntityInstance(bmp);
        if ( entity.isReadOnly() )
            throw new PersistenceException( "Entidades read-only não podem ser removidas: "
                    + entity.getName() );
        try{
            // 2 = before delete
            eventDispatcher.dispatchEvent( 2, jdbcWrapper, null, bmp, null );
            
            // Cascaded references are processed before the session for this row's DELETE is
            // opened.
            deleteReferences( bmp );
            
            jdbcWrapper.openSession();
            String sqlCommand = sqlProvider.getRemoveEntitySQL();
            log( sqlCommand );
            
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement( sqlCommand );

            Object[] pkValues = bmp.getPrimaryKey().getValues();
            
            // Key values are bound from parameter 1 in PK descriptor order, matching the
            // provider's remove SQL.
            injectPKValuesOnStatement( pstm, pkValues, 1);
            
            // On SQL Server with the tracing property set, checkDatabaseTX verifies before and
            // after the statement that a database transaction is active.
            checkDatabaseTX(true,jdbcWrapper);

            try
            {
                pstm.executeUpdate();
            }
            catch ( Exception e )
            {
                
                // A failing DELETE on a view is ignored only when the session property
                // jape.ignore.view.remove.error is true; on tables the error is rethrown.
                if ( entity.isView() )
                {
                    if (!JapeSession.getPropertyAsBoolean("jape.ignore.view.remove.error", false))
                        throw e;
                }
                else
                {
                    throw e;
                }
            }
            
            checkDatabaseTX(false,jdbcWrapper);
            // 3 = after delete
            eventDispatcher.dispatchEvent( 3, jdbcWrapper, null, bmp, null );
            
            // Cleanup after the row is gone: drop from the instance cache, push lastEntityUpdate
            // ahead, drop cached VOs and frame data, and mark other DAOs on the same tables as
            // stale.
            removeBMPFromCache( bmp );
            
            
            updateTimestamp();
            removeRelationshipContainer(bmp.getPrimaryKey());
            bmp.invalidateVOCache();
            bmp.getDataFrame().clear();
            invalidateCacheOfOtherEntities();
            
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            jdbcWrapper.closeSession();
            // The key is removed even on failure; the thread's map itself is dropped once no
            // deletes remain, so idle threads keep no entry.
            removing.remove( bmp.getPrimaryKey() );
            if ( removing.isEmpty() ) removingPKs.remove();
        }
    }

    /**
     * This method builds a new ValueObject from a ResultSet.
     *  
     * @param rset ResultSet to be read (previously positioned).
     * @return ValueObject filled with the values read.
     * @throws Exception if any error occurs.
     */
    
    public DynamicVO fillValueObjectFromExternalResultSet( ResultSet rset )
            throws Exception{
            // Column i+1 of the result set must hold persistent field i, the same layout the
            // provider's queries use.
            Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
            DynamicVO vo = (DynamicVO)getDefaultValueObjectInstance();
            EntityField field;
            EntityPropertyDescriptor descriptor;
            int size = fieldDescriptors.size();
            for ( int i = 0; i < size; i ++ ){
                descriptor = (EntityPropertyDescriptor)fieldDescriptors.get( new Integer( i ) );
                field = descriptor.getField();
                // Lazy fields are left unset, except type 4 fields (char[] text, as checkFieldType
                // shows), which are read anyway.
                if ( ! field.isLazyLoad() || field.getType() == 4 ){
                    vo.setProperty( field.getName(), getColumnFromResultSet( rset, descriptor, field, i + 1 ) );
                }
            }
            Map transientFields = sqlProvider.getTransientFieldsByName();
            Iterator ite = transientFields.entrySet().iterator();
            while ( ite.hasNext() ){
                descriptor = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
                // SQL-expression transient fields are read by column label, their field name, not
                // by position.
                if ( descriptor.isSqlExpression() ){
                    field = descriptor.getField();
                    vo.setProperty( field.getName(), getColumnFromResultSet( rset, descriptor, field, 0, field.getName() ) );
                }
            }
            return vo;
    }
    
    /**
     * This method processes a set of fields and returns its values with
     * several type conversions applied on it to make it useful for EntityDAO itself or a client.
     * 
     * @param rset
     * @param fields
     * @return
     * @throws Exception
     */
    public Object[] getDataframeFromExternalResultSet( ResultSet rset, Collection fields )
    	throws Exception{
    	// Returns values in the order of the given descriptors; a non-expression field is read at
    	// its position in that collection plus one, so the caller must pass descriptors in select
    	// order, e.g. from getFieldDescriptorsForDatabaseLoad.
    	Object[] r = new Object[ fields.size() ];
    	Iterator ite = fields.iterator();
    	int i = 0;
    	while ( ite.hasNext() ){
    		EntityPropertyDescriptor epd = (EntityPropertyDescriptor)ite.next(); 
    		EntityField f = epd.getField();
    		// Lazy type 3 (byte[]) fields are returned as null without reading the column.
    		if ( f.getType() == 3 && f.isLazyLoad() ){
    			r[i] = null;
    		}else{
    			if ( !epd.isSqlExpression() ){
    				r[i] = getColumnFromResultSet( rset, epd, f, i+1 );
    			}else{
    				r[i] = getColumnFromResultSet( rset, epd, f, 0, f.getName() );
    			}
    		}
			i ++;
    	}
    	return r;
    }
    
    public Object[] getJoinedFieldsFromExternalResultSet( ResultSet rset, JoinedColumnsMetadata jc )
    	throws Exception{
    	// Joined columns follow the entity's own columns: processJoinedColumns sets startIndex to
    	// persistent plus SQL-typed transient count plus one, e.g. 10 and 2 give 13.
    	int index = jc.getStartIndex();
    	
    	JoinedColumnsMetadata.Column c;
    	Object[] result = new Object[ jc.getSize() ];

    	Iterator ite = jc.getColumns().iterator();
    	int i = 0;
    	while ( ite.hasNext() ){
    		c = (JoinedColumnsMetadata.Column)ite.next();
    		result[i ++] = getColumnFromResultSet( rset, c.epd, c.epd.getField(), index ++ );
    	}
    	return result;
    }


    /**
     * True if the comparison was done between the same entity.
     * 
     * 
     */
    @Override
    public boolean equals( Object obj ){
        // Equality is by entity full name only, whatever container or data source each DAO uses;
        // containsEntityReference and CallStack rely on this.
        if (obj instanceof EntityDAO && entity.getFullName().equals( ((EntityDAO)obj).entity.getFullName() )){
            return true;
        }
        return false;
    }

    /**
     * Try to build a complete or partial PK using the argument given.<br>
     * Fields of PK that has value null are complete with MAX SQL function and
     * SQL select is performed automatically to find the key values. The final(complete)
     * map can be accessed by the same map passed through the param.   
     * 
     * @param pkValues
     * @throws Exception
     */
    public void fillMissingKeyValues( Map pkValues )
    	throws Exception{
    	JdbcWrapper jdbc = null;
    	try{
	    	PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
	    	EntityPropertyDescriptor pkFields[] = objectUID.getFieldDescriptors();
	    	StringBuffer sqlBuf = new StringBuffer( "SELECT {fields}" );
	    	StringBuffer whereBuf = new StringBuffer();
	    	Collection notNullValues = new ArrayList();
	    	StringBuffer fieldsBuf = new StringBuffer();
	    	int nullEntries = 0;
	    	
	    	// Known members become "COL = ?" conditions and missing ones MAX(COL) select items,
	    	// e.g. key (COMPANY=1, SEQ=null) gives SELECT MAX(SEQ) FROM T WHERE COMPANY = ?.
	    	for ( int i = 0; i < pkFields.length; i ++ ){
	    		EntityField field = pkFields[i].getField();
	    		Object value = pkValues.get( field.getName() );
	    		if ( value != null ){
	    			whereBuf.append( whereBuf.length() > 0 ? " AND " : "" ).append( field.getColumn() ).append( " = ?" );
	    			notNullValues.add( value );
	    		}else{ // is null
	    			if ( nullEntries ++ > 0 ) fieldsBuf.append( "," );
	    			fieldsBuf.append( "MAX(" ).append( field.getColumn() ).append( ")" );
	    		}
	    	}
	    	// At least one member must be known, otherwise the MAX would run over the whole table.
	    	if ( notNullValues.isEmpty() ){
	    		throw new PersistenceException( "Impossível preencher valores omitidos da PK. Ao menos um membro da PK deve ser informado." );
	    	}
	    	
	    	sqlBuf.append( " FROM " ).append( entity.getEntityObject( entity.getMainObject() ).getTable() );
	    	if ( whereBuf.length() > 0 ){
	    		sqlBuf.append( " WHERE " ).append( whereBuf.toString() );
	    	}
	    	ResultSet rset ;
	    	// First phase: {fields} becomes 1 to test whether any row matches the known members.
	    	// MAX over zero rows still returns one row of nulls, so without this test a missing
	    	// parent would yield null members instead of an error.
	    	StringBuffer testBuf = new StringBuffer( sqlBuf.toString() );
	    	StringUtils.replaceString( "{fields}", "1", testBuf, false );
	    	jdbc = buildJdbcWrapper();
	    	jdbc.openSession();
	    	PreparedStatement pstm = jdbc.getPreparedStatement( testBuf.toString() );
	    	int paramIndex = 1;
	    	for ( Iterator ite = notNullValues.iterator(); ite.hasNext(); pstm.setObject( paramIndex ++, ite.next() ) );
	    	rset = pstm.executeQuery();
	    	if ( !rset.next() ){
	    		throw new IllegalArgumentException( entity.getName() + " não encontrado." );
	    	}
	    	// Second phase: the same WHERE with the MAX list, bound with the same values in the
	    	// same order.
	    	StringUtils.replaceString( "{fields}", fieldsBuf.toString(), sqlBuf, false );
	    	pstm = jdbc.getPreparedStatement( sqlBuf.toString() );
	    	paramIndex = 1;
	    	for ( Iterator ite = notNullValues.iterator(); ite.hasNext(); pstm.setObject( paramIndex ++, ite.next() ) );
	    	rset = pstm.executeQuery();
	    	if ( !rset.next() ){
	    		throw new IllegalStateException( "fillMissingKeyValues: Consulta em 2 fases falhou na 2a fase" );
	    	}
	    	// Result columns are in the order the null members were appended, so paramIndex
	    	// advances only for members filled in.
	    	paramIndex = 1;
	    	for ( int i = 0; i < pkFields.length; i ++ ){
	    		EntityField field = pkFields[i].getField();
	    		Object value = pkValues.get( field.getName() );
	    		if ( value != null ) continue;
	    		Object fieldValue = null;
	    		// 0 = date, 1 = string, 2 = number
	    		switch ( field.getType() ){
	    			// Only timestamp, string and number members can be filled; any other type ends
	    			// the call with an exception.
	    			case 0: fieldValue = rset.getTimestamp( paramIndex ); break;
	    			case 1: fieldValue = rset.getString( paramIndex ); break;
	    			case 2: fieldValue = rset.getBigDecimal( paramIndex ); break;
	    			default: throw new IllegalArgumentException( "Tipo de campo não suportado como membro de PK: " + entity.getFullName() + "->" + field.getName() );
	    		}
	    		pkValues.put( field.getName(), fieldValue );
	    		paramIndex ++;
	    	}
    	}finally{
    		if ( jdbc != null ) jdbc.closeSession();
    	}
    }

    /**
     * Populates the data frame of a BMP entity.
     *  
     * @param bmp Entity to populate.
     * @param dataArray Array of values reloaded from DB.  
     * @throws PersistenceException
     */
    public void fillObject( AbstractBMPEntity bmp,
            Object[] dataArray ) throws PersistenceException{
        try
            {
            EntityDataFrame dataFrame = bmp.getDataFrame();
            dataFrame.clear();
            // The given array becomes the frame's data as is; transient scripts then recompute
            // their slots in that same array.
            dataFrame.setData(dataArray);
            processTransientFields(bmp);
            }
        catch (Exception e)
            {
            PersistenceException.throwMe(e);
            }
    }
    public Collection findByReferenceFinder(ReferenceFinder referenceFinder) throws PersistenceException{
        Collection result = null;
        try
        {
            // The compiled criteria is cached per invoker name, so all calls from one invoker
            // share one WHERE shape and differ only in values.
            CriteriaCompiler comp = getRelationshipCriteria(referenceFinder);
            // Values follow the criterias map's iteration order, the order in which
            // getRelationshipCriteria created the ? markers.
            Object params[] = buildReferenceParamValues(referenceFinder);
            FinderWrapper finder = comp.buildFinder(params, null);

            // The find-all template contains {client-filter} and {additional-tables} placeholders,
            // filled just below.
            StringBuffer sqlBuf = new StringBuffer(sqlProvider.getFindAllEntitySQL());
            StringBufferUtil.replaceString("{client-filter}", finder.getWhere(), sqlBuf, false);
            StringBufferUtil.replaceString("{additional-tables}", sqlProvider.buildAdditionalTablesList(finder.getAdditionalTables()), sqlBuf, false);
            SQLParameterFiller filler = new DefaultSQLParameterFiller(finder.getValues());

            log("Reference Finder from " + referenceFinder.getInvokerName());
            String orderBy = referenceFinder.getOrderBy();
            // The order-by goes through the same compiler's preprocessing before
            // compileClientFilter, so property names in it are translated too.
            if (orderBy != null){
                StringBuffer orderByBuf = new StringBuffer(orderBy);
                comp.preprocessExpression(orderByBuf);
                orderBy = sqlProvider.compileClientFilter(orderByBuf.toString());
            }
            // -1 clears any row limit: findEntitiesAtDatabase turns a negative value into
            // setMaxRows(0).
            result = findEntitiesAtDatabase(sqlBuf.toString(), filler, orderBy, -1);
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
        return result;
    }

    public Collection findEntities( FinderWrapper finder ) throws PersistenceException{
        Collection result = null; 
        
        if ( finder != null ){
            // The finder listener may change the finder, so it runs before the WHERE text is read.
            beforeExecuteFinder(finder);
            
            StringBuffer buf = new StringBuffer();
            if ( finder.getWhere() != null ){
                buf.append( finder.getWhere() );
            }
            // The entity's own criteria is ANDed in parentheses unless the finder opts out, e.g.
            // finder text "x" and entity criteria "y" give "x AND (y)".
            if ( entity.getEntityCriteria() != null && ! finder.isIgnoreEntityCriteria() ){
                buf.append( buf.length() > 0 ? " AND " : "" )
                .append( '(' ).append( entity.getEntityCriteria().getExpression() ).append( ')' );
            }
            CriteriaCompiler comp = new CriteriaCompiler( this, buf.toString() );
            comp.compile();
            
        	// buildFinder writes the compiled WHERE, values and extra tables back into the same
        	// finder object that the following lines read.
        	comp.buildFinder( finder );
            String where = finder.getWhere();
            SQLParameterFiller filler = new DefaultSQLParameterFiller( finder.getValues() );
            String orderBy = finder.getOrderBy();
            // Order-by: preprocessed by the compiler, compiled as client filter, then literal
            // strings taken out during compilation are put back.
            if ( orderBy != null ){
                StringBuffer orderByBuf = new StringBuffer( orderBy );
            	comp.preprocessExpression( orderByBuf );
                orderBy = sqlProvider.compileClientFilter( orderByBuf.toString() );
                if ( orderBy != null ){
                    orderByBuf = new StringBuffer( orderBy );
                    comp.replaceLiteralStrings( orderByBuf );
                    orderBy = orderByBuf.toString();
                }
            }
            StringBuffer sqlBuf = null;
            // Template choice: plain find-all normally; for executable SQL either a custom column
            // list put into {fields} or the variant that forces load-on-find columns.
            if(!finder.isBuildExecutableSql()){
            	sqlBuf = new StringBuffer( sqlProvider.getFindAllEntitySQL() );
            }else{
				if(!StringUtils.isEmpty(finder.getCustomColumns())){
					sqlBuf = new StringBuffer(sqlProvider.getLoadCustomColumns());
					StringBufferUtil.replaceString("{fields}", finder.getCustomColumns(), sqlBuf, false);
				}else{
					sqlBuf = new StringBuffer(sqlProvider.getFindAllEntitySQLForceLoadOnFind());
				}            	
            }

            StringBufferUtil.replaceString( "{client-filter}", where, sqlBuf, false );
            StringBufferUtil.replaceString( "{additional-tables}", sqlProvider.buildAdditionalTablesList( finder.getAdditionalTables() ), sqlBuf, false );
            // database type 1 accepts the NOLOCK table hint
            if (finder.isUseNoLock() && (databaseType == 1)){
            	StringBufferUtil.replaceString("/*${no.lock}*/", " WITH (NOLOCK) ", sqlBuf, true);
            }
            // Calculated-field groups that the session turned off are replaced by NULL in the
            // select list.
            processTurnOffCalculatedFields( sqlBuf );
			try {
				// The finder is published for the nested calls and removed in the finally, so a
				// later query on this thread does not see it.
				currentFinder.set(finder);
				result = findEntitiesAtDatabase(sqlBuf.toString(), filler, orderBy,
						finder.getMaxResults(), finder.isForUpdate(),finder.isFowardOnly());
			} finally {
				currentFinder.remove();
			}
			
        }else{
            throw new PersistenceException( "Erro interno: Impossível consultar entidade '" + entity.getName()
                    + "' com um FinderWrapper nulo." );
        }
        return result;
    }

	private void processTurnOffCalculatedFields(StringBuffer sqlBuf) {
		if ( JapeSession.hasCurrentSession() ){
			Set<String> groups = JapeSession.getCurrentSession().getTurnOffCalculatedFields( entity.getName() );
			if ( groups != null && !groups.isEmpty() ){
				Map<?,?> sqlFields = sqlProvider.getTransientFieldsSqlTypeByName();
				if ( sqlFields != null && !sqlFields.isEmpty() ){
					Iterator<?> ite = sqlFields.values().iterator();
					while ( ite.hasNext() ){
						EntityPropertyDescriptor epd = (EntityPropertyDescriptor)ite.next();
						if ( groups.contains( epd.getGroupName() ) ){
							String toSearchStart = "/*start." + epd.getField().getName() + "*/";
							String toSearchEnd = "/*end." + epd.getField().getName() + "*/";
							int start = sqlBuf.indexOf( toSearchStart );
							int end = sqlBuf.indexOf( toSearchEnd );
							// The markers stay in place, so running the replacement again gives
							// the same text.
							sqlBuf.replace(start + toSearchStart.length(), end, "NULL");
						}
					}
				}
			}
    	}
	}
    
	/**
	 * Perform a SQL query by using plain SQL syntax as criteria, default order by and a maximum
	 * number of results to return. Use this method when there is the necessity of using additional
	 * resources such as subqueries and join statements.
	 * 
	 * @param filter
	 * @param orderBy
	 * @param maxResults
	 * @param additionalTables
	 * @return
	 * @throws PersistenceException
	 */
    public Collection findEntities( String filter, String orderBy, int maxResults,
            Map additionalTables ) throws PersistenceException{
        // Plain-SQL variant: no finder listener, no current finder on the thread, no pagination
        // and no executable-SQL mode.
        StringBuffer buf = new StringBuffer();
        filter = StringUtils.getEmptyAsNull( filter );
        if ( filter != null ) buf.append( filter );
        if ( entity.getEntityCriteria() != null ){
            buf.append( buf.length() > 0 ? " AND " : "" )
            .append( '(' ).append( entity.getEntityCriteria().getExpression() ).append( ')' );
        }
        CriteriaCompiler comp = new CriteriaCompiler( this, buf.toString() );
        comp.compile();
        FinderWrapper finder = comp.buildFinder( null, additionalTables );
        DefaultSQLParameterFiller filler = new DefaultSQLParameterFiller( finder.getValues() );
        filter = finder.getWhere();
        // Unlike the FinderWrapper variant, the order-by goes straight to compileClientFilter
        // without compiler preprocessing.
        orderBy = sqlProvider.compileClientFilter( orderBy );
        StringBuffer sqlBuf = new StringBuffer( sqlProvider.getFindAllEntitySQL() );
        StringBufferUtil.replaceString( "{client-filter}", filter, sqlBuf, false );
        StringBufferUtil.replaceString( "{additional-tables}", sqlProvider.buildAdditionalTablesList( finder.getAdditionalTables() ), sqlBuf, false );
        return findEntitiesAtDatabase( sqlBuf.toString(), filler, orderBy, maxResults );
    }

    /**
     * This method is used to find a unique object.
     * 
     * @param key
     * @return Primary key found on success; throws an Exception otherwise.
     */
    public EntityPrimaryKey findEntity( EntityPrimaryKey key )
    throws PersistenceException{
        // Checks that the key exists and, with load-on-find, caches the row so a following
        // loadObject can skip a second query.
        JdbcWrapper jdbcWrapper = buildJdbcWrapper( true );
        try{
            jdbcWrapper.openSession();
            log( sqlProvider.getFindEntitySQL() );
            
            // The statement cache key is per entity name; on a reusable connection the prepared
            // statement is kept across calls.
            String cacheKey = entity.getName() + ".findEntity";
            boolean useStatementCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
            PreparedStatement pstm = null;
            if (useStatementCache)
            	pstm = (PreparedStatement)((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
            
            if (pstm == null){
            	pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getFindEntitySQL());
            	if (useStatementCache)
            		((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement)pstm);
            }
            
            Object[] pkvalues = key.getValues();
            
            injectPKValuesOnStatement( pstm, pkvalues, 1);
            
            ResultSet rset = pstm.executeQuery();
            if ( rset.next() ){
                // With buildPKList false, populateLoadOnFindCache stores the current row (and any
                // further ones) in the session or thread cache and returns null.
                if ( useLoadOnFind ){
                    populateLoadOnFindCache(rset, false); 
                }
            }else{
                throw new InstanceNotFoundException(
                        (entity.getDescription() != null ? entity.getDescription() : entity.getName())
                        + " não existe: " + key );
            }
            rset.close();
            
            if (useStatementCache){
            	// cached statement is reused, so only its state is reset
            	pstm.clearParameters();
            	pstm.clearWarnings();
            }
        }catch(SQLException e)
        {
        	// When the metadata lists columns the table no longer has, the SQL error becomes a
        	// PersistenceRecoverableException carrying it as cause.
        	if(missingDatabaseColumns(jdbcWrapper)){
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			}     
            PersistenceException.throwMe( e );
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            jdbcWrapper.closeSession();
        }
        return key;
    }
    
    /**
     * Generates a keyAutomatic member included in the entity ValueObject passed throug.
     * The generation type is specified in metadata descriptor.
     * 
     * @param vo A ValueObject of the entity owner of keyAutomatic.
     * 
     * @throws PersistenceException
     */
    
    public void generateAutomaticKey( EntityVO vo ) throws PersistenceException{
        JdbcWrapper jdbcWrapper = null;
        try{
            // Only when some key member is null; a complete key is left alone and no connection is
            // opened.
            if ( ! isPrimaryKeyFilled( (DynamicVO) vo ) ){
                jdbcWrapper = buildJdbcWrapper();
                jdbcWrapper.openSession();
                // Passing no data frame means the generated key is written into the VO only.
                runKeyGenerationTask( vo, null, jdbcWrapper );
            }
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }finally{
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
    
    /**
     * Retrieve the descriptor of an entity which has an auto-generated key.
     * 
     * @return
     */
    public EntityPropertyDescriptor getAutoGeneratedProperty(){
        EntityPropertyDescriptor result = null;
        // Null when the entity declares no key generator; an error when the declared key member is
        // not a persistent field.
        if ( entity.getEntityKey().getKeyGenerator() != null ){
            String autoFieldName = entity.getEntityKey().getKeyGenerator().getKeyMember();
            EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get( autoFieldName );
            if ( descriptor == null ){
                throw new PersistenceError( "Campo para auto-numeração não encontrado na entidade: "
                        + entity.getName() + "->" + autoFieldName );
            }
            result = descriptor;
        }
        return result;
    }
    
   

    /**
     * This method is used to search in cache if there is a BMP already downloaded from DB.
     */
    public AbstractBMPEntity getBMPFromCache( EntityPrimaryKey key )
    {
        
            // Reads the cache even when useInstanceCache is off; registryLoad only adds beans when
            // it is on.
            return bmpInstanceCache.getEntry( key ); 
    }

    
    /**
     * Return the name of EJB class.
     * 
     */
    public String getBeanClassName(){
        EntityInterface ei = entity.getEntityInterface();
        if ( ei == null ){
            throw new IllegalStateException( "'" + entity.getName() + "' sem definição de interface EJB." );
        }
        return ei.getBeanClassName();
    }

    /**
     * Return when (timestamp) the instance of this dao was created.
     */
    
    public long getDaoInstanceCreationTime(){
        return daoInstanceCreationTime;
    }
    
    /**
     * This method creates a dataFrame to be used by EntityBean.
     * 
     * @return A dataFrame.
     */
    
    public EntityDataFrame getDataFrameInstance(){
        // A new frame of the width computed at initialization.
        return new EntityDataFrame(dataFrameWidth);
    }


    public int getDatabaseType(){
        return databaseType;
    }

    /*
     * This method tries to get a default copy (empty) of entity value object. It uses the
     * "main" value object descriptor to retrieve a copy of ValueObject realized by
     * an special proxy.
     */
    
    public EntityVO getDefaultValueObjectInstance() throws PersistenceException{
        try{
            // Blank proxy of the "main" VO, used when reading external rows or converting maps
            // into VOs.
            ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
            return valueObjectManagerInst.getValueObjectProxy(voDescriptor);
        }catch(Exception e){
            PersistenceException.throwMe( e );
        }
        return null;
    }

    public EntityMetaData getEntity(){
        return entity;
    }

    
    public EntityContainer getEntityContainer(){
        return entityContainer;
    }
    
    public EntityFinder getEntityFinder(){
        return entityFinder;
    }
    
    public String getEntityName(){
        return entity.getName();
    }

    
    
    public DynamicVO getFromCircularReferenceCache(String voName, EntityPrimaryKey key) throws Exception {
		DynamicVO vo = null;
		// A null VO name means "main", the same rule removeFromCircularReferenceCache uses.
		if (voName == null)
			voName = "main";
		// get() creates an empty map for a thread that has none, so the lookup below runs on an
		// empty map rather than on null.
		Map m = (Map)circularReferenceVOCache.get();
		Map byVOName = (Map)m.get(voName);
		if (byVOName != null) 
			vo = (DynamicVO) byVOName.get(key);
		return vo;
	}
    
	public EntityPropertyDescriptor getEntityPropertyDescriptorByPath(String path) throws Exception {
		// Splits at the first dot; if the head names a reference, the rest is resolved by the
		// target DAO, e.g. "customer.address.city" asks customer's DAO for "address.city".
		int pathSeparatorIndex = path.indexOf(".");
		if (pathSeparatorIndex > -1) {
			String curPath = path.substring(0, pathSeparatorIndex);
			String nextPath = path.substring(pathSeparatorIndex + 1);
			EntityReference ref = entity.getEntityReference(curPath);
			if (ref != null) {
				EntityDAO targetDao = getRelationshipManager(ref.getName()).getTargetEntityDAO();
				return targetDao.getEntityPropertyDescriptorByPath(nextPath);
			} else {
				// If the head is not a reference, dots become underscores and the whole path is
				// looked up locally, e.g. "a.b" becomes "a_b".
				return (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(path.replace('.', '_'));
			}
		} else {
			return (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(path);
		}
	}

	public int getEntityRelationType(String path) throws PersistenceException {
		try {
			// Walks the dotted path through relationship managers and returns the relation type of
			// the last segment, e.g. "orders.items" asks the orders target DAO for "items".
			int dotIndex = path.indexOf('.');
			if (dotIndex == -1) {
				RelationshipManager relationshipManager = this.getRelationshipManager(path);
				if (relationshipManager == null)
					throw new PersistenceException("Não existe referência '" + path + "' em " + entity.getName());
				else
					return relationshipManager.getReference().getRelationType();
			} else {
				String localReferenceName = path.substring(0, dotIndex);
				RelationshipManager relationshipManager = this.getRelationshipManager(localReferenceName);
				if (relationshipManager == null)
					throw new PersistenceException("Não existe referência '" + path + "' em " + entity.getName());
				else
					return relationshipManager.getTargetEntityDAO().getEntityRelationType(path.substring(dotIndex + 1));
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
		return 0;
	}
	
	public Map getEntityTables() {
		return entityTables;
	}	
    
    public String getFieldAsString(Object value, String fieldName) throws Exception {
        // A null value prints as "" before the field lookup, so even an unknown field name gives
        // "" for null.
        if (value == null) {
            return "";
        }
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor)sqlProvider.getAllFieldsByName().get(fieldName);
        if (epd == null)
            throw new PersistenceException("Campo não existe: " + entity.getName() + "->" + fieldName);
        return getFieldAsString(value, epd);
    }
	
	public String getFieldAsString(Object value, 
			EntityPropertyDescriptor entityPropertyDescriptor) throws Exception {
		return getFieldAsString(value, entityPropertyDescriptor.getField()
				.getType(), entityPropertyDescriptor.getField().getUserType());
	}

	/**
	 * Type 0 prints dd/MM/yyyy, adding HH:mm:ss when the user type is "H"; type 2 uses
	 * BigDecimal.toString; type 4 builds a String from char[]; any other type is cast to String.
	 */
	public static String getFieldAsString(Object value, int fieldType, String userType) throws Exception {
		if (value == null)
			return "";
		String ret = null;
		switch (fieldType) {
		case 0:
			if ("H".equals(userType))
				ret = DDMMYYYY_HHMMSS.format(value);
			else
				ret = DDMMYYYY.format(value);
			break;
		case 2:
			// BigDecimal.toString can use exponent notation, e.g. a value built as 1E+3 prints
			// "1E+3", not "1000".
			ret = ((BigDecimal) value).toString();
			break;
		case 4:
			ret = new String((char[]) value);
			break;
		default:
			ret = (String) value;
			break;
		}
		return ret;
	}

	public Object getFieldTypedValue(Object value, String fieldName) throws Exception {
		if (value == null)
			return null;
		// Only strings are converted; any other object is returned unchanged and is assumed to
		// already have the field's type.
		if (value instanceof String) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) sqlProvider.getAllFieldsByName().get(fieldName);
			if (epd == null)
				throw new PersistenceException("Campo não existe: " + entity.getName() + "->" + fieldName);
			// string fields are returned as given
			if (epd.getField().getType() == 1)
				return value;
			// Empty text becomes null for every type but string.
			String valueAsString = StringUtils.getEmptyAsNull((String) value);
			if (valueAsString == null)
				return null;
			try {
				switch (epd.getField().getType()) {
				case 0:
					// Date fields accept ${cur.date} (current time passed through
					// TimeUtils.clearTime), ${cur.datetime} (current time) or text parsed by
					// TimeUtils.buildTimestamp.
					if ("${cur.date}".equals(valueAsString))
						value = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
					else if ("${cur.datetime}".equals(valueAsString))
						value = new Timestamp(System.currentTimeMillis());
					else
						value = TimeUtils.buildTimestamp(valueAsString);
					break;
				case 2:
					value = new BigDecimal(valueAsString);
					break;
				case 3:
					// ISO-8859-1 maps each char from 0 to 255 to one byte, the same charset used
					// when text is stored in BLOB columns.
					value = valueAsString.getBytes("ISO-8859-1");
					break;
				case 4:
					value = valueAsString.toCharArray();
					break;
				default:
					throw new PersistenceError("Tipo não suportado para 'getFieldTypedValue': "
							+ epd.getField().getType());
				}
			} catch (Exception e) {
				throw new PersistenceException("Erro de conversão de valor para o campo '"
						+ epd.getField().getName() + "': " + valueAsString);
			}
		}
		return value;
	}

    public long getLastCacheInvalidateTime() {
        return lastCacheInvalidateTime;
    }

    public long getLastEntityUpdate() {
        return lastEntityUpdate;
    }
    
	
	public EntityPrimaryKey getPrimaryKeyFromMap(Map data) {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String propName = fields[i].getField().getName();
			Object pkElementValue = data.get(propName);
			// Both a missing key and a null value are rejected here, while
			// buildPrimaryKeyFromPKValues only checks presence.
			if (pkElementValue == null)
				throw new PersistenceError(
						"Elemento de pk nulo ou inexistente em Map de dados :"
						+ entity.getName() + "->" + propName);
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}

	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Object pkElementValue = vo.getProperty(fields[i].getField().getName());
			// PKNullElementError is what isTransient catches to treat the VO as new.
			if (pkElementValue == null)
				throw new PKNullElementError(
						"Elemento de pk nulo ao montar EntityPrimaryKey de um ValueObject :"
						+ entity.getName());
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}

	public EntityPrimaryKey getPrimaryKeyFromXMLElement(Element elem)
			throws Exception {
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor fields[] = objectUID.getFieldDescriptors();
		Object pkArray[] = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getField().getName();
			// Expects one child element per key field named after the field, e.g. <CODE>10</CODE>;
			// its text goes through getFieldTypedValue, so empty text becomes null and is rejected
			// below.
			Element pkElem = elem.getChild(fieldName);
			if (pkElem == null) {
				throw new IllegalArgumentException(entity.getName()
						+ ": XML não possui elemento de PK '" + fieldName + "'.");
			}
			Object pkElementValue = getFieldTypedValue(pkElem.getText(), fieldName);
			if (pkElementValue == null)
				throw new PKNullElementError(
						"Elemento de pk nulo ao montar EntityPrimaryKey a partir de um elemento XML :"
						+ entity.getName());
			pkArray[i] = pkElementValue;
		}
		EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
		return key;
	}
	
	public RelationshipContainer getRelationshipContainer(EntityPrimaryKey key) {
		RelationshipContainer container = null;
		return container;
	}

	public RelationshipManager getRelationshipManager(String referenceName) throws Exception {

		RelationshipManager result = (RelationshipManager) relationshipManagers
				.get(referenceName);
		// A field with the same name as the reference is a configuration error checked before any
		// lookup, since both would be stored under one VO property name.
		if (sqlProvider.getAllFieldsByName().containsKey(referenceName)) {
			StringBuffer buf = new StringBuffer();
			buf.append("Há um erro de configuração no mecanismo de persistência. ");
			buf
					.append("Não é possível carregar o relacionamento '")
					.append(entity.getName()).append("->")
					.append(referenceName);
			buf
					.append("' pois existe um campo com o mesmo nome da instancia de destino.");
			throw new PersistenceError(buf.toString());
		}
		// Only a miss takes the resource lock on the map, with a 60 s timeout; hits are served
		// without locking.
		if (result == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				// look up again under the lock, another thread may have built it meanwhile
				hnd = ResourceLock.getLockOnObjectReference(
						relationshipManagers, 60000L);
				result = (RelationshipManager) relationshipManagers
						.get(referenceName);
				if (result == null) {
					EntityReference reference = entity
							.getEntityReference(referenceName);
					if (reference == null)
						throw new PersistenceError("Referência '"
								+ entity.getName() + "->" + referenceName
								+ "' não existe.");
					result = buildRelationshipManager(reference);
					// A null manager is accepted only when IGNORAR_LIGACOES_INCONSISTENTES is set;
					// it is stored as null and returned to the caller.
					if (result == null
							&& !RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES)
						throw new PersistenceError("Referência '"
								+ entity.getName() + "->" + referenceName
								+ "' não pôde ser resolvida.");
					relationshipManagers.put(reference.getName(), result);
				}
			} finally {
				ResourceLock.release(hnd);
			}
		}

		return result;
	}

	public SQLProvider getSQLProvider() {
		return sqlProvider;
	}

	public EntityVO getValueObject(String voName, AbstractBMPEntity bmp,
			int loadReferencesPolicy) throws PersistenceException {
		// Managed call: registers the bean with the transaction observer and syncs it with the
		// database first, loading all reference kinds only as the policy asks.
		return getValueObject(voName, bmp, loadReferencesPolicy, true, null);
	}

	public EntityVO getValueObject(String voName, AbstractBMPEntity bmp,
			int loadReferencesPolicy, boolean managedInstance, EntityVO voToFill)
			throws PersistenceException {
		EntityVO voInstance = null;
		EntityDataFrame dataFrame = bmp.getDataFrame();
		boolean voNotFoundAtCache = true;
		// The wrapper is not opened in this method; it is handed to event listeners and closed in
		// the finally.
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();
		try {
			boolean usePojoVO = false;
			if (managedInstance) {
				TXObserver.getSingleton().addEntityInstance(bmp);
				// syncWithDatabase reloads the frame when the transaction already wrote one of
				// this entity's tables or the bean is no longer valid.
				syncWithDatabase(bmp);
			}
			if (usePojoVO || voName == null || voName.length() == 0)
				voName = "main";
			ValueObjectDescriptor voDescriptor = getValueObjectDescriptor(voName);
			if (voToFill == null) {
				if (usePojoVO) {
					voInstance = new DynamicVOPojo();
				} else {
					// Read-only entities reuse a VO cached on the bean, cleaned before it is
					// refilled; others get a new proxy, unless the caller supplied one to fill.
					if (entity.isReadOnly())
						voInstance = bmp.getValueObjectFromCache(voName);
					voNotFoundAtCache = voInstance == null;
					if (voNotFoundAtCache)
						voInstance = valueObjectManagerInst
								.getValueObjectProxy(voDescriptor);
					else
						((DynamicVO) voInstance).clean();
				}
			} else {
				voInstance = voToFill;
			}
			((DynamicVO) voInstance).setPrimaryKey(bmp.getPrimaryKey());
			// Only volatile transient fields are recomputed here; the others were computed when
			// the row was loaded.
			processTransientFields(bmp, true);
			Object data[] = dataFrame.getData();
			DynamicVO dynVO = (DynamicVO) voInstance;
			// The VO is registered under its name and key before references are resolved and
			// removed in the finally, so nested loads on this thread can find it while it is still
			// incomplete.
			addToCircularReferenceCache(voName, dynVO);
			// Conditional references whose script returned false are skipped below; a reference
			// without a condition has no entry and is resolved.
			Map referencesCondition = scriptEvaluer.evalConditionalReferences(bmp);
			for (Iterator ite = voDescriptor.getFieldsIterator(); ite.hasNext();) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();
				EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
				EntityReference reference = voFieldDescriptor.getReference();
				if (fieldDescriptor != null) {
					EntityField field = fieldDescriptor.getField();
					DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
					Object fieldData = data[fieldDescriptor.getDataFrameIndex()];
					// A lazy field not yet read becomes a FieldProxy; it replaces the marker in
					// the frame only when the field is cacheable, so non-cacheable fields get a
					// new proxy for every VO.
					if (field.isLazyLoad() && (fieldData instanceof NotInitializedField)) {
						fieldData = getFieldProxy(this, bmp, field);
						if (field.isCacheable())
							data[fieldDescriptor.getDataFrameIndex()] = fieldData;
					} else if (fieldData == null && metadata == null)
						throw new PersistenceException(
								"Metadados não carregados para '"
								+ entity.getName() + "->" + field.getName());
					dynVO.setProperty(field.getName(), fieldData);
					continue;
				}
				if (reference != null) {
					Boolean canResolve = (Boolean) referencesCondition.get(reference.getName());
					if (canResolve != null && !canResolve)
						continue;
					RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
					// Relation type 0 (one-to-one) is loaded for policies RETRIEVE_ONLY_ONE_TO_ONE
					// (4) and RETRIEVE_ALL_GRAPH (3); type 1 (one-to-many) for
					// RETRIEVE_ONLY_ONE_TO_MANY (5) and 3. Any other policy leaves references
					// unset.
					switch(reference.getRelationType()){
						case 0:
							if (loadReferencesPolicy == 4
									|| loadReferencesPolicy == 3) {
								dynVO.setProperty(reference.getName(),
										getOnetoOneReferenceVO(
												relationshipManager, bmp,
												usePojoVO));
							}
							break;
						case 1:
							try {
								if ((loadReferencesPolicy == 5
										|| loadReferencesPolicy == 3)
										&& relationshipManager != null) {
									dynVO.setProperty(reference.getName(),
											getOneToManyReferenceVO(relationshipManager, bmp));
								}
							} catch (Exception e) {
								PersistenceException error = new PersistenceException(
										"Erro ao buscar referência 1 x N '"
										+ entity.getName() + "->"
										+ reference.getName() + "'.");
								error.initCause(e);
								throw error;
							}
							break;
	
						default:
							break;
					}
					continue;
				}
			}
	
			// Resets the VO's modified flag and its set of modified persistent fields;
			// setValueObject reads that set later to decide which fields the caller changed.
			dynVO.setProperty(
					"_$persistent_fields_modified_flag_",
					Boolean.FALSE);
			dynVO
					.setProperty(
							"_$modified_persistente_fields_",
							null);
			// In a session the VO records the entity's update counter for its key, which
			// checkVOVersionOnSession compares on update to reject VOs loaded before a later
			// write.
			if (JapeSession.hasCurrentSession()) {
				JapeSession.getCurrentSession()
						.registryVOLoad(entity.getFullName(), dynVO);
				dynVO
						.setProperty(
								"_$entityVersionOnSession_",
								JapeSession
										.getCurrentSession()
										.getUpdateCounterForEntity(
												entity.getFullName(),
												(EntityPrimaryKey) dynVO
														.getPrimaryKey()));
	
			}
			if (entity.isReadOnly())
				bmp.putValueObjectOnCache(voInstance, voName);
			// Event 6 fires only when a new VO instance was created; event 8 fires on every load.
			if (voNotFoundAtCache)
				eventDispatcher
						.dispatchEvent(6,
								jdbcWrapper, voInstance);
			eventDispatcher
					.dispatchEvent(8,
							jdbcWrapper, voInstance);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
			// voName was replaced by "main" earlier if it was empty, so this removes the same
			// entry that was added above.
			if (voName != null)
				removeFromCircularReferenceCache(voName, bmp
						.getPrimaryKey());
			jdbcWrapper.closeSession();
		}
		return voInstance;
	}

	public boolean hasCircularReference() {
		return hasCircularReference;
	}

	public void initializeDAO() {
	}


  /**
  * Insere uma nova linha no banco. Executa o modelo de insert descrito.
  * @return A chave primária do elemento inserido.
  * @throws PersistenceException
  */
  public EntityPrimaryKey insertDatabaseRow(AbstractBMPEntity bmp, EntityVO vo) throws PersistenceException{
    // Uses the data-for-data wrapper and opens it at once, since key generation and the duplicate
    // check already need the connection.
    JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
    EntityPrimaryKey key = null;
    try{
      EntityDataFrame dataFrame = bmp.getDataFrame();
      jdbcWrapper.openSession();
      // An incomplete key triggers the generator, which writes the key into both the VO and the
      // frame.
      if (!isPrimaryKeyFilled((DynamicVO)vo)){
        runKeyGenerationTask(vo, dataFrame, jdbcWrapper);
      } else {
        //Verifica se não está sendo inserido um registro duplicado
        EntityPrimaryKey incomingKey = getPrimaryKeyFromValueObject((DynamicVO) vo);

        // With a full key, databases other than Oracle look for an existing row first; on Oracle a
        // duplicate is reported from the ORA-00001 error further down instead.
        if (!isOracle() && (entityExistsAtDatabase(incomingKey, jdbcWrapper))) {
          throw new PersistenceException((entity.getDescription()!=null ? entity.getDescription() : entity.getName()) + " já existe no banco de dados: "+incomingKey);
        }
      }

      // Event 0 fires only inside a session that does not ignore insertion events for this entity.
      if(JapeSession.hasCurrentSession() && !JapeSession.getCurrentSession().mustIgnoreInsertionEvents(entity.getName()))
      {
        eventDispatcher.dispatchEvent(0, jdbcWrapper, vo);
      }

      //Qualquer alteração no vo, deve ser enviada denovo para o BMP
      setValueObject(vo,bmp,18,false);

      // The sync above used 18, SYNCRONIZE_FOR_INSERT|SYNCRONIZE_ONLY_FIELDS: it copies
      // main-object fields and defaults into the frame without events and without running an
      // update.
      String statementCacheKey = entity.getName()+".INSERT";
      // With the statement cache, getFieldsToPersist includes every non-identity main-object
      // column, nulls too, so one SQL text per entity fits every row and can be reused.
      boolean useSessionStatementCache = insertStatementIsCacheable && jdbcWrapper.getConnection() instanceof ReusableConnection;
      Collection fieldsToPersist = getFieldsToPersist(dataFrame,useSessionStatementCache);

      // Without caching only non-null columns are inserted; an empty list means every column was
      // null.
      if (fieldsToPersist.size()==0) throw new PersistenceError("Impossivel criar entidade, todos os campos persistentes estão nulos: "+entity.getName());

      //Oracle anterior à versão 10: as colunas longas são gravadas depois do insert
      Collection longTypeDescriptors = null;
      // Oracle below version 10: LOB columns and CLOB-backed text are left out of the INSERT and
      // written by updateLOBColumns afterwards; null ones are dropped entirely.
      if (isOracle() && databaseVersion < 10){
        longTypeDescriptors = removeLongTypeDescriptors(fieldsToPersist);
        Object[] data = dataFrame.getData();
        for (Iterator ite = longTypeDescriptors.iterator(); ite.hasNext();){
          EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)ite.next();
          EntityField field = descriptor.getField();
          Object fieldData = data[descriptor.getDataFrameIndex()];
          if (fieldData == null) ite.remove();
        }
      }

      if (fieldsToPersist.size()==0) throw new PersistenceError("Impossivel criar entidade, somente campos de tipo longo foram detectados como não-nulos: "+entity.getName());

      PreparedStatement pstm = null;
      if (useSessionStatementCache){
        pstm = (PreparedStatement) ((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(statementCacheKey);
      }

      // On a cache miss the SQL is built from the chosen columns and, if caching, stored under the
      // per-entity key.
      if (pstm == null){
        String insertSQL = sqlProvider.buildInsertEntitySQL(fieldsToPersist);
        log(insertSQL);
        pstm = jdbcWrapper.getPreparedStatementForSearch(insertSQL);
        if (useSessionStatementCache) ((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(statementCacheKey,(AutoCloseableStatement)pstm);
      }

      Object[] data = dataFrame.getData();
      int parameterIndex = 1;
      for (Iterator ite = fieldsToPersist.iterator();ite.hasNext();){
        EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)ite.next();
        EntityField field = descriptor.getField();

        Object fieldData = data[descriptor.getDataFrameIndex()];
        // Binding by field type: 3 as bytes; 4 as a character stream, or as ISO-8859-1 bytes when
        // the column is a BLOB; other types by column type, unix-time, date-only or numeric rules.
        switch (field.getType()) {
          case 3:
            if (fieldData != null){
                    pstm.setBytes(parameterIndex++,(byte[])fieldData);
            }else{
                    pstm.setBytes(parameterIndex++, null);
            }break;
          case 4:
           if (descriptor.getColumnMetadata().getSqlDataType() == java.sql.Types.BLOB){
                   if (fieldData != null){
                           String s = new String((char[])fieldData);
                           pstm.setBytes(parameterIndex++, s.getBytes("ISO-8859-1"));
                   }else{
                           pstm.setBytes(parameterIndex++, null);
                   }
           }else{
                   if (fieldData != null){
                   	pstm.setCharacterStream(parameterIndex++,new CharArrayReader((char[])fieldData),((char[])fieldData).length);
           } else {
                   	pstm.setNull(parameterIndex++, java.sql.Types.CLOB);
           }
          }break;
          default:
            if (fieldData != null){
          	  // A String field stored in a CLOB or NCLOB column is streamed as characters.
          	  if (field.getType() == 1 && isCLOBTypeAtDatabase(descriptor.getColumnMetadata().getSqlDataType())){
            	  char[] asVChar = ((String) fieldData).toCharArray();
            	  pstm.setCharacterStream(parameterIndex++, new CharArrayReader(asVChar), asVChar.length);
              }else if (field.isUnixTimestamp()){
                // Unix-time fields store whole seconds, e.g. 1500 ms becomes 1.
                pstm.setBigDecimal(parameterIndex++, toUnixTime((Timestamp) fieldData));
              }else if (field.isDateOnly() && field.getType() == 0){ //Não passar horas
            	  pstm.setDate(parameterIndex++, new Date(((Timestamp)fieldData).getTime()));
              }else{
                if (field.getType() == 2){
            	  //Recria o valor como BigDecimal simples
            	  if (fieldData instanceof BigDecimal){
            	    fieldData = new BigDecimal(fieldData.toString());
            	  }
            	  pstm.setBigDecimal(parameterIndex++, (BigDecimal)fieldData);
                }else{
                  pstm.setObject(parameterIndex++, fieldData);
                }
              }
            } else {
              //Campos nulos: informa o tipo SQL conforme o tipo do campo
              switch(field.getType()){
                // A null needs a SQL type to bind; only date, string and number fields have one
                // here, and any other null type ends the insert with an error.
                case 0:{
                  pstm.setNull(parameterIndex++, java.sql.Types.DATE);
                  break;
                }
                case 1:{
                  pstm.setNull(parameterIndex++, java.sql.Types.VARCHAR);
                  break;
                }
                case 2:{
                  pstm.setNull(parameterIndex++, java.sql.Types.NUMERIC);
                  break;
                }
                default: throw new PersistenceError("Tipo de campo não suportado para insert com statemtent cache: "+field.getType()+" ("+entity.getName()+"->"+field.getName()+")");
              }
            }
        }
      }

      checkDatabaseTX(true, jdbcWrapper);

      int updatedRowsCount = 0;

      try{
        // On Oracle, ORA-00001 (unique constraint violated) becomes a PersistenceException naming
        // the key built from the frame.
        updatedRowsCount = pstm.executeUpdate();
      } catch (SQLException e){
        String msg = e.getMessage();
        if (isOracle() && msg != null && msg.indexOf("ORA-00001")>-1){
          PersistenceException pe = new PersistenceException((entity.getDescription()!=null ? entity.getDescription() : entity.getName())+" já existe no banco de dados ou um índice único foi violado: "+buildPrimaryKey(data));
          pe.initCause(e);
          throw pe;
        }else throw e;
      }
      // A zero update count is an error except when databaseType is 1 (SQL Server).
      if (updatedRowsCount == 0 && databaseType != 1) {
        PersistenceError error = new PersistenceError("Erro ao criar entidade '"+entity.getName()+"' no banco de dados. [LastUpdateCount = 0]");
        error.initCause(pstm.getWarnings());
        throw error;
      }

      checkDatabaseTX(false, jdbcWrapper);

      if (useSessionStatementCache){
        pstm.clearParameters();
        pstm.clearWarnings();
      }

      // With external key generation the real key is read back by the JAPE_ID value set in
      // getFieldsToPersist; otherwise it is built from the frame's key slots.
      if (hasExternalKeyGeneration()){
        key = getExternalGeneratedKey(data, jdbcWrapper);
      } else {
        key = buildPrimaryKey(data);
      }


      //Grava as colunas longas retiradas do insert
      if (longTypeDescriptors != null && !longTypeDescriptors.isEmpty()){
        // LOB columns are written in a second statement now that the row exists, located by the
        // new key.
        updateLOBColumns(jdbcWrapper, longTypeDescriptors, key.getValues(), data, sqlProvider.getPkWhereSQL());
      }

      ((DynamicVO)vo).setPrimaryKey(key);
      // The bean is marked clean once its row is written; insertEntity then updates timestamps and
      // invalidates other caches.
      bmp.setClean();
    } catch (Exception e){
      PersistenceException.throwMe(e);
    }finally {
      jdbcWrapper.closeSession();
    }
    return key;
  }
  /**
   * Determina se a entidade depende de uma chave gerada externamente
   */
  private boolean hasExternalKeyGeneration(){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    // True as soon as any key member is flagged as generated externally.
    for (int i=0; i<pkFields.length; i++){
      if (pkFields[i].getField().isExternalKeyGen()){
        return true;
      }
    }
    return false;
  }
  /**
  * Insere a entidade na base de dados, em um ciclo de vida completo.
  * @return A chave primária do elemento inserido.
  * @throws PersistenceException
  */
  public EntityPrimaryKey insertEntity(AbstractBMPEntity bmp, EntityVO vo) throws PersistenceException{
    EntityPrimaryKey key = null;
    // Starts from a blank frame of full width so values left in a reused bean are not inserted.
    Object[] data = new Object[dataFrameWidth];
    bmp.getDataFrame().makeClean();
    bmp.getDataFrame().setData(data);
    key = insertDatabaseRow(bmp, vo);
    updateTimestamp();
    invalidateCacheOfOtherEntities();
    return key;
  }
  /**
   * Verifica se a referencia passada como parâmetro é de um para um
   */
  public boolean isOneToOneRelationType(String path) throws PersistenceException{
    try{
      int dotIndex = path.indexOf('.');
      if (dotIndex == -1){
        RelationshipManager relationshipManager = getRelationshipManager(path);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        // Every segment must be one-to-one (type 0), e.g. "customer.orders" gives false when
        // orders is one-to-many even though customer is one-to-one.
        return relationshipManager.getReference().getRelationType() == 0;
      } else {
        String localReferenceName = path.substring(0,dotIndex);
        RelationshipManager relationshipManager = getRelationshipManager(localReferenceName);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        if (relationshipManager.getReference().getRelationType() != 0){
          return false;
        } else {
          EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
          return targetDAO.isOneToOneRelationType(path.substring(dotIndex+1));
        }
      }
    } catch (Exception e){
      PersistenceException.throwMe(e);
    }
    return false;//nunca chega aqui
  }
  /**
   * Verifica se a referencia passada como parâmetro é de um para um ou uma simulada
   * de 1:1 apenas por um dado (ou n) atributos serem únicos
   * Retorna o relationship manager da referência que gerou o 1:1 ou nulo, caso a relação não seja
   * realmente 1:1
   */
  public RelationshipManager getJoinableOneToOneRelation(String path) throws PersistenceException{
    try{
      int dotIndex = path.indexOf('.');
      if (dotIndex == -1){
        RelationshipManager relationshipManager = getRelationshipManager(path);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+getEntityName());
        }
        // The last segment is returned whatever its type; only the segments before it must be type
        // 0 or forced to one-to-one cardinality.
        return relationshipManager;
      } else {
        String localReferenceName = path.substring(0,dotIndex);
        RelationshipManager relationshipManager = getRelationshipManager(localReferenceName);
        if (relationshipManager == null){
          throw new PersistenceException("Não existe referência '"+path+"' em "+entity.getName());
        }
        // An intermediate one-to-many reference without forced cardinality makes the whole path
        // not joinable, and null is returned.
        if (relationshipManager.getReference().getRelationType() != 0 && !relationshipManager.getReference().isForceOneToOneCardinality()){
          return null;
        } else {
          EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
          return targetDAO.getJoinableOneToOneRelation(path.substring(dotIndex+1));
        }
      }
    } catch (Exception e){
      PersistenceException.throwMe(e);
    }
    return null;//nunca chega aqui
  }

  /**
  * Verifica se o valueObject informado possui a chve primária preenchida
  */
  public boolean isPrimaryKeyFilled(DynamicVO vo){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    for (int i=0; i<pkFields.length; i++) {
      Object pkElementValue = vo.getProperty(pkFields[i].getField().getName());
      // Any null member means not filled; a key with no members counts as filled.
      if (pkElementValue == null) return false;
    }
    return true;
  }
  /**
  * Verifica se o mapa de valores informado possui a chve primária preenchida
  */
  public boolean isPrimaryKeyFilled(Map values){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

    for (int i=0; i<pkFields.length; i++) {
      Object pkElementValue = values.get(pkFields[i].getField().getName());
      if (pkElementValue == null) return false;
    }
    return true;
  }
  /**
  * Determina se um campo faz parte ou nao da chave primaria da entidade
  */
  public boolean isPrimaryMember(String fieldName){
    PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
    EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
    for (int i=0; i<pkFields.length; i++){
      // The name match ignores case.
      if (pkFields[i].getField().getName().equalsIgnoreCase(fieldName)) return true;
    }
    return false;
  }
  /**
   * Determina se a entidade que o vo carrega é transiente
   */
  public boolean isTransient(DynamicVO vo) throws PersistenceException{
    //Se gera chave, nao eh possivel descobrir se existe por PK
    if (entityKeyGenerator != null) return !isPrimaryKeyFilled(vo);
    //Se a chave primaria do vo esta preenchida, entao nao eh transiente
    if (vo.getPrimaryKey() != null){
       return false;
    }
    // Decision order: with a key generator a VO is new when its key is incomplete; otherwise a VO
    // already carrying a key object is existing; otherwise the database is asked, and a null key
    // member means new.
    try{
      return !entityExistsAtDatabase(getPrimaryKeyFromValueObject(vo));
    }catch(PKNullElementError e){
      return true;
    }
  }
  /**
  * Determina se o DAO usa cache de instâncias
  */
  public boolean isUseInstanceCache(){
    return useInstanceCache;
  }
  /**
   * Determina se o DAO faz uso da funcionalidade loadonfind
   */
  public boolean isUseLoadOnFind(){
    return useLoadOnFind;
  }

  public void japeInitialized() throws PersistenceException{
  }
  /**
  * Faz a inicialização lazy do DAO.
  */
  public void lazyInitialization(){
    // Double-checked: the flag is tested without a lock, then again under a 60 s resource lock on
    // this DAO.
    if (!lazyInitialized){
      ResourceLock.LockHandle lockHandle = null;
      try{
        lockHandle = ResourceLock.getLockOnObjectReference(this, 60000L);
        if (!lazyInitialized){ //Evita possibilidade de inicializacao simultanea
          try {
            log("lazy initialization");
            //Informa para o meta data a inicializacao da entidade, gerando a metadata referente.
            entity.getMetaDataProvider().entityLazyInitialized(entity);
            EntityMetadataValidator.validate(entity);//Valida a metadata antes de fazer qualquer uso dela.
            initInstance();
            populateRuntimeMetadata();
            // Set only after metadata was read, so a failed initialization is tried again on the
            // next call.
            lazyInitialized = true;
            // Listeners are told after the flag is set, so a listener calling back into the DAO
            // does not start initialization again.
            for (Iterator ite = daoListeners.iterator();ite.hasNext();){
              EntityDAOListener listener = (EntityDAOListener)((WeakReference)ite.next()).get();
              if (listener != null) listener.daoInitialized(this);
              else ite.remove(); //remove a referencia invalida
            }
          } catch (Exception e){
            PersistenceError.throwMe(e);
          }
        }
      } finally {
        ResourceLock.release(lockHandle);
      }
    }
  }
  /**
  * Realiza uma busca no banco referente ao BMP e faz o loade na instancia do objeto solicitado.
  * Quaundo ocorre um loadOnFind, ele popula o cache do loadOnFind do DAO, atraves de JapeSession e tenta recuperar as informações
  * de cache atraves daqui por primaryKey. Nao encontrando ira diretamente no banco.
  */
  public void loadObject(AbstractBMPEntity bmp) throws PersistenceException{
    loadObject(bmp, false);
  }
  /**
  * Realza uma busca no banco referente ao BMP e faz o loade na instancia do objeto solicitado.
  * Se o paramentro forceDataBaseLoad for true, a fonte da buscar sempre será do proprio banco
  * Quaundo ocorre um loadOnFind, ele popula o cache do loadOnFind do DAO, aravés de JapeSession e tenta recuperar as informacoes
  * de cache atraves daqui por primaryKey. Nao encontrando ira diretamente no banco.
  */
  public void loadObject(AbstractBMPEntity bmp, boolean forceDataBaseLoad) throws PersistenceException{
    EntityDataFrame dataFrame = bmp.getDataFrame();
    Object[] dataArray = null; //Objeto de onde os dados serão carregados
    Map finderCache = null;

    try{
      // Registers the bean with the transaction observer before loading.
      TXObserver.getSingleton().addEntityInstance(bmp);
      EntityPrimaryKey bmpKey = bmp.getPrimaryKey();
      //Verifica se deve tentar o load on find ou nao
      if (!forceDataBaseLoad && useLoadOnFind){
        // The row comes from the session's load-on-find cache when a session exists, otherwise
        // from this thread's cache.
        if (JapeSession.hasCurrentSession()){
          finderCache = JapeSession.getCurrentSession().getFromLoadOnFindCache(entity);
        } else {
          finderCache = (Map)loadOnFindCache.get();
        }

        if (finderCache != null){
          //Tem um cache registrado para ser utilizado
          dataArray = (Object[])finderCache.remove(bmpKey); //Retira do cache, pq os dados devem ser processados apenas uma vez
        }

      } else if (JapeSession.hasCurrentSession()) { //Caso não deva usar o cache, apenas o limpa, se existir
    	  // A forced load discards any cached row for this key, so a later unforced load cannot
    	  // pick up data older than this read.
    	  Map sessionLoadOnFindCache = JapeSession.getCurrentSession().getFromLoadOnFindCache(entity);
	      if (sessionLoadOnFindCache != null && sessionLoadOnFindCache.size()> 0){
	        sessionLoadOnFindCache.remove(bmpKey);
	      }
      }

      dataFrame.clear();

      if (dataArray != null){
        dataFrame.setData(dataArray);
      } else {
    	if (useLoadOnFind){
    		  	log("loadOnFind falhou para "+ bmpKey);
    	}
        loadFromDatabase(bmp);
      }
      // Both sources end the same way: transient fields are recomputed and the bean is registered
      // (instance cache, valid flag, load time).
      processTransientFields(bmp);
      registryLoad(bmp);
    }catch(Exception e){
      PersistenceException.throwMe(e);
    }
  }
  /**
  * Imprime mensagem para log
  */
  public void log(String msg){
    // Logs only when the entity is verbose or the system property jape.verbose is true; logAnyway
    // skips this check.
    if (entity.isVerbose() || (Boolean.valueOf(System.getProperty("jape.verbose")).booleanValue()))
    Jape.log(entity.getName()+" :"+msg);
  }
  /**
   * Imprime mensagem para log
   */
  public void logAnyway(String msg){
    Jape.log(entity.getName()+" :"+msg);
  }
  /**
   * Verifica se existe alguma coluna não-existente no banco
   * Esta operação pode ser lenta, pq faz uso do métado jdbc.getColumns
   */
  public boolean missingDatabaseColumns(JdbcWrapper jdbc) throws PersistenceException{
    JdbcWrapper localOpenedJDBC = null;
    // Any exception during the check yields false, so callers go on with their ordinary error
    // handling.
    try{
      // When the given wrapper points to another JNDI name, a session on this entity's own data
      // source is opened and closed in the finally.
      if (!jdbc.getDSJndiName().equals(getDSDescriptor().getJndiName())){
        localOpenedJDBC = buildJdbcWrapper();
        localOpenedJDBC.openSession();
        jdbc = localOpenedJDBC;
      }
      // Checa primeiro pela data do último DDL, antes de consultar as colunas do banco
      if (databaseType == 0 && jdbc.getDatabaseVendor().indexOf("mysql")<0){
        long lastDDL = getLastDDL(jdbc);
        if (lastDDL == lastDDLForMainTable) return false;
      }
      DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
      String schema = getSchemaName(dbmd);
      String catName = null;
      // MySQL is searched by catalog, the current database, with no schema pattern.
      if (jdbc.getDatabaseVendor().indexOf("mysql")>-1){ //No MySQL busca pelo catálogo, sem o schemaPattern
        schema = null;
        catName = getMySQLDatabaseName(jdbc.getConnection());
      }
      ResultSet rset = dbmd.getColumns(catName, schema, entity.getEntityObject( entity.getMainObject() ).getTable(), null);
      Map columnsAtDatabase = new HashMap();
      while (rset.next()) {
        String columnName = rset.getString("COLUMN_NAME").toUpperCase();
        columnsAtDatabase.put(columnName, null);
      }
      for (Iterator ite = sqlProvider.getPersistentFieldsByColumn().entrySet().iterator(); ite.hasNext();) {
        Map.Entry entry = (Map.Entry)ite.next();
        EntityPropertyDescriptor entProp = (EntityPropertyDescriptor)entry.getValue();
        // The upper-cased field name is what is looked up among the database column names.
        String persistentColumn = entProp.getField().getName().toUpperCase();
        if (!columnsAtDatabase.containsKey(persistentColumn)) return true;
      }
    }catch(Exception e){
      //Ignora a falha
      return false;
    }finally{
      JdbcWrapper.closeSession(localOpenedJDBC);
    }
    return false;
  }
  /**
   * Retorna o nome do banco atualmente conectado
   * Utilizado no missingDatabaseColumns para o MySQL.
   */
  private String getMySQLDatabaseName(Connection connection) throws Exception{
    Statement stm = connection.createStatement();
    // DATABASE() gives the current database name in MySQL, or null when none is selected.
    ResultSet rset = stm.executeQuery("SELECT DATABASE() as name");
      String result = null;
      if (rset.next()) result = rset.getString("name");
    stm.close();
    return result;
  }

  public void notifyParents(){
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew) throws Exception{
    // Defaults applied and both kinds of scripts run.
    populateDeattachedValueObject(vo, voName, asNew, true, true);
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew, boolean populateDefaults) throws Exception{
    populateDeattachedValueObject(vo, voName, asNew,populateDefaults, true);
  }
  /**
  * Popula uma instancia de value object com os dados do BMP.
  */
  public void populateDeattachedValueObject(DynamicVO vo, String voName, boolean asNew, boolean populateDefaults, boolean execScripts) throws Exception{
    // execScripts drives both transient and persistent scripts.
    populateDeattachedValueObject(vo, voName, asNew,populateDefaults, execScripts, execScripts);
  }

	

    /**
     * Fills a VO not tied to a bean: applies script values, blank trimming and column defaults to
     * fields, then resolves references from the VO's own link values.
     */
    public void populateDeattachedValueObject(DynamicVO vo, String voName,
            boolean asNew, boolean populateDefaults, boolean execTransientScripts,
            boolean execPersistentScripts) throws Exception {

        JdbcWrapper jdbcWrapper = null;

        try {
            if (voName == null || voName.length() == 0) {
                voName = "main";
            }

            ValueObjectDescriptor voDescriptor = getValueObjectDescriptor(voName);

            jdbcWrapper = buildJdbcWrapper();

            Map scripedFieldValues = null;

            // Persistent scripts run first; transient script results are merged into the same map,
            // keyed by field name.
            if (execPersistentScripts) {
                scripedFieldValues = scriptEvaluer.evalPersistentFields(vo,
                        voDescriptor, jdbcWrapper, asNew, null);
            } else {
                scripedFieldValues = new HashMap();
            }

            if (execTransientScripts) {
                scripedFieldValues.putAll(scriptEvaluer.evalTransientFields(vo));
            }

            Iterator ite = voDescriptor.getFieldsIterator();

            while (ite.hasNext()) {
                VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
                        .next();
                EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor
                        .getFieldDescritor();

                if (fieldDescriptor != null) {
                    EntityField field = fieldDescriptor.getField();
                    DBColumnMetadata metadata = fieldDescriptor
                            .getColumnMetadata();

                    if (metadata == null) {
                        throw new PersistenceException(
                                "Metadados não carregados para '"
                                        + entity.getName() + "->"
                                        + field.getName());
                    }

                    Object currentValue = vo.getProperty(field.getName());

                    // A scripted field takes its script result, even null, when that kind of
                    // script runs; otherwise the VO's current value stays.
                    if (metadata.isScripted()) {

                        if (field.isTransient()) {
                            if (execTransientScripts) {
                                currentValue = scripedFieldValues.get(field
                                        .getName());
                            }
                        } else {
                            if (execPersistentScripts) {
                                currentValue = scripedFieldValues.get(field
                                        .getName());
                            }
                        }
                    }

                    // Blank strings in trimmable fields become a single space, e.g. "   " becomes
                    // " ", the same value getColumnFromResultSet gives for blank SQL Server CHAR
                    // data.
                    if (field.canTrim() && currentValue instanceof String
                            && ((String) currentValue).trim().length() == 0) {
                        currentValue = " ";
                    }

                    // The column default is used only when the value is null, defaults were
                    // requested and the column is NOT NULL.
                    if (currentValue == null && populateDefaults
                            && !metadata.isNullable()
                            && metadata.getDefaultValue() != null) {
                        currentValue = metadata.getDefaultValue();
                    }

                    vo.setProperty(field.getName(), currentValue);
                }
            }

            // References are resolved in a second pass, after every field including defaults is in
            // the VO, because link values are read from the VO.
            ite = voDescriptor.getFieldsIterator();

            while (ite.hasNext()) {
                VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
                        .next();
                EntityReference reference = voFieldDescriptor.getReference();

                if (reference != null) {
                    RelationshipManager relationshipManager = getRelationshipManager(reference
                            .getName());

                    switch (reference.getRelationType()) {
                    case 0: {
                        // One-to-one references are set here regardless of any retrieve policy.
                        vo.setProperty(reference.getName(),
                                getOnetoOneReferenceVO(relationshipManager, vo));
                        continue;
                    }
                    case 1: {
                        try {
                            // The manager can be null when inconsistent links are ignored; the
                            // one-to-many reference is then left unset.
                            if (relationshipManager != null) {
                                vo.setProperty(reference.getName(),
                                        getOneToManyReferenceVO(
                                                relationshipManager, vo));
                            }
                        } catch (Exception e) {
                            PersistenceException error = new PersistenceException(
                                    "Erro ao buscar referência 1 x N '"
                                            + entity.getName() + "->"
                                            + reference.getName() + "'.");
                            error.initCause(e);
                            throw error;
                        }

                        continue;
                    }
                    default:
                        break;
                    }

                }
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }
	
	
	/**
	 * Força a reavaliação das relações desta entidade.
	 */
	public void refreshRelations() {
		// Clearing the flag makes resolveRelations walk the reference graph again.
		touchedReferences = false;
		resolveRelations();
	}
	
	/**
	 * Remove um bmp do cache de instancias.
	 * @param bmp
	 */
	public void removeBMPFromCache(AbstractBMPEntity bmp) {
		// Does nothing when the instance cache is off.
		if (useInstanceCache) {
			bmpInstanceCache.remove(bmp.getPrimaryKey());
		}
	}
	
	/**
	 * Remove um VO do cache circular de referencia da thread corrente.
	 * @param voName Nome do VO; quando nulo, "main" é usado.
	 * @param key Chave primária da entidade.
	 */
	public DynamicVO removeFromCircularReferenceCache(String voName, EntityPrimaryKey key) {
		DynamicVO vo = null;
		
		if (voName == null) {
			voName = "main";
		}
		
		Map m = (Map)circularReferenceVOCache.get();
		Map byVOName = (Map)m.get(voName);
		
		if (byVOName != null) {
			vo = (DynamicVO)byVOName.remove(key);
		}
		
		// The thread's map is dropped only when no VO names remain in it.
		if (m.isEmpty()) {
			circularReferenceVOCache.remove();
		}
		
		return vo;
	}
	
	public void removeRelationshipContainer(EntityPrimaryKey key) {
	}
	
	/**
	 * Resolve o lazy load de um campo a partir do seu proxy.
	 * @param fieldProxy Proxy do campo a ser resolvido
	 * @return Valor do campo
	 * @throws Exception
	 */
	public Object resolveFieldProxy(FieldProxy fieldProxy) throws Exception {
		EntityField fieldToLoad = fieldProxy.getField();
		EntityPrimaryKey entityKey = fieldProxy.getKey();
		
		// The field's lazy-load descriptor holds SQL selecting just that column, bound with the
		// proxy's link values in order.
		FieldLazyLoadDescriptor fieldLazyLoadDescriptor = 
			(FieldLazyLoadDescriptor)sqlProvider.getFieldLazyLoadDescriptors().get(fieldToLoad.getName());
		
		EntityPropertyDescriptor fieldDescriptor = 
			(EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get(fieldToLoad.getName());
		
		PreparedStatement pstm = null;
		
		Object[] linkData =	fieldProxy.getLinkData();
		Object result = null;
		
		if (fieldLazyLoadDescriptor == null) {
			throw new PersistenceError("Descritor de lazy-load não encontrado para o campo '" + fieldToLoad.getName() + "' na entidade '" + entity.getName() + "'.");
		}
		
		JdbcWrapper jdbcWrapper = null;
		
		try {
		    jdbcWrapper = buildJdbcWrapper();
		    jdbcWrapper.openSession();
		    
			pstm = jdbcWrapper.getPreparedStatementForSearch(fieldLazyLoadDescriptor.getFieldLoadSQL());
			
			int parameterIndex = 1;
			
			for (int i = 0; i < linkData.length; i++) {
				Object fieldData = linkData[i];
				
				// Link values were taken from the frame when the proxy was made; a null one cannot
				// select a row.
				if (fieldData == null) {
					throw new PersistenceError("Campo de ligação de um FieldProxy com valor nulo na entidade " + entity.getName() + ": " + entityKey);
				} else {
					pstm.setObject(parameterIndex++, fieldData);	
				}
			}
			
			ResultSet rset = pstm.executeQuery();
			
			if (!rset.next()) {
				throw new PersistenceError("UID de entidade '" + entity.getName() + "' não encontrado na banco para field-lazy-load: " + entityKey);
			}
			
			// Read as column 1 with the field's usual type conversion.
			result = getColumnFromResultSet(rset, fieldDescriptor, fieldDescriptor.getField(), 1);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
		    if (jdbcWrapper != null) {
		        jdbcWrapper.closeSession();
		    }
		}
		
		return result;
	}
	
	/**
	 * Método de resolução lazy do relacionamento.
	 */
	public void resolveRelations() {
		// Walks the whole reference graph reachable from this DAO with an explicit stack, touching
		// each entity once by full name; errors are logged, not thrown.
		if (!touchedReferences) {
			try {
				Map resolvedDaos = new HashMap();
				Stack daosToResolve = new Stack();
				
				//Utilizamos este controle para não causar uma referência retroativa ao mesmo DAO.
				daosToResolve.push(this);
				
				while (!daosToResolve.isEmpty()) {
					EntityDAO curDAO = (EntityDAO) daosToResolve.pop();
					
					String fullEntityName = curDAO.getEntity().getFullName();
					
					if (!resolvedDaos.containsKey(fullEntityName)) {
						// touchReferences builds each relationship manager and sets
						// touchedReferences on that DAO, so later calls on any visited DAO return
						// at once.
						curDAO.touchReferences();
						
						Iterator ite = curDAO.entity.getEntityReferences().entrySet().iterator();
						
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry)ite.next();
							daosToResolve.push(curDAO.getReferenceTargetDAO((EntityReference)entry.getValue()));
						}
						
						resolvedDaos.put(fullEntityName, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logAnyway("Erro ao resolver referências: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Executa a parte final de uma criação: insere todas as referencias e dispara os eventos pós-create.
	 * @param bmp Instancia criada.
	 * @throws Exception
	 */
	public void runPostCreation(AbstractBMPEntity bmp, EntityVO vo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
		    jdbcWrapper = buildJdbcWrapper();
			TXObserver.getSingleton().addEntityInstance(bmp);
			// Cascade-inserts references after the main row exists, then fires event 1.
			insertReferences(vo, bmp);
			
			eventDispatcher.dispatchEvent(1, jdbcWrapper, vo);
		} finally {
		    if (jdbcWrapper != null) {
		        jdbcWrapper.closeSession();
		    }
		}
	}

	/**
	 * Time em que o CACHE foi invalidado pela ultima vez
	 * @param lastCacheInvalidateTime
	 */
	public void setLastCacheInvalidateTime(long lastCacheInvalidateTime) {
		this.lastCacheInvalidateTime = lastCacheInvalidateTime;
	}

	/**
	 * Configura explicitamente o uso do cache de instancias.
	 * @param useInstanceCache
	 */
	public void setUseInstanceCache(boolean useInstanceCache) {
		this.useInstanceCache = useInstanceCache;
	}

	/**
	 * Configura neste DAO para permitir o uso de load no momento do find.
	 * @param useLoadOnFind
	 */
	public void setUseLoadOnFind(boolean useLoadOnFind) {
		this.useLoadOnFind = useLoadOnFind;
	}

	public void setValueObject(EntityVO vo, AbstractBMPEntity bmp)
		throws PersistenceException {
		// 9 = SYNCRONIZE_ALL_PROPERTIES|SYNCRONIZE_ONLY_UPDATEABLE with events: the ordinary
		// update path.
		setValueObject(vo, bmp, 9, true);
	}

	
	public void setValueObject(EntityVO vo, AbstractBMPEntity bmp,
		int syncType, boolean dispatchEvents)
		throws PersistenceException {
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();

		try {
			boolean isModified = false;

			// The bean joins the transaction's observed instances before anything in it changes.
			TXObserver.getSingleton().addEntityInstance(bmp);
			
			final ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
			EntityDataFrame dataFrame = bmp.getDataFrame(); // Frame de dados do bmp
                                                            // a ser atualizado
			final DynamicVO dynVO = (DynamicVO) vo; // VO para captar os novos
                                                    // dados
			boolean isUpdate = (syncType & 0x10) == 0;
			// Bit 16 (SYNCRONIZE_FOR_INSERT) separates the insert path from updates, e.g. 18 is an
			// insert sync and 9 an update.
			final boolean isInsert = (syncType & 0x10) > 0;
			
			// An update inside a session must use a VO whose recorded version matches the
			// session's counter for its key.
			if (isUpdate && JapeSession.hasCurrentSession()) {
				checkVOVersionOnSession(dynVO);
			}
            
            // References are synced only with ALL_PROPERTIES (1) or ONLY_REFERENCES (4).
            boolean mustSyncReferences = (syncType & 1) > 0 ||
            	(syncType & 4) > 0;
			
			
			// Field name to {old, new} for each changed persistent field; also handed to
			// listeners, which may ask for the comparison to be redone.
			Map modifiedPersistenteFields = new ModifingFields((DynamicVO)vo);
			// Fields whose change comes only from a script result, not from the VO; used below to
			// decide whether an update really changed anything.
			final Map modifiedOnlyByScriptFields = new HashMap();
			
			if (dispatchEvents) {
			    eventDispatcher.dispatchEvent(7, jdbcWrapper, vo);
			}
			
			
			// Shared calendar used to drop milliseconds from timestamps, matching values read from
			// the database, which are truncated to whole seconds.
			final Calendar calendar = new GregorianCalendar();
			final AbstractBMPEntity bmp2 = bmp;
			final int syncType2 = syncType;
			
			// The comparison is a Runnable so it can be run again after a listener asks for
			// reevaluation, writing into the same maps.
			final Runnable verifyModifiedFieldsTask = new Runnable() {
			    public void run() {
			        // Fields are compared only with ALL_PROPERTIES (1) or ONLY_FIELDS (2).
			        if ((syncType2 & 1) > 0 || (syncType2 & 2) > 0) {
		                try {
		                    Map scriptValues = scriptEvaluer.evalPersistentFields(dynVO, voDescriptor, jdbcWrapper, isInsert, bmp2);

	                        Set modifiedFieldsOnValueObject = (Set)dynVO.getProperty("_$modified_persistente_fields_");
	                        
		                    Iterator ite = voDescriptor.getFieldsIterator();
		                    
		                    while (ite.hasNext()) {
		                        VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor)ite.next();
		                        EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
		                        EntityField field = null;

		                        if (fieldDescriptor != null && !(field = fieldDescriptor.getField()).isTransient()) {
		                            DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
		        
		                            // Skipped: on insert, fields of objects other than the main
		                            // one; with ONLY_UPDATEABLE (8), fields that are not
		                            // updateable.
		                            if (
		                                    (isInsert && !field.getParentObject().getName().equals(entity.getMainObject())) ||
		                                    ((syncType2 & 8) != 0 && !field.isUpdateable())) {
		                                continue;
		                            }
		                            
		                            Object oldValue = ((Object[])dataFrame.getData())[fieldDescriptor.getDataFrameIndex()];
		                            Object newValue = dynVO.getProperty(field.getName());
		                            
		                            // With lock strategy 1 and commit type 0 or 3, an update keeps
		                            // the frame value of any field the VO did not mark as
		                            // modified, so only fields the caller set are compared.
		                            if (isUpdate && EntityContainer.LOCK_STRATEGY == 1
		                                    && (entity.getCommitType() == 0 || entity.getCommitType() == 3)
		                                    && (modifiedFieldsOnValueObject == null || !modifiedFieldsOnValueObject.contains(field.getName()))) {
		                                newValue = oldValue;
		                            }
		                            
		        
		                            // Kept so that a change made only by a script can be told
		                            // apart from one made by the caller.
		                            Object originalNewValue = newValue;
		                            
		                            if (metadata.isScripted()) {
		                                newValue = scriptValues.get(field.getName());
		                            }
		                         
		                            
		                            // Empty strings become null except for key members; empty byte
		                            // and char arrays become null too.
		                            if (newValue instanceof String && ((String)newValue).length() == 0 && !fieldDescriptor.isPrimaryKey()) {
		                                newValue = null;
		                            }
		                         
		                            if (newValue != null && (newValue instanceof byte[] || newValue instanceof char[]) && Array.getLength(newValue) == 0) {
		                                newValue = null;
		                            }                      
		                         
		                            
		                            // Milliseconds are cleared, e.g. 10:15:30.456 becomes
		                            // 10:15:30.000, so a value equal to the stored one up to
		                            // seconds is not seen as changed.
		                            if (newValue instanceof Timestamp) {
		                                calendar.setTimeInMillis(((Timestamp)newValue).getTime());
		                                calendar.clear(Calendar.MILLISECOND);
		                                newValue = new Timestamp(calendar.getTimeInMillis());
		                            }
		                            
		                            // Values not yet loaded (proxies or the marker) are neither
		                            // compared nor written.
		                            if (newValue instanceof FieldProxy || newValue instanceof NotInitializedField) {
		                              continue;
		                            }
		        
		                            if (newValue != null) {
		                                checkFieldType(field, newValue);
		                            } else {	   
		                                // On insert a null takes the column default unless that
		                                // default is the NotATimestamp marker; the default is
		                                // written back to the VO and recorded as a change, and the
		                                // remaining checks are skipped.
		                                if (!isUpdate) {
		                                    if (!(metadata.getDefaultValue() instanceof NotATimestamp)) {
		                                        newValue = metadata.getDefaultValue();
		                                
		                                        dynVO.setProperty(field.getName(), newValue);
		    
		    	                                modifiedPersistenteFields.
		    		                               put(field.getName(), new Object[]{oldValue, newValue});
		                                    }
		        
		                                    continue;
		                                }
		        
		        		                // On update a null is allowed for nullable or externally
		        		                // generated fields; otherwise a default fills it, and
		        		                // without a default the property is required.
		        		                if (!(field.isExternalKeyGen() || metadata.isNullable())) {
		        		                    if (metadata.getDefaultValue() == null) {
		        		                    	throw new PersistenceError("Propriedade requerida: '" + entity.getName() + "." + field.getName() + "'.");
		        		                    } else if (!(metadata.getDefaultValue() instanceof NotATimestamp)) {
		        	                            newValue = metadata.getDefaultValue();	// Populando o valor default, se preciso
		        		                    }
		        		                }
		                            }   
		        
		                            
		                            // An old value not yet loaded is fetched through a proxy so
		                            // the comparison sees the stored value.
		                            if (oldValue instanceof NotInitializedField) {
		                            	oldValue = getFieldProxy(EntityDAO.this, bmp2, field);
		                            }
		                            
		                            if (oldValue instanceof FieldProxy) {
		                                oldValue = ((FieldProxy)oldValue).getValue();
		                            }
		                            
		                            // A change is recorded after its length, range and scale pass
		                            // checkColumnLength.
		                            if (isFieldModified(oldValue, newValue, metadata)) {
		                                if (metadata.isScripted() && !isFieldModified(oldValue, originalNewValue, metadata)) {
		                                    modifiedOnlyByScriptFields.put(field.getName(), null);
		                                }
		                                
		                                checkColumnLength(fieldDescriptor, newValue);
		        
		                                modifiedPersistenteFields.
		    	                               put(field.getName(), new Object[]{oldValue, newValue});
		                            }
		                        }
		                    }
		                } catch (Exception e) {
		                    PersistenceError.throwMe(e);
		                }
			        }
			    }
			};
			
			verifyModifiedFieldsTask.run();
			
			// On update, changes made only by scripts do not count: if every changed field is
			// script-only, isModified becomes false.
			isModified = modifiedPersistenteFields.size() > 0 ;
			
			if (isModified && isUpdate) {
			    isModified = modifiedOnlyByScriptFields.size() != modifiedPersistenteFields.size();
			}
			
			
			// The data transformer sees the changes first; if it asks for reevaluation, the map is
			// cleared and the comparison rerun on the possibly changed VO.
			if (isModified && dataTransformEventDispatcher != null) {
			    dataTransformEventDispatcher.dispatchEvent(4, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
			    
                if (((ModifingFields)modifiedPersistenteFields).isReavaliate()) {
                    modifiedPersistenteFields.clear();
                    
                    verifyModifiedFieldsTask.run();
                }
			}
			
			if (dispatchEvents && isModified) {
			    eventDispatcher.dispatchEvent(4, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
                
                if (((ModifingFields)modifiedPersistenteFields).isReavaliate()) {
                    modifiedPersistenteFields.clear();
                    
                    verifyModifiedFieldsTask.run();
                }
			}
			
			//Atualizando form frame, propagando campos para referencias
			//e atualizando todos os campos

			Iterator ite = voDescriptor.getFieldsIterator();

			while (ite.hasNext()) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite
						.next();
				EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor
						.getFieldDescritor();
				EntityReference reference = voFieldDescriptor.getReference();

				/*
				 * Se o campo possuir um EntityPropertyDescriptor este eh tratado
				 * como sendo atualizavel
				 */
				if (fieldDescriptor != null) {
					// Only fields recorded as changed are copied to the frame and flagged dirty;
					// the dirty flags later pick the UPDATE columns.
					if (modifiedPersistenteFields.containsKey(fieldDescriptor.
							getField().getName())) {
						//O campo está marcado como modificado e será atualizado
						//no frame de dados.
						int fieldFrameIndex = fieldDescriptor.getDataFrameIndex();
						
                        Object newValue = ((Object[])modifiedPersistenteFields.get(
                                fieldDescriptor.getField().getName()))[1];
                        
                        // adjustFieldValue turns a negative-scale number into a plain one, e.g.
                        // 1E+3 (scale -3) into 1000 with scale 0.
                        newValue = adjustFieldValue(newValue);
                        
						((Object[]) dataFrame.getData())[fieldFrameIndex] = newValue;
						((boolean[]) dataFrame.getDirty())[fieldFrameIndex] = true;
					}
                } else {
                	// References sync only when requested and their cascade has any of the remove
                	// (1), update (2) or insert (4) bits.
                	if (reference != null && mustSyncReferences &&
                			(reference.getCascade() & 7) > 0) {
                		// Properties still held as proxies are skipped.
                		if (!dynVO.isProxyProperty(reference.getName())) {
                    		Object referenceData = dynVO.getProperty(reference.getName());

		                    if (referenceData != null) {
		                    	RelationshipManager relationshipManager = 
		                    		getRelationshipManager(reference.getName());
		                    	EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
		                    	EntityPrimaryKey referenceKey = null;
		                    	Collection referenceVOs = null;

		                    	// A one-to-many value must be a Collection or a Map of rows; a
		                    	// forced one-to-one reference falls through to the single-object
		                    	// case below.
		                    	switch (reference.getRelationType()) {
		                    	case 1:
		                    	    if (!reference.isForceOneToOneCardinality()) {
		    			    			if (referenceData instanceof Collection) {
		    			    				referenceVOs = (Collection)referenceData;
		    			    			} else if (referenceData instanceof Map) {
		    			    				referenceVOs = ((Map)referenceData).values();
		    			    			} else {
		    			    				throw new PersistenceError("Propriedade '" +
		    			    			    		entity.getName() + "->" + reference.getName() +
		    					    		"' com tipo inválido: " + referenceData.getClass());
		    			    			} 
		    			    			break;  
		                    	    }
		                    	case 0:
		    			    		break;
		    			    		
		    			    	default:
		    			    		throw new PersistenceError("Tipo de referencia não suportado em '" + entity.getName() + "'");
		                    	}
		    			    	
		    			    	if (referenceVOs == null) {
		    			    		referenceVOs = new ArrayList();
		    			    		referenceVOs.add(referenceData);
		    			    	}
		    			    	
		    			    	if (!referenceVOs.isEmpty()) {
			    			    	for (Iterator voItems = referenceVOs.iterator(); voItems.hasNext();) {
			    			    		Object dataRow = voItems.next();
			    			    		
			    			    		// Map rows are turned into VOs of the target entity first.
			    			    		if (dataRow instanceof Map) {
			    			    			dataRow = buildVOFromMap(targetDAO, (Map)dataRow); 
			    			    		}
			    			    		
										DynamicVO referenceVO = (DynamicVO)dataRow;
				
										// New rows are inserted when cascade has the insert bit;
										// existing rows are removed when flagged deleted and
										// cascade has the remove bit, otherwise updated through
										// their own entity when cascade has the update bit.
										if (targetDAO.isTransient(referenceVO)) {
		                        			if ((reference.getCascade() & 4) > 0) {
		                        				insertReference(relationshipManager, bmp, referenceVO);
		                        			}
										} else {
					                		referenceKey = (EntityPrimaryKey) referenceVO.getPrimaryKey();
					                		
					                		// Sem chave no VO, ela é obtida a partir dos seus valores.
					                		if (referenceKey == null) { 
					                			referenceKey = targetDAO.getPrimaryKeyFromValueObject(referenceVO);
					                		}
											
											if (referenceVO.isDeleted() && ((reference.getCascade() & 1) > 0)) {
				                    			relationshipManager.invokeRemove(
				                    					referenceKey);
				                    		} else {
				                    			if ((reference.getCascade() & 2) > 0) {
				                    				PersistentLocalEntity referenceEntity = 
				                    					relationshipManager.invokeFindByPrimaryKey(referenceKey);
				                    				referenceEntity.setValueObject((EntityVO)referenceVO);
				                    			}
				                    		}
										}
			    			    	}
		    			    	}
		                    }
                		}
                	}
                }
			}

			// Only a changed bean is marked dirty and written.
			if (isModified) {
				bmp.setDirty();

				if (entity.isReadOnly()) {
					bmp.invalidateVOCache();
				}
				
				if (isUpdate) {
					checkRelationShipKeysUpdate(modifiedPersistenteFields, bmp);
				}

				/*
				 * Atualiza a entidade.
				 */
				if (isUpdate && updateEntity(bmp)) {
					// updateEntity returns true only when some UPDATE ran; if the key columns
					// changed, the new key is rebuilt from the frame.
					EntityPrimaryKey key = bmp.
							getPrimaryKey();

					if (bmp.isPkHasChanged()) {
						key = buildPrimaryKeyFromBMP(bmp);
					}
					
					// Registers the update of this key in the session, whose counter
					// checkVOVersionOnSession compares with the VO's recorded version.
					if (JapeSession.hasCurrentSession()) {
						JapeSession.getCurrentSession().registryUpdateForEntity(entity.getFullName(), key);
					}

					//Se estiver indicado para sempre buscar o registro de
					//novo apos a escrita, recarregamos o VO aqui.
					if (bmp.isPkHasChanged() == false) {
						// With an unchanged key the VO is refilled from the bean when
						// reloadAfterWrite is on and marked deleted when the row is gone; with a
						// new key only the VO's key is replaced.
						if (!bmp.isObjectWasRemoved() && 
								isReloadAfterWrite()) {
							bmp.fillValueObject(vo);
						} 

						if (bmp.isObjectWasRemoved()) {
							dynVO.setDeleted(true);
						} 
					} else {
						((DynamicVO) vo).setPrimaryKey(key);
					}
				}
				
				if (dispatchEvents) {
			        eventDispatcher.dispatchEvent(5, jdbcWrapper, vo, bmp, modifiedPersistenteFields);
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
		    jdbcWrapper.closeSession();
		}
	}


	private void checkVOVersionOnSession(DynamicVO dynVO) {
		if (!reloadAfterWrite) {
			return;
		}
		// A VO without a recorded version was not loaded through getValueObject in a session and
		// is refused for updates.
		Integer voVersion = (Integer) dynVO.getProperty("_$entityVersionOnSession_");
		if (voVersion == null) {
			throw new PersistenceError(
					"ValueObject transiente não pode ser usado em UPDATE: " + this.entity.getName());
		}
		Integer currentVersion = JapeSession.getCurrentSession().getUpdateCounterForEntity(this.entity.getFullName(),
				(EntityPrimaryKey) dynVO.getPrimaryKey());
		// e.g. a VO loaded at counter 2 is refused after another update moved the counter to 3.
		if (voVersion.intValue() != currentVersion.intValue()) {
			throw new PersistenceError("ValueObject com versão anterior nesta sessão não pode ser usado em UPDATE: "
					+ this.entity.getName() + " (" + voVersion + "," + currentVersion + ")");
		}
	}

	private Object adjustFieldValue(Object newValue) {
		// toPlainString removes a negative scale, e.g. 1.2E+3 becomes "1200" and is parsed back
		// with scale 0.
		if (newValue instanceof BigDecimal && ((BigDecimal) newValue).scale() < 0) {
			newValue = new BigDecimal(((BigDecimal) newValue).toPlainString());
		}
		return newValue;
	}

	public void shutDown() {
		Iterator ite = this.daoListeners.iterator();
		while (ite.hasNext()) {
			// listeners are held through weak references; dropped ones are removed
			EntityDAOListener listener = (EntityDAOListener) ((WeakReference) ite.next()).get();
			if (listener != null) {
				listener.daoFinalized(this);
				continue;
			}
			ite.remove();
		}
		// Also clears the shared VO property cache of the singleton manager, which every DAO uses.
		ValueObjectManager.getSingleton().clearVOPropertiesCache();
	}

	public void transferDataToValueObject(EntityVO vo, Map transferData) throws PersistenceException {
		JdbcWrapper jdbcWrapper = buildJdbcWrapper();
		try {
			// Hands the transfer map to listeners through event 9.
			this.eventDispatcher.dispatchEvent(9, jdbcWrapper, vo, transferData);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return;
		} finally {
			jdbcWrapper.closeSession();
		}
	}

	public boolean updateEntity(AbstractBMPEntity bmp) throws PersistenceException {
		if (this.entity.isReadOnly()) {
			throw new PersistenceException("Entidades read-only não podem ser atualizadas: " + this.entity.getName());
		}
		EntityDataFrame dataFrame = bmp.getDataFrame();
		// Dirty, updateable persistent fields grouped by entity object name; none means no
		// statement and no connection.
		Map dirtyObjects = getDirtyObjects(dataFrame);
		if (dirtyObjects.size() == 0) {
			return false;
		}
		JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
		try {
			jdbcWrapper.openSession();
			boolean wasUpdated = false;
			Iterator ite = dirtyObjects.keySet().iterator();
			while (ite.hasNext()) {
				String objectName = (String) ite.next();
				Collection dirtyFields = (Collection) dirtyObjects.get(objectName);
				// One UPDATE per entity object (table) that has dirty fields.
				if (updateObject(objectName, dataFrame, dirtyFields, jdbcWrapper, bmp)) {
					wasUpdated = true;
				}
			}
			// Transient fields are recomputed and dirty flags cleared once the statements ran.
			processTransientFields(bmp);
			dataFrame.makeClean();
			if (wasUpdated) {
				// Other DAOs on these tables are told their caches are stale, and the tables are
				// recorded as updated in the transaction, which makes syncWithDatabase reload
				// beans.
				invalidateCacheOfOtherEntities();
				registryTXUpdate();
			}
			return wasUpdated;
		} catch (SQLException e) {
			if (missingDatabaseColumns(jdbcWrapper)) {
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			}
			PersistenceException.throwMe(e);
			return false;
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return false;
		} finally {
			jdbcWrapper.closeSession();
		}
	}

	/**
	 * Refreshes size, decimal digits and SQL type of one main-table column in its existing
	 * metadata object; on SQL Server also the identity flag.
	 */
	public void reloadColumnMetadata(String columnName) throws Exception {
		Map fieldsByColumn;
		DBColumnMetadataImpl metadata;
		String fullColumnName;
		JdbcWrapper jdbc = null;
		try {
			DatabaseMetaData md;
			jdbc = buildJdbcWrapper();
			jdbc.openSession();
			md = jdbc.getConnection().getMetaData();
			String schemaName = getSchemaName(md);
			String tableName = this.entity.getEntityObject(this.entity.getMainObject()).getTable();
			// Descriptors are keyed "OBJECT.COLUMN" using the main object name, the key
			// populateRuntimeMetadata builds.
			fullColumnName = this.entity.getMainObject() + "." + columnName;
			fieldsByColumn = this.sqlProvider.getPersistentFieldsByColumn();
			EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) fieldsByColumn.get(fullColumnName);
			if (descriptor == null) {
				throw new Exception("Não foi encontrado descritor para a coluna " + fullColumnName);
			}
			metadata = (DBColumnMetadataImpl) descriptor.getColumnMetadata();
			ResultSet rset = md.getColumns(null, schemaName, tableName, columnName);
			if (rset.next()) {
				metadata.setColumnSize(rset.getInt("COLUMN_SIZE"));
				metadata.setDecimalDigits(rset.getInt("DECIMAL_DIGITS"));
				metadata.setSqlDataType(rset.getShort("DATA_TYPE"));
				// Identity is read from result-set metadata of the table, by column name as given.
				if (this.databaseType == 1) {
					Map autoIncCols = getAutoIncColumnByName(tableName, jdbc);
					metadata.setIdentity(autoIncCols.containsKey(columnName));
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Recursive variant of the tree build: adds all persistent fields, then, if asked, one node
	 * per reference and recurses into the target.
	 */
	private void addEntityTreeNode(EntityDAO dao, EntityTreeNode parent, Map nodesTrace, boolean processReferences)
			throws Exception {
		Map fields = dao.sqlProvider.getPersistentFieldsByName();
		dao.resolveRelations();
		Map references = dao.relationshipManagers;
		Iterator ite = fields.entrySet().iterator();
		while (ite.hasNext()) {
			EntityPropertyDescriptor fd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
			EntityField f = fd.getField();
			EntityTreeNode node = new EntityTreeNode(f.getDescription());
			node.setUserObject(f.getUserObject());
			parent.addChild(node);
			if (parent.getParent() == null) {
				node.setPath(f.getParentObject().getName() + '.' + f.getName());
				continue;
			}
			node.setPath(parent.getPath() + "->" + f.getName());
		}
		if (processReferences) {
			// nodesTrace keeps the entities on the current path to avoid endless recursion
			nodesTrace.put(dao.getEntity().getFullName(), null);
			try {
				ite = references.entrySet().iterator();
				while (ite.hasNext()) {
					RelationshipManager rsm = (RelationshipManager) ((Map.Entry) ite.next()).getValue();
					EntityDAO targetDAO = rsm.getTargetEntityDAO();
					EntityTreeNode node = new EntityTreeNode(rsm.getReference().getName());
					parent.addChild(node);
					if (parent.getParent() == null) {
						node.setPath(rsm.getReference().getName());
					} else {
						node.setPath(parent.getPath() + "->" + rsm.getReference().getName());
					}
					// A target already on the path gets its fields but no references, which ends
					// the recursion at cycles.
					addEntityTreeNode(targetDAO, node, nodesTrace,
							!nodesTrace.containsKey(targetDAO.getEntity().getFullName()));
				}
			} finally {
				nodesTrace.remove(dao.getEntity().getFullName());
			}
		}
	}

	private void addToNewEntityList(EntityPrimaryKey key) {
		synchronized (this.newEntityList) {
			this.newEntityList.put(key, key);
		}
	}

	/**
	 * Only logs: a field type with no mapping, or a column type outside the compatible set, does
	 * not stop initialization.
	 */
	private void assertFieldType(EntityPropertyDescriptor pd) {
		EntityField field = pd.getField();
		Map types = (Map) sqlTypesByJapeType.get(new Integer(field.getType()));
		if (types == null) {
			logAnyway(
					"AVISO: Tipo de dado inválido para " + this.entity.getName() + "->" + field.getName() + ": "
							+ field.getType());
		} else {
			int sqlType = pd.getColumnMetadata().getSqlDataType();
			// e.g. a number field on a VARCHAR column logs a warning with the type name and the
			// java.sql.Types code.
			if (!types.containsKey(new Integer(sqlType))) {
				logAnyway("AVISO: " + this.entity.getName() + "->" + field.getName() + "("
						+ EntityField.TYPE_NAMES[field.getType()]
						+ ") com um tipo incompatível no banco de dados: java.sql.Types " + sqlType);
			}
		}
	}

	private void beforeExecuteFinder(FinderWrapper finder) throws PersistenceException {
		// Nothing happens without a configured listener class; the top-most session handle may
		// also exclude this entity.
		if (this.finderListenerName != null) {
			if (JapeSession.hasCurrentSession()) {
				JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
				if (hnd.ignoreFinderListener(this.entity.getName())) {
					return;
				}
			}
			try {
				// Created once per DAO through the context class loader, then reused for every
				// finder.
				if (this.finderListener == null) {
					this.finderListener = (FinderListener) ClasspathUtils
							.getClassFromContextClassLoader(this.finderListenerName).newInstance();
				}
				this.finderListener.beforeExecute(this.entity, finder);
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}
	}

	/**
	 * Turns a column default text read from the database into a Java default for the field type,
	 * or null when there is none.
	 */
	private Object buildDefaultValue(EntityField field, String value) {
		Object result = null;

		String originalValue = value;
		StringUtils strUtils = new StringUtils(value);

		// Quotes, parentheses and brackets are removed before matching, e.g. "('N')" becomes "N".
		strUtils.deleteChars('\'');
		strUtils.deleteChars('\"');
		strUtils.deleteChars('(');
		strUtils.deleteChars(')');
		strUtils.deleteChars('[');
		strUtils.deleteChars(']');

		value = strUtils.toString();
		String valueAsLower = value.toLowerCase();

		// Any text containing "null" means no default.
		if (valueAsLower.indexOf("null") > -1) {
			return null;
		}
		switch (field.getType()) {
		case 0:
			// The stripped lower-case text is looked for inside "getdate-sysdate", so "getdate" or
			// "sysdate" match and become the string default:currentDateTime.
			if ("getdate-sysdate".indexOf(valueAsLower) > -1) {
				result = "default:currentDateTime";
				break;
			}
			originalValue = originalValue.toUpperCase().trim();
			// TO_DATE(text, mask): the first argument up to the comma, quotes removed, is parsed
			// as dd/MM/yyyy.
			if (originalValue.startsWith("TO_DATE(")) {
				try {
					int parenteseEsquerdo = originalValue.indexOf('(');
					int virgula = originalValue.indexOf(',', parenteseEsquerdo);
					String defaultDate = originalValue.substring(parenteseEsquerdo + 1, virgula).trim();
					defaultDate = defaultDate.replaceAll("'", "");
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
					result = new Timestamp(df.parse(defaultDate).getTime());
				} catch (Exception e) {
					PersistenceError error = new PersistenceError(
							"Impossivel converter valor default para propriedade '" + this.entity.getName() + "->"
									+ field.getName() + "' : " + originalValue);

					error.initCause(e);
					throw error;
				}
			} else {
				// Other texts are tried as dd-MMM-yyyy up to the first space; month names follow
				// the default locale of SimpleDateFormat.
				try {
					String valueToParse = originalValue.replaceAll("\'", "").replaceAll("\"", "").replaceAll("\\(", "")
							.replaceAll("\\)", "");
					int dateEndIndex = valueToParse.indexOf(' ');
					valueToParse = valueToParse.substring(0, dateEndIndex == -1 ? valueToParse.length() : dateEndIndex);

					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
					result = new Timestamp(df.parse(valueToParse.trim()).getTime());
				} catch (Exception e) {
					// not a date literal: the default is an expression, so the insert can't be cached
					result = notATimestamp;
					this.insertStatementIsCacheable = false;
				}
			}

			break;
		case 1:
			// String defaults keep the stripped text, so the quotes around a literal are gone.
			result = value;
			break;
		case 2:
			try {
				// Number defaults must parse after stripping, e.g. "(0)" gives BigDecimal 0.
				result = new BigDecimal(value);
			} catch (Exception e) {
				PersistenceError error = new PersistenceError(
						"Impossivel converter valor default para propriedade '" + this.entity.getName() + "->"
								+ field.getName() + "' : " + value);

				error.initCause(e);
				throw error;
			}
			break;
		// LOB types cannot carry a default; populateRuntimeMetadata does not call this method for
		// them.
		case 3:
		case 4:
			throw new PersistenceError("Tipo de propriedade não suporta valor default: '" + this.entity.getName() + "->"
					+ field.getName() + "'.");
		}

		return result;
	}

	private Blob buildEmptyBlob() {
		Blob blob = null;
		try {
			// Oracle gets oracle.sql.BLOB.empty_lob() by reflection through the context class
			// loader; SQL Server uses BlobColumn; other dialects fail.
			switch (this.databaseType) {
			case 0:
				Class clazz = ClasspathUtils.getClassFromContextClassLoader("oracle.sql.BLOB");
				Method m = clazz.getMethod("empty_lob", (Class[]) null);
				blob = (Blob) m.invoke(null, (Object[]) null);
				break;
			case 1:
				blob = BlobColumn.buildEmptyBlob();
				break;
			default:
				throw new PersistenceError("Builder para BLOB não disponivel para este dialeto.");
			}
			return blob;
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao construir um BLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	private Clob buildEmptyClob() {
		Clob clob = null;
		try {
			switch (this.databaseType) {
			case 0:
				Class clazz = ClasspathUtils.getClassFromContextClassLoader("oracle.sql.CLOB");
				Method m = clazz.getMethod("empty_lob", (Class[]) null);
				clob = (Clob) m.invoke(null, (Object[]) null);
				break;
			case 1:
				clob = ClobColumn.buildEmptyClob();
				break;
			default:
				throw new PersistenceError("Builder para CLOB não disponivel para este dialeto.");
			}
			return clob;
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao construir um CLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Reads from the current row, which the caller already reached with next(), taking key members
	 * from columns 1 to n; the query must select key columns first, in PK order.
	 */
	private Collection buildPKsFromResultSet(ResultSet rset) throws Exception {
		Collection primaryKeys = new ArrayList();
		PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		// do-while, so the row the caller positioned on is read before the next call to next().
		do {
			Object[] pkArray = new Object[pkFields.length];
			for (int i = 0; i < pkFields.length; i++) {
				EntityField field = pkFields[i].getField();
				int columnIndex = i + 1;
				switch (field.getType()) {
				case 0:
					pkArray[i] = rset.getTimestamp(columnIndex);
					break;
				case 1:
					pkArray[i] = rset.getString(columnIndex);
					break;
				case 2:
					pkArray[i] = rset.getBigDecimal(columnIndex);
					break;
				default:
					pkArray[i] = rset.getObject(columnIndex);
					break;
				}
			}
			EntityPrimaryKey key = new EntityPrimaryKey(pkArray);
			primaryKeys.add(key);
		} while (rset.next());
		return primaryKeys;
	}

	/**
	 * Key taken from the frame slots of the PK descriptors.
	 */
	private EntityPrimaryKey buildPrimaryKey(Object[] data) {
		PersistentObjectUID objectUID = this.sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		Object[] pkArray = new Object[pkFields.length];
		for (int i = 0; i < pkFields.length; i++) {
			pkArray[i] = data[pkFields[i].getDataFrameIndex()];
		}
		return new EntityPrimaryKey(pkArray);
	}

	/**
	 * Values in the criterias map's iteration order; non-String values for string fields are
	 * converted with toString, e.g. BigDecimal 10 becomes "10".
	 */
	private Object[] buildReferenceParamValues(ReferenceFinder referenceFinder) {
		Map criterias = referenceFinder.getCriterias();
		Map fields = this.sqlProvider.getAllFieldsByName();
		Object[] result = new Object[criterias.size()];
		int i = 0;
		Iterator ite = criterias.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Object value = entry.getValue();
			EntityPropertyDescriptor fd = (EntityPropertyDescriptor) fields.get(entry.getKey());
			if (value != null && fd.getField().getType() == 1 && !(value instanceof String)) {
				value = value.toString();
			}
			result[i++] = value;
		}
		return result;
	}

	/**
	 * Resolves the target DAO by provider and entity name and checks every link; returns null when
	 * the target DAO or its metadata cannot be found.
	 */
	private RelationshipManager buildRelationshipManager(EntityReference reference) throws Exception {
		String providerName = reference.getProviderName();
		MetaDataProvider provider = null;
		RelationshipManager result = null;
		// No provider name means the same metadata provider as this entity.
		if (providerName == null || providerName.length() == 0) {
			provider = this.entity.getMetaDataProvider();
			providerName = provider.getName();
		} else {
			provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
		}
		if (provider == null) {
			throw new PersistenceError("Não encontrado MetaDataProvider para referencia '" + this.entity.getName()
					+ "->" + reference.getName() + "': " + providerName);
		}
		Map persistentFields = this.sqlProvider.getPersistentFieldsByName();
		Map transientFields = this.sqlProvider.getTransientFieldsByName();
		EntityDAO targetDAO = EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
		if (targetDAO != null) {
			EntityMetaData targetEntity = targetDAO.getEntity();
			if (targetEntity != null) {
				Collection refMembers = reference.getMembers();
				ReferenceLinkDescriptor[] linkDescriptors = new ReferenceLinkDescriptor[refMembers.size()];
				int descriptorIndex = 0;
				Iterator membersIte = refMembers.iterator();
				while (membersIte.hasNext()) {
					ReferenceLink refLink = (ReferenceLink) membersIte.next();
					int frameIndex = -1;
					// The local link field is found among persistent fields, then transient ones;
					// a link without a local field keeps frame index -1.
					if (refLink.getLocalField() != null) {
						EntityPropertyDescriptor localFieldDescriptor = (EntityPropertyDescriptor) persistentFields
								.get(refLink.getLocalField());
						if (localFieldDescriptor == null) {
							localFieldDescriptor = (EntityPropertyDescriptor) transientFields
									.get(refLink.getLocalField());
						}
						frameIndex = localFieldDescriptor.getDataFrameIndex();
					}
					// The target property defaults to the local field name, e.g. link CODE without
					// a target field must exist as CODE on the target.
					String targetProperty = refLink.getTargetField() != null ? refLink.getTargetField()
							: refLink.getLocalField();
					if (!targetDAO.containsProperty(targetProperty)) {
						throw new PersistenceError(
								"'" + this.entity.getFullName() + "->" + reference.getName()
										+ "' faz referencia a uma propriedade inexistente em '"
										+ targetDAO.getEntity().getFullName() + "': " + targetProperty);
					}
					linkDescriptors[descriptorIndex++] = new ReferenceLinkDescriptor(frameIndex, refLink);
				}
				result = new RelationshipManager(targetEntity, linkDescriptors, reference, this);
				// Registers this DAO as a parent of the target.
				targetDAO.addParentEntity(this);
			}
		}
		return result;
	}

	private DynamicVO buildVOFromMap(EntityDAO dao, Map values) throws Exception {
		DynamicVO tmpVO = (DynamicVO) dao.getDefaultValueObjectInstance();
		ValueObjectManager.getSingleton().updateValueObject(tmpVO, values);
		return tmpVO;
	}


  /**
   * Pair returned by executeQuery; both stay null when only a deferred command was stored on the
   * finder.
   */
  private class QueryResult {
    PreparedStatement preparedStatement;
    ResultSet resultSet;
  }

  /**
   * Limita a quantidade de registros lidos de um ResultSet, fazendo next()
   * retornar false após o limite.
   */
  private static class LimitedResultSetProxy implements InvocationHandler {
    private ResultSet delegateRSet;
    private int rowCounter;
    private int limit;
    private FinderWrapper finder;

    private LimitedResultSetProxy(ResultSet rset, int limit) {
      this.delegateRSet = rset;
      this.limit = limit;
      // Captures the finder current at creation so it can be told that its result was limited.
      this.finder = (FinderWrapper)currentFinder.get();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object result = null;
      try {
        result = method.invoke(this.delegateRSet, args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflective call so callers see the ResultSet's own exception.
        throw e.getCause();
      }
      // The delegate's next() still runs; once more than limit rows were read it answers false and
      // records the limit on the finder, e.g. limit 100: calls 1 to 100 pass through, call 101
      // returns false.
      if (method.getName().equals("next")) {
        rowCounter++;
        if (rowCounter > limit) {
          result = Boolean.FALSE;
          if (finder != null) {
            finder.setLimitedResultSize(limit);
          }
        }
      }
      return result;
    }

  }

  /**
   * Valida os dados do dataFrame em função das definições de largura e tipo
   * do campo no banco de dados.
   */
  private void checkColumnLength(EntityPropertyDescriptor fieldDescriptor, Object columnValue) {
    if (columnValue != null) {
      DBColumnMetadata metadata = fieldDescriptor.getColumnMetadata();
      if (metadata == null) {
        throw new PersistenceError("Metadados não instanciados para a propriedade " + entity.getName() + "." + fieldDescriptor.getField().getParentObject().getName() + "->" + fieldDescriptor.getField().getName());
      }
      EntityField field = fieldDescriptor.getField();
      switch (field.getType()) {
        case 1:
          String textValue = ((String)columnValue);
          // Text length counts after trimming, so trailing spaces do not count, e.g. "AB  " fits a
          // size-2 column.
          int len = textValue.trim().length();
          if (len > metadata.getColumnSize()) {
            throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com largura acima do limite: (" + len + " > " + metadata.getColumnSize() + ")");
          }
          break;
        case 2:
          // Integer part only: abs().longValue() drops sign and fraction, e.g. -123.45 gives 123,
          // three digits.
          long value = ((BigDecimal)columnValue).abs().longValue();
          String stringValue = String.valueOf(value);
          if (validateInteger && (metadata.getSqlDataType() == Types.DECIMAL || metadata.getSqlDataType() == Types.NUMERIC)) {
            if (metadata.getColumnSize() <= 5) { // verifica se o valor do campo é maior que o máximo armazenável em um small int
              if (value > Short.MAX_VALUE)
                throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com valor acima do limite: (" + stringValue + " > " + Short.MAX_VALUE + ")");
            } else if (metadata.getColumnSize() <= 10) { // verifica se o valor do campo é maior que o máximo armazenável em um inteiro
              if (value > Integer.MAX_VALUE)
                throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com valor acima do limite: (" + stringValue + " > " + Integer.MAX_VALUE + ")");
            }
          }
          // The integer digits must fit the column size, e.g. 12345 in a size-4 column fails.
          if ( stringValue.length() > metadata.getColumnSize() ) {
            throw new PersistenceError( "Propriedade '" + entity.getName() + "." + field.getName() + "' com largura acima do limite: (" + stringValue.length() + " > " + metadata.getColumnSize() + ")" );
          }
          short dataType = metadata.getSqlDataType();
          // A scale above the column's decimal digits fails, e.g. 1.234 in a column with 2
          // decimals.
          if ((dataType == Types.DECIMAL || dataType == Types.NUMERIC) && ((BigDecimal)columnValue).scale() > metadata.getDecimalDigits()) {
            throw new PersistenceError("Propriedade '" + entity.getName() + "." + field.getName() + "' com quantidade de dígitos decimais acima do limite: (" + ((BigDecimal)columnValue).scale() + " > " + metadata.getDecimalDigits() + ")");
          }
          break;
      }
    }
  }

  /**
   * Type codes 0 to 4 expect Timestamp, String, BigDecimal, byte[] and char[]; any other code is
   * not checked.
   */
  private void checkFieldType(EntityField field, Object newValue) {
    String expectedType = null;
    boolean error = false;
    switch (field.getType()) {
      case 3:
        if (!(newValue instanceof byte[])) {
          expectedType = "byte[]";
          error = true;
        }
        break;
      case 4:
        if (!(newValue instanceof char[])) {
          expectedType = "char[]";
          error = true;
        }
        break;
      case 2:
        if (!(newValue instanceof BigDecimal)) {
          expectedType = "BigDecimal";
          error = true;
        }
        break;
      case 1:
        if (!(newValue instanceof String)) {
          expectedType = "String";
          error = true;
        }
        break;
      case 0:
        if (!(newValue instanceof Timestamp)) {
          expectedType = "Timestamp";
          error = true;
        }
        break;
    }
    if (error) {
      throw new PersistenceError("'" + entity.getName() + "->" + field.getName() + "': Tipo esperado '" + expectedType + "' , tipo recebido '" + newValue.getClass().getName() + "'.");
    }
  }

  private void checkRelationShipKeysUpdate(Map modifiedFields, AbstractBMPEntity bmp) {
    RelationshipContainer relationshipContainer = getRelationshipContainer(bmp.getPrimaryKey());
    if (relationshipContainer != null) {
      Iterator ite = relationshipManagers.entrySet().iterator();
      while (ite.hasNext()) {
        RelationshipManager relationshipManager = (RelationshipManager)((Map.Entry)ite.next()).getValue();
        ReferenceLinkDescriptor[] descriptors = relationshipManager.getDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
          if (modifiedFields.get(descriptors[i].getLocalField()) != null) {
            relationshipContainer.clearReference(relationshipManager.getReference().getName());
            break;
          }
        }
      }
    }
  }

  private String compileBshExpression(EntityField field) throws Exception {
    // StringBuffer para montar o corpo do metodo
    StringBuffer buf = new StringBuffer();

    String exp = field.getExpression().trim();
    if (exp.length() > 0) {
      buf.append("private Object evalFieldExp(){");
      buf.append("this.callstack.set( 0, this.caller.namespace );");
      buf.append(exp);
      char lastChar = exp.charAt(exp.length() - 1);
      if (lastChar != ';' && lastChar != '}') {
        buf.append(';');
      }
      buf.append('}');
      log(buf.toString());
      return buf.toString();
    }
    return null;
  }

  /**
   * Exclui as entidades referenciadas pelo bmp cujas referências estão
   * marcadas com remoção em cascata.
   */
  private void deleteReferences(AbstractBMPEntity bmp) throws PersistenceException {
    try {
      ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
      Iterator ite = voDescriptor.getFieldsIterator();
      while (ite.hasNext()) {
        VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor)ite.next();
        EntityReference reference = voFieldDescriptor.getReference();
        if (reference != null && ((reference.getCascade() & 1) > 0)) {
          RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
          // Link values are read from the bean's frame; null means there is nothing linked to
          // remove.
          Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
          // Targets that are views are skipped.
          if (relationshipManager.getTargetEntityDAO().getEntity().isView()) {
            continue;
          }
          if (linkData != null) {
            switch (reference.getRelationType()) {
              // A one-to-one target is found by key and removed; one-to-many targets are found by
              // link key and removed one by one, each through its own entity so their own cascades
              // run.
              case 0:
                PersistentLocalEntity entityInstance = relationshipManager.invokeFindByPrimaryKey(linkData);
                if (entityInstance != null) {
                  entityInstance.remove();
                }
                break;

              case 1:
                Collection collectionOfEntities = relationshipManager.invokeFindByReferenceKey(linkData);
                Iterator entities = collectionOfEntities.iterator();
                while (entities.hasNext()) {
                  PersistentLocalEntity persistentEntity = (PersistentLocalEntity)entities.next();
                  persistentEntity.remove();
                }
                break;

              default:
                throw new PersistenceError("Tipo de referencia não suportado em '" + entity.getName() + "'");
            }
          }
        }
      }
    } catch (Exception e) {
      PersistenceException.throwMe(e);
    }
  }

  /**
   * Verifica no banco de dados se dado da entidade existe
   *
   * @return true se o dado existe no banco de dados
   */
  private boolean entityExistsAtDatabase(EntityPrimaryKey key) throws PersistenceException {
    // Own wrapper, closed in the finally.
    JdbcWrapper jdbcWrapper = buildJdbcWrapper();
    try {
      return entityExistsAtDatabase(key, jdbcWrapper);
    } finally {
      jdbcWrapper.closeSession();
    }
  }

  /**
   * Verifica no banco de dados se dado da entidade existe
   *
   * @return true se o dado existe no banco de dados
   */
  private boolean entityExistsAtDatabase(EntityPrimaryKey key, JdbcWrapper jdbcWrapper) throws PersistenceException {
    ResultSet rset = null;
    boolean result = false;
    try {
      jdbcWrapper.openSession();
      boolean useConnectionLevelCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
      // The statement cache key includes the entity full name, so entities sharing a simple name
      // get separate statements.
      String cacheKey = this.getClass().getName() + "@entityExistsAtDatabase." + entity.getFullName();
      PreparedStatement pstm = null;
      if (useConnectionLevelCache) {
        pstm = (PreparedStatement)((ReusableConnection)jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
      }
      if (pstm == null) {
        pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getEntityVerifySQL());
        if (useConnectionLevelCache) {
          ((ReusableConnection)jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement)pstm);
        }
      }
      Object[] pkvalues = key.getValues();
      this.injectPKValuesOnStatement(pstm, pkvalues, 1);
      rset = pstm.executeQuery();
      // True when the verify query returns a row.
      result = rset.next();
    } catch (Exception e) {
      PersistenceException.throwMe(e);
      return result;
    } finally {
      JdbcUtils.closeResultSet(rset);
    }
    return result;
  }

  /**
   * Persistent field i is read from column i+1 into slot i, lazy fields get the
   * NotInitializedField marker instead, and SQL-expression fields are read by label into their own
   * slots.
   */
  private void fillDataArrayFromResultSet(ResultSet rset, Object[] dataArray) throws Exception {
    int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
    Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
    // propriedades simples
    for (int i = 0; i < persistentFieldsCount; i++) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(new Integer(i));
      EntityField field = epd.getField();
      if (field.isLazyLoad()) {
        dataArray[i] = notInitializedField;
      } else {
        dataArray[i] = getColumnFromResultSet(rset, epd, field, (i + 1));
      }
    }

    // propriedades compostas (do tipo "SQL Expression")
    Map transientFields = sqlProvider.getTransientFieldsByName();
    Iterator ite = transientFields.entrySet().iterator();
    while (ite.hasNext()) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
      if (epd.isSqlExpression()) {
        EntityField field = epd.getField();
        dataArray[epd.getDataFrameIndex()] = getColumnFromResultSet(rset, epd, field, 0, field.getName());
      }
    }
  }

  /**
   * Retorna os descritores das propriedades lidas do banco de dados: as
   * persistentes, na ordem de índice, e as do tipo "SQL Expression".
   */
  public Collection getFieldDescriptorsForDatabaseLoad() {
    // Same order fillDataArrayFromResultSet reads, so the result can drive
    // getDataframeFromExternalResultSet.
    Collection result = new ArrayList();
    int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
    Map fieldDescriptors = sqlProvider.getPersistentFieldsByIndex();
    // propriedades simples
    for (int i = 0; i < persistentFieldsCount; i++) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(new Integer(i));
      epd.getField();
      result.add(epd);
    }

    // propriedades compostas (do tipo "SQL Expression")
    Map transientFields = sqlProvider.getTransientFieldsByName();
    Iterator ite = transientFields.entrySet().iterator();
    while (ite.hasNext()) {
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
      if (epd.isSqlExpression()) {
        result.add(epd);
      }
    }
    return result;
  }

  /**
   * Executa a consulta de entidades no banco de dados
   *
   * @param sqlCommand comando sql
   * @param orderBy    ordenação: "ORDER BY <columnName> <[ ASC | DESC ][ ASC | DESC ],...>"
   * @return Coleção de ids
   * @throws br.com.meldaria.jape.PersistenceException
   */
  private Collection findEntitiesAtDatabase(String sqlCommand, SQLParameterFiller parameterFiller, String orderBy, int maxResults) throws PersistenceException {
    // Not for update, not forward-only.
    return findEntitiesAtDatabase(sqlCommand, parameterFiller, orderBy, maxResults, false, false);
  }

  /**
   * Executa a consulta de entidades no banco de dados, aplicando ordenação,
   * paginação e limites de acordo com o tipo de banco de dados
   *
   * @param sqlCommand comando sql
   * @param orderBy    ordenação: "ORDER BY <columnName> <[ ASC | DESC ][ ASC | DESC ],...>"
   * @return Coleção de ids
   * @throws br.com.meldaria.jape.PersistenceException
   */
  private Collection findEntitiesAtDatabase(String sqlCommand, SQLParameterFiller parameterFiller, String orderBy, int maxResults, boolean forUpdate, boolean isFowardOnly) throws PersistenceException {
    Collection result = null;
    JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
    try {
      jdbcWrapper.openSession();
      // A positive maxResults sets the row limit, a negative one clears it (0 = no limit), and
      // zero keeps the wrapper's configured value.
      if ( maxResults > 0 ) {
        jdbcWrapper.setMaxRows(maxResults);
      } else if ( maxResults < 0 ) {
        jdbcWrapper.setMaxRows(0);
      } 
      
      FinderWrapper finder = (FinderWrapper)currentFinder.get();
      FinderWrapper.Pagination pagination = (finder == null ? null : finder.getPagination());
      // Three shapes: executable SQL (only ORDER BY and joined columns added, nothing run),
      // pagination (dialect-specific wrapping) or the plain query with limits and order.
      boolean isBuildExecutableSql = (finder != null && finder.isBuildExecutableSql());
      if (isBuildExecutableSql) {
        sqlCommand = injectOrderBy(sqlCommand, orderBy);
        sqlCommand = processJoinedColumns(sqlCommand, finder);
      } else if (pagination != null) {

        // Pagination: MySQL and Oracle append ORDER BY before wrapping; SQL Server puts it inside
        // ROW_NUMBER() OVER.
        if (jdbcWrapper.getDatabaseVendor().indexOf("mysql") > -1) {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectPaginationMySql(sqlCommand, pagination.getPage(), pagination.getPageSize());
        } else if (databaseType == 0) {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectPaginationOrcl(sqlCommand, pagination.getPage(), pagination.getPageSize());
        } else {
          sqlCommand = injectPaginationMSSql(sqlCommand, orderBy, pagination.getPage(), pagination.getPageSize());
        }        
      } else {
        if (jdbcWrapper.getDatabaseVendor().indexOf("mysql") < 0) {

          // Oracle with a row limit and an order wraps the ordered query and filters ROWNUM
          // outside, since ROWNUM in the same WHERE would be applied before ORDER BY.
          if ( databaseType == 0 && jdbcWrapper.getMaxRows() > 0 && !StringUtils.isEmpty(orderBy) ) {
        	  			  
        	  sqlCommand = injectLimitsOrderByOrcl(sqlCommand, orderBy, jdbcWrapper.getMaxRows(), jdbcWrapper);
        	  
          } else {
              // Otherwise the limit goes into the query text first and ORDER BY is appended after
              // it.
              sqlCommand = injectLimits(sqlCommand, jdbcWrapper);        	  
        	  
              sqlCommand = injectOrderBy(sqlCommand, orderBy);
          }
          
        } else {
          sqlCommand = injectOrderBy(sqlCommand, orderBy);
          sqlCommand = injectLimits(sqlCommand, jdbcWrapper);
        }
        // FOR UPDATE is added only on Oracle and only in the unpaged path.
        if (forUpdate && databaseType == 0) {
          sqlCommand = new StringBuffer(sqlCommand).append(" FOR UPDATE ").toString();
        }
      }

      log( sqlCommand );
      
      long start = System.currentTimeMillis();
      
      QueryResult queResult = executeQuery(jdbcWrapper, parameterFiller, sqlCommand);
		  		
      // Executable SQL returns an empty list: executeQuery stored the command on the finder
      // instead of running it.
      if (isBuildExecutableSql) {
        // Apenas monta e executa a instrucao, sem retorno de registros
        return Collections.EMPTY_LIST;
      } 
      
      PreparedStatement pstm = queResult.preparedStatement;
      ResultSet rset = queResult.resultSet;
      
    
      // With a limit and a current finder, the result set is wrapped so next() stops after maxRows
      // rows and the finder learns the result was cut.
      if ( jdbcWrapper.getMaxRows() > 0 && currentFinder.get() != null ) {
          rset = (ResultSet)
              Proxy.newProxyInstance( 
                  Thread.currentThread().getContextClassLoader(), 
                  new Class[]{ResultSet.class}, 
                  new LimitedResultSetProxy(rset, jdbcWrapper.getMaxRows())
              );
       }
        
      log( "executeQuery() " + (System.currentTimeMillis() - start) + " ms : " + sqlCommand );
            
      // Consultas forward only fecham a statement apenas no topo (top most) para permitir o carregamento lazy
      if(isFowardOnly && useLoadOnFind) {
        ((AutoCloseableStatement)pstm).closeOnTopMost();
        // The statement is recorded on the finder so its owner can close it later.
        if(currentFinder.get()!=null){
          ((FinderWrapper)currentFinder.get()).setUsedStm(pstm);
        }
        // Rows are read one at a time while the caller iterates.
        return new ForwardOnlyVOCollection(rset, forUpdate, pagination);
      }
      // The first next() positions on row one; both readers below start from the current row.
      if (rset.next()) {
        if (useLoadOnFind) {
          // Carrega todos os campos de todos os registros em cache
          // Retorna a coleção de primary keys
          if(!useInstanceCache){
            // Leitura de 'rset' é posicionada no primeiro registro
            result = populateLoadOnFindCache(rset, true);
          } else { // populate instance cache with entities not at cache
            Collection fetchKeys;
            // Uso de InstanceCache e LoadOnFind
            result = buildPKsFromResultSet(rset);
            // With the instance cache, only keys not yet cached are fetched, in batches of at most
            // the batch size, each batch with a filter sized for its key count.
            Collection notAtCacheList = bmpInstanceCache.getFailedKeys(result);
            // Logs the miss ratio, e.g. 3 of 12 keys not cached gives 25.0.
            this.log("% de falha da InstanceCache: " + ((double)notAtCacheList.size() / result.size()) * 100);
            if (notAtCacheList.size() > 0) {
              Collection fetchBlocks = this.getBatchFetchKeys(notAtCacheList);
              Iterator ite = fetchBlocks.iterator();
              while (ite.hasNext()) {
                fetchKeys = (Collection)ite.next();
                String manyPKListSql = sqlProvider.buildFindManyPksFilter(fetchKeys.size());
                StringBuffer sqlBuf = new StringBuffer(sqlProvider.getloadManyEntitySQL());
                StringBufferUtil.replaceString( "{pk-filter}", manyPKListSql, sqlBuf, false );
                log( sqlBuf.toString() );
                pstm = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());
                this.populateStatementWithManyKeys(pstm, fetchKeys);
                rset = pstm.executeQuery();
                if (rset.next()) {
                  // result ja foi totalmente preenchido
                  populateLoadOnFindCache(rset, false);
                } else {
                  throw new PersistenceError("Carga de entidades para o InstanceCache falhou: " + this.entity.getName());
                }
              }
            }
          }
        } else {
          // Sem carga dos campos na busca: apenas as primary keys
          // Leitura de 'rset' é posicionada no primeiro registro
          result = buildPKsFromResultSet(rset);
        }
        
        // Exactly maxRows results means the query may have been cut, so a user-facing message is
        // queued.
        if ( jdbcWrapper.getMaxRows() > 0 && result.size() == jdbcWrapper.getMaxRows() ) {
          PersistenceTierMessages.Message msg = new PersistenceTierMessages.Message(entity.getName() + ": resultado pode ter sido truncado, limite de " + jdbcWrapper.getMaxRows() + " elementos.", "jape.result.set.truncado");
          PersistenceTierMessages.getSingleton().pushMessage(msg);
        }

      } else {
        result = new ArrayList();
      }
    } catch (SQLException e) {
      // A SQL error becomes a recoverable exception when database columns are missing; errors from
      // that check itself are ignored.
      boolean missingColumns = false;
      try {
        missingColumns = missingDatabaseColumns(jdbcWrapper);
      } catch (Throwable ignore) {
      }
      if (missingColumns) {
        PersistenceRecoverableException error = new PersistenceRecoverableException();
        error.initCause(e);
        throw error;
      } else {
        PersistenceException.throwMe(e);
        return result;
      }
    } catch (Exception e) {
      PersistenceException.throwMe(e);
      return result;
    } finally {
      jdbcWrapper.closeSession();
    }
    return result;
  }

  private String processJoinedColumns(String sqlCommand, final FinderWrapper finder) throws Exception {
    // Joined columns are added only for single-object entities on the main data source, and only
    // when not suppressed by system property.
    if (supressJoinedColumnsOnQueries || entity.getEntityObjects().size() > 1 || entity.getDatasourceForData() != null) {
      return sqlCommand;
    } else {
      final StringBuffer columnsBuf = new StringBuffer();
      final StringBuffer joinBuf = new StringBuffer();
      final JoinedColumnsMetadata jcMetadata = new JoinedColumnsMetadata();
      if (finder.getJoinedColumns() != null && !finder.getJoinedColumns().isEmpty()) {
        JoinFieldsItetator ji = new JoinFieldsItetator(this);
        // The iterator reports each joinable reference once, where onReference appends its LEFT
        // JOIN, and each requested field, where onField appends "alias.COL AS l<n>_COL" and
        // records it.
        ji.iterate(finder.getJoinedColumns(), new JoinableFieldsIteratorCallback() {
          @Override
          public void onField(String path, EntityPropertyDescriptor epd, String targetAlias, int refCount) {
            appendJoinedField(epd, columnsBuf, targetAlias, refCount);
            jcMetadata.addColumn(path, epd);
          }

          @Override
          public boolean onReference(RelationshipManager rm, String localAlias, String targetAlias, Collection fieldsToInject) {
            return appendJoinExpression(rm, joinBuf, localAlias, targetAlias, fieldsToInject, finder);
          }
        });
        if (columnsBuf.length() > 0) {
          StringBuffer tmpBuf = new StringBuffer(sqlCommand);
          // Local columns are qualified with the main table name so they stay unambiguous once
          // joined tables bring columns of the same name.
          injectAliasOnLocalFields(tmpBuf);
          // Markers in the SQL template receive the join clauses and the extra select items.
          StringUtils.replaceString("/*SQL_92_JOINED_TABLES*/", joinBuf.toString(), tmpBuf);
          StringUtils.replaceString("/*SQL_92_JOINED_FIELDS*/", ", " + columnsBuf.toString(), tmpBuf);
          sqlCommand = tmpBuf.toString();
          /* Índice da primeira coluna após os campos persistentes e transientes */
          jcMetadata.startIndex = getSQLProvider().getPersistentFieldsByName().size() + getSQLProvider().getTransientFieldsSqlTypeByName().size() + 1;
          finder.setJoinedColumnsMetadata(jcMetadata);
        }
      }
      return sqlCommand;
    }
  }

  /**
   * onReference returns false to make the iterator skip the rest of that path.
   */
  private static interface JoinableFieldsIteratorCallback {
    boolean onReference(RelationshipManager rm, String localAlias, String targetAlias, Collection fieldsToInject);

    void onField(String path, EntityPropertyDescriptor epd, String targetAlias, int refCount);
  }


    /**
     * Deferred query: exec prepares and runs the SQL with the saved parameter filler on the given
     * wrapper; setSqlCommand lets the owner change the text first.
     */
    public static class PlainExecutableSQLCommand implements ExecutableSQLCommand {
        private String sqlCommand;
        private EntityDAO.SQLParameterFiller paramFiller;

        public ResultSet exec(JdbcWrapper jdbc) throws Exception {
            PreparedStatement pstm = jdbc.getPreparedStatementForSearch(this.sqlCommand);
            if (paramFiller != null) {
                this.paramFiller.fillParameters(pstm, this.sqlCommand);
            }
            ResultSet rset = pstm.executeQuery();
            return rset;
        }

        public String getSqlCommand() {
            return this.sqlCommand;
        }

        public void setSqlCommand(String sqlCommand) {
            this.sqlCommand = sqlCommand;
        }
    }

    /**
     * Deferred stored-procedure query; its result set comes from the caller's "result" output
     * parameter.
     */
    private static class ProcExecutableSQLCommand implements ExecutableSQLCommand {
        private ProcedureCaller caller;
        private String sqlCommand;

        public ResultSet exec(JdbcWrapper jdbc) throws Exception {

            // The procedure's statement is wrapped together with the SQL text; the rows are then
            // read from the "result" output.
            PreparedStatementProxyImpl.wrapStatement(caller.execute(jdbc.getConnection()), sqlCommand);
            return caller.resultAsResultSet("result");

        }

        public String getSqlCommand() {
            return sqlCommand;
        }

        public void setSqlCommand(String sqlCommand) {
            this.sqlCommand = sqlCommand;
            // Parameter 0 of the procedure carries the SQL text, so changing the text also changes
            // what the procedure runs.
            caller.changeParamValue(0, this.sqlCommand, false);
        }
    }

    /**
     * Coloca o nome da tabela (alias) em frente ao campo no select. Procura por todos os campos locais (Exceto os joins e
     * os campos já qualificados com um prefixo)
     */
    private void injectAliasOnLocalFields(StringBuffer buf) {
        // The qualifier is the main table name plus a dot.
        String alias = this.entity.getEntityObject(this.entity.getMainObject()).getTable() + ".";
        String joinMarkup = "/*SQL_92_JOINED_TABLES*/";
        int whereStart = buf.indexOf(joinMarkup) + joinMarkup.length();
        StringBuffer workBuf = new StringBuffer(buf.subSequence(whereStart, buf.length()));
        // Only text after the joined-tables marker is processed. String literals are taken out
        // first so column names inside quotes are untouched, and put back at the end.
        Map literals = StringUtils.removeTokens(workBuf, "''", "S");

        // Flags 42 = CASE_INSENSITIVE (2) | MULTILINE (8) | DOTALL (32). EXISTS(...) blocks are
        // swapped for placeholders before qualification and restored after, so their inner columns
        // keep their own tables.
        Pattern p = Pattern.compile("EXISTS\\s*\\(", 42);
        Matcher m = p.matcher(workBuf);
        Collection exists = new ArrayList();

        while (m.find()) {
            int start = m.start();
            int nextBracket = workBuf.indexOf("(", start);
            int end = StringUtils.getDelimiterClosingPosition(workBuf, '(', ')', nextBracket) + 1;
            exists.add(workBuf.substring(start, end));
            workBuf.replace(start, end, "$exists$");
            m.reset();
        }

        // Sub-selects are swapped out the same way.
        p = Pattern.compile("\\(\\s*SELECT", 42);
        m = p.matcher(workBuf);
        Collection subselects = new ArrayList();

        while (m.find()) {
            int start = m.start();
            int end = StringUtils.getDelimiterClosingPosition(workBuf, '(', ')', start) + 1;
            subselects.add(workBuf.substring(start, end));
            workBuf.replace(start, end, "$subselect$");
            m.reset();
        }

        Map fields = this.sqlProvider.getPersistentFieldsByName();
        Iterator ite = fields.entrySet().iterator();

        while (ite.hasNext()) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            String fname = epd.getField().getColumn();
            // A column name preceded by any character but a dot is qualified, e.g. " CODE = ?"
            // becomes " T.CODE = ?", while "X.CODE" is left alone.
            Pattern fp = Pattern.compile("(?:[^.])\\b" + fname + "\\b", 42);
            Matcher fm = fp.matcher(workBuf);

            while (fm.find()) {
                int start = fm.start() + fm.group().indexOf(fname);
                workBuf.replace(start, fm.end(), alias + fname);
                // The matcher restarts from the beginning; an already qualified name is preceded
                // by a dot and no longer matches, which ends the loop.
                fm.reset();
            }
        }

        // Placeholders are restored in the order their text was taken out.
        Iterator subselectIterator = subselects.iterator();

        while (subselectIterator.hasNext()) {
            StringUtils.replaceString("$subselect$", (String) subselectIterator.next(), workBuf, false);
        }

        Iterator existsIterator = exists.iterator();

        while (existsIterator.hasNext()) {
            StringUtils.replaceString("$exists$", (String) existsIterator.next(), workBuf, false);
        }

        StringUtils.rollbackTokens(workBuf, literals, "S");
        buf.replace(whereStart, buf.length(), workBuf.toString());
    }

    /**
     * Inclui campos fisicos na clausula select.
     *
     * @param buf         - select builder
     * @param targetAlias - alias da view de referencia
     */
    private void appendJoinedField(EntityPropertyDescriptor epd, StringBuffer buf, String targetAlias, int refCount) {
        // O parametro targetAlias é o nome da subview de referencia.
        if (buf.length() > 0) {
            buf.append(",");
        }

        // e.g. alias CUST, column NAME and refCount 2 give "CUST.NAME AS l2_NAME".
        buf.append(targetAlias).append(".").append(epd.getField().getColumn()).append(" AS l").append(refCount).append("_")
                .append(epd.getField().getColumn());
    }

    private String parseCriteriaAlias(String criteria, String alias, String baseEntityName) {
        StringBuffer buf = new StringBuffer(criteria);
        // Rewrites "this." and "<Entity>." prefixes to the given alias, e.g. "this.ACTIVE = 1"
        // with alias Y becomes "Y.ACTIVE = 1".
        StringUtils.replaceString("this.", alias + ".", buf, true);
        StringUtils.replaceString(baseEntityName + ".", alias + ".", buf, true);
        return buf.toString();
    }

    /**
     * Concatena o Join ao buffer do SELECT. localFld = r2a_id (fk) targetFld = id (pk)
     */
    private boolean appendJoinExpression(RelationshipManager rm, StringBuffer globalBuf, String thisTable, String targetAlias,
                                         Collection fieldsToInject, FinderWrapper finder) {
        try {
            EntityDAO targetDAO = rm.getTargetEntityDAO();
            StringBuffer lJoinBuf = new StringBuffer();
            String targetTable = targetDAO.getEntity().getEntityObject(targetDAO.getEntity().getMainObject()).getTable();
            EntityReference ref = rm.getReference();
            // The SQL Server (type 1) NOLOCK hint is added to joined tables when the finder asks
            // for it.
            String strNolock = finder.isUseNoLock() && this.databaseType == 1 ? " (nolock) " : " ";
            // "$target" is a placeholder for the table or sub-select, filled at the end.
            lJoinBuf.append(" left join $target ").append(targetAlias).append(strNolock).append(" ON(");
            ReferenceLinkDescriptor[] vrld = rm.getDescriptors();
            EntityPropertyDescriptor[] targetPKFields = rm.getTargetEntityDAO().sqlProvider.getPkObjectUID().getFieldDescriptors();
            Set fList = new HashSet();

            // fList starts with the target key columns plus the requested fields; it becomes the
            // column list of any sub-select built below.
            int j;
            for (j = 0; j < targetPKFields.length; ++j) {
                fList.add(targetPKFields[j].getField().getName());
            }

            fList.addAll(fieldsToInject);

            // ON condition from the link descriptors, e.g. "ORDERS.CUSTCODE = CUST.CODE AND ...".
            for (j = 0; j < vrld.length; ++j) {
                ReferenceLinkDescriptor rld = vrld[j];
                lJoinBuf.append(thisTable).append(".").append(rld.getLocalField()).append(" = ").append(targetAlias).append(".")
                        .append(rld.getTargetField());
                if (j + 1 < vrld.length) {
                    lJoinBuf.append(" AND ");
                }
            }

            boolean criteriaWasInjected = false;

            // For forced one-to-one references, target key members not covered by the links must
            // be fixed: by the reference criteria if it names all of them, otherwise by a
            // sub-select taking the MAX of the single missing member.
            if (ref.isForceOneToOneCardinality()) {

                String criteria = StringUtils.getEmptyAsNull(ref.getCriteria());

                Set missingKeys = new HashSet();
                int i;
                for (i = 0; i < targetPKFields.length; ++i) {
                    missingKeys.add(targetPKFields[i].getField().getName());
                }

                for (i = 0; i < vrld.length; ++i) {
                    ReferenceLinkDescriptor rld = vrld[i];
                    missingKeys.remove(rld.getTargetField());
                }

                if (!missingKeys.isEmpty()) {

                    String missingKeyName = (String) missingKeys.iterator().next();
                    boolean buildView = true;

                    if (criteria != null) {
                        String upper = criteria.toUpperCase();
                        boolean hasSubSelect = upper.indexOf("SELECT ") > -1;

                        if (!hasSubSelect) {
                            int resolvedKeys = 0;
                            Iterator ite = missingKeys.iterator();
                            while (ite.hasNext()) {
                                if (upper.indexOf("." + ite.next()) > -1) {
                                    resolvedKeys++;
                                }
                            }


                            // The criteria is used when ".<member>" occurs in it for every missing
                            // member; it is then ANDed into the ON clause with aliases rewritten.
                            if (resolvedKeys >= missingKeys.size()) {
                                lJoinBuf.append(" AND (").append(parseCriteriaAlias(criteria, targetAlias, ref.getTargetEntity()))
                                        .append(")");
                                buildView = false;
                            }

                            criteriaWasInjected = true;
                        }
                    }

                    if (buildView) {

                        // More than one missing member cannot be fixed by one MAX, so this
                        // reference is not joined.
                        if (missingKeys.size() > 1) {
                            return false;
                        }

                        for (i = 0; i < vrld.length; ++i) {
                            ReferenceLinkDescriptor rld = vrld[i];
                            fList.add(rld.getTargetField());
                        }

                        StringBuffer listBuf = new StringBuffer();
                        Iterator ite = fList.iterator();

                        while (ite.hasNext()) {
                            listBuf.append("X.").append(ite.next());
                            if (ite.hasNext()) {
                                listBuf.append(",");
                            }
                        }

                        // Builds "(SELECT X.cols FROM T X WHERE X.m = (SELECT MAX(Y.m) FROM T Y
                        // WHERE Y.k = X.k ... AND criteria))" as the join target.
                        StringBuffer maxBuf = new StringBuffer(150);
                        maxBuf.append("(SELECT $fields.list FROM ").append(targetTable).append(" X ").append(strNolock)
                                .append(" WHERE X.").append(missingKeyName).append(" = (");
                        maxBuf.append("SELECT MAX(Y.").append(missingKeyName).append(")").append(" FROM ").append(targetTable)
                                .append(" Y ").append(strNolock).append(" WHERE ");
                        int fieldsAdd = 0;

                        for (i = 0; i < targetPKFields.length; ++i) {
                            EntityField f = targetPKFields[i].getField();
                            if (!f.getName().equals(missingKeyName)) {

                                if (fieldsAdd > 0) {
                                    maxBuf.append(" AND ");
                                }

                                maxBuf.append("Y.").append(f.getName()).append(" = X.").append(f.getName());
                                ++fieldsAdd;
                            }
                        }

                        if (criteria != null) {
                            maxBuf.append(" AND (").append(parseCriteriaAlias(criteria, "Y", ref.getTargetEntity())).append(")");
                        }

                        maxBuf.append("))");
                        StringUtils.replaceString("$fields.list", listBuf.toString(), maxBuf, false);
                        // The hint is removed from the ON text once the target is a sub-select.
                        StringUtils.replaceString(" (nolock) ", " ", lJoinBuf, false);
                        StringUtils.replaceString("$target", maxBuf.toString(), lJoinBuf, false);
                    }
                }
            }

            String targetReplace = targetTable;
            // On Oracle a plain target table becomes "(SELECT cols FROM T)", limited to key,
            // requested and linked columns plus those named in an injected criteria.
            if (lJoinBuf.indexOf("$target") > -1 && this.databaseType == 0) {
                StringBuffer targetBuf = new StringBuffer();
                targetBuf.append("(SELECT ");
                if (criteriaWasInjected) {
                    fList.addAll(this.getTargetFieldsUsedOnCriteria(ref.getCriteria(), ref.getTargetEntity()));
                }

                Iterator ite = fList.iterator();
                while (ite.hasNext()) {
                    targetBuf.append(ite.next());
                    if (ite.hasNext()) {
                        targetBuf.append(",");
                    }
                }

                targetBuf.append(" FROM ").append(targetTable).append(")");
                targetReplace = targetBuf.toString();
            }

            // Fills $target if still present: the plain table, or the Oracle column-limited
            // select.
            StringUtils.replaceString("$target", targetReplace, lJoinBuf, false);
            lJoinBuf.append(")");
            globalBuf.append(lJoinBuf.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return true;
    }

    private Set getTargetFieldsUsedOnCriteria(String criteria, String targetEntityName) {
        Set result = new HashSet();

        // Collects names after "this." or "<Entity>.", e.g. "this.ACTIVE = 1 AND Cust.TYPE = 2"
        // with entity Cust gives {ACTIVE, TYPE}; 46 is the character code of '.'.
        Pattern p = Pattern.compile("this\\.\\b\\w+\\b", 42);
        Matcher m = p.matcher(criteria);

        String f;
        while (m.find()) {
            f = m.group();
            result.add(f.substring(f.indexOf(46) + 1).trim());
        }

        p = Pattern.compile(targetEntityName + "\\.\\b\\w+\\b", 42);
        m = p.matcher(criteria);

        while (m.find()) {
            f = m.group();
            result.add(f.substring(f.indexOf(46) + 1).trim());
        }

        return result;
    }

    private String injectPaginationMSSql(String sqlCommand, String orderBy, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        // Pages are zero-based: offset = page × size. Rows offset+1 to offset+size+1 are kept, one
        // past the page so a next page can be detected, e.g. page 2, size 10 gives NUM__ 21 to 31.
        int offset = pageOffset * pageSize;
        StringBuffer sqlFirstPart = new StringBuffer("SELECT * FROM (SELECT d.*, ROW_NUMBER() ");
        if (!StringUtils.isEmpty(orderBy)) {
            sqlFirstPart.append(" OVER ( ORDER BY ").append(orderBy).append(" ) ");
        }

        sqlFirstPart.append(" AS NUM__ FROM (");
        buf.insert(0, sqlFirstPart);
        buf.append(") AS d ) AS f ");
        buf.append(" WHERE NUM__ >= ").append(offset + 1);
        buf.append(" AND NUM__ < ").append(offset + pageSize + 2).append(" ORDER BY NUM__ ");
        return buf.toString();
    }

    private String injectPaginationOrcl(String sqlCommand, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        int offset = pageOffset * pageSize;
        // The inner ROWNUM cut keeps offset+size+1 rows and the outer NUM__ filter drops the
        // earlier ones, e.g. page 0, size 10 gives rows 1 to 11.
        buf.insert(0, "SELECT * FROM (SELECT d.*, ROWNUM AS NUM__ FROM (");
        buf.append(") d WHERE ROWNUM < (").append(offset + pageSize + 2).append(") ");
        buf.append(") d WHERE NUM__ >= (").append(offset + 1).append(") ");
        return buf.toString();
    }

    /**
     * Injetas funções de paginação no SQLCommand
     */
    private String injectPaginationMySql(String sqlCommand, int pageOffset, int pageSize) {
        StringBuffer buf = new StringBuffer();

        //Passo 1, definicao do inicio e da quantidade de registros
        //o inicio (base 0) é multiplicado pelo tamanho da pagina
        //le-se uma linha alem da pagina para saber se ha proxima pagina
        int rowIni = pageOffset * pageSize;

        int rowCount = pageSize + 1;

        // O LIMIT fica dentro da tabela derivada: sem ele o MariaDB descarta o ORDER BY interno
        buf.append("SELECT d.*, @rn:=@rn+1 AS NUM__ FROM (");
        buf.append(sqlCommand);
        // e.g. page 3, size 20 gives LIMIT 60,21; NUM__ numbers the returned rows from 1 through a
        // user variable reset by the cross-joined (SELECT @rn:=0).
        buf.append(" LIMIT ").append(rowIni).append(",").append(rowCount).append(") d, (SELECT @rn:=0) d2");

        return buf.toString();
    }

    private String injectLimitsOrderByOrcl(String sqlCommand, String orderBy, int limit, JdbcWrapper jdbcWrapper) {
        StringBuffer buf = new StringBuffer(sqlCommand);
        // One row beyond the limit is fetched, e.g. limit 100 gives ROWNUM <= 101, so a cut result
        // can be detected.
        ++limit;
        buf.insert(0, "SELECT * FROM (");
        buf.append(" ORDER BY ").append(orderBy);
        buf.append(") WHERE ROWNUM <= ");
        buf.append(limit);
        return buf.toString();
    }

    private String injectOrderBy(String sqlCommand, String orderBy) {
        // Appended at the very end of the text; callers add it after any limit placed in the
        // WHERE.
        if (!StringUtils.isEmpty(orderBy)) {
            sqlCommand = (new StringBuffer(sqlCommand)).append(" ORDER BY ").append(orderBy).toString();
        }

        return sqlCommand;
    }

    private QueryResult executeQuery(JdbcWrapper jdbcWrapper, SQLParameterFiller parameterFiller, String sqlCommand)
            throws Exception {
        QueryResult queryResult = new QueryResult();
        FinderWrapper finder = (FinderWrapper) currentFinder.get();
        SimpleDateFormat dateFormat;
        // Stored-procedure path: Oracle, enabled by the configuration provider, and not for
        // update. The SQL with its values written into the text is passed to Stp_Exec_Sql.
        if (this.databaseType == 0 && this.useStoredProcedureToQuery && (finder == null || !finder.isForUpdate())) {
            ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sqlCommandBuffer = new StringBuffer(sqlCommand);
            // Each ? is replaced in turn: numbers as text, dates as CAST(TO_TIMESTAMP(...) AS
            // DATE), strings quoted when they contain no keywords, parentheses or quotes; other
            // strings are sent as EXECPARAMS rows read back by a sub-select.
            if (parameterFiller != null) {
                int paramIndex = 0;
                int paramCollectionIndex = 0;
                Object[] params = parameterFiller.getParams();
                for (int i = 0; i < params.length; ++i) {
                    Object param = params[i];
                    String columnType = null;
                    String sqlParameter;
                    // A Collection fills a list: values are joined by commas and each later
                    // element removes one ",?" of the expanded markers, e.g. [1,2,3] with "?,?,?"
                    // gives "1,2,3".
                    if (param instanceof Collection) {
                        int sequencia = 0;
                        String paramName = "DBCOLLECTION_" + paramCollectionIndex;
                        String clause = null;
                        boolean isFirst = true;
                        boolean canInjectTextParam = true;
                        Iterator ite = ((Collection) param).iterator();
                        while (ite.hasNext()) {
                            Object parameter = ite.next();
                            // If any text element cannot be inlined, every text element of the
                            // collection goes through EXECPARAMS under the name DBCOLLECTION_n.
                            if (!(parameter instanceof Integer) && !(parameter instanceof Number) && !(parameter instanceof Timestamp) && !(parameter instanceof Date)) {
                                canInjectTextParam = canInjectTextParam && this.canInjectTextParam(String.valueOf(parameter));
                            }
                        }
                        ite = ((Collection) param).iterator();
                        while (ite.hasNext()) {
                            Object parameter = ite.next();
                            String paramValue = null;
                            if (parameter instanceof Integer) {
                                paramValue = String.valueOf(((Integer) parameter).intValue());
                                paramValue = String.format("%s", paramValue);
                            } else if (parameter instanceof Number) {
                                paramValue = ((Number) parameter).toString();
                                paramValue = String.format("%s", paramValue);
                            } else if (parameter instanceof Timestamp || parameter instanceof Date) {
                                paramValue = dateFormat.format(parameter);
                                paramValue = String.format("CAST(TO_TIMESTAMP('%s', 'yyyy-mm-dd HH24:MI:SS') AS DATE)",
                                        paramValue);
                            } else {
                                paramValue = String.valueOf(parameter);
                                if (canInjectTextParam) {
                                    paramValue = String.format("'%s'", parameter);
                                } else {
                                    columnType = "TEXTO";
                                    caller.addDBInputParameter("S", sequencia, paramName, parameter);
                                    sequencia++;
                                }
                            }
                            if (isFirst) {
                                isFirst = false;
                                clause = paramValue;
                            } else {
                                StringUtils.replaceString(",?", "", sqlCommandBuffer, false);
                                clause += "," + paramValue;
                            }
                        }
                        // The marker becomes a sub-select over EXECPARAMS filtered by the caller's
                        // execution id and parameter name.
                        if ("TEXTO".equals(columnType) && !canInjectTextParam) {
                            StringUtils.replaceString("?",
                                    String.format(
                                            " SELECT %s FROM EXECPARAMS WHERE IDSESSAO = '%s' AND NOME = '%s'", new Object[]{
                                                    columnType, caller.getExecutionID(), paramName}),
                                    sqlCommandBuffer, false);
                            paramCollectionIndex++;
                        } else {
                            StringUtils.replaceString("?", clause, sqlCommandBuffer, false);
                        }
                    } else {
                        String paramName = "DBPARAM_" + paramIndex;
                        if (param instanceof Integer) {
                            String paramValue = String.valueOf(((Integer) param).intValue());
                            sqlParameter = String.format("%s", paramValue);
                        } else if (param instanceof Number) {
                            String paramValue = ((Number) param).toString();
                            sqlParameter = String.format("%s", paramValue);
                        } else if (param instanceof Timestamp || param instanceof Date) {
                            String paramValue = dateFormat.format(param);
                            sqlParameter = String.format("CAST(TO_TIMESTAMP('%s', 'yyyy-mm-dd HH24:MI:SS') AS DATE)",
                                    paramValue);
                        } else {
                            String paramValue = String.valueOf(param);
                            // Quoting is used only when canInjectTextParam accepts the text;
                            // otherwise the value travels as an input parameter named DBPARAM_n.
                            if (this.canInjectTextParam(paramValue)) {
                                sqlParameter = String.format("'%s'", paramValue);
                            } else {
                                sqlParameter = String.format(
                                        "(SELECT TEXTO FROM EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME = '%s') ",
                                        caller.getExecutionID(), paramName);
                                columnType = "S";
                                caller.addDBInputParameter(columnType, paramName, param);
                                paramIndex++;
                            }
                        }
                        StringUtils.replaceString("?", sqlParameter, sqlCommandBuffer, false);
                    }
                }
            }
            // Procedure inputs: the final SQL text and a null; the rows come back in the output
            // parameter named "result".
            caller.addInputParameter(sqlCommandBuffer.toString());
            caller.addInputParameter(null);
            caller.addOutputParameter(-10, "result");
            // For executable SQL the caller is kept, not run, in a command that the finder can run
            // later.
            if (finder != null && finder.isBuildExecutableSql()) {
                EntityDAO.ProcExecutableSQLCommand p = new EntityDAO.ProcExecutableSQLCommand();
                p.caller = caller;
                p.sqlCommand = sqlCommandBuffer.toString();
                finder.setExecutableSqlCommand(p);
            } else {
                queryResult.preparedStatement = PreparedStatementProxyImpl.wrapStatement(caller.execute(jdbcWrapper.getConnection()),
                        sqlCommandBuffer.toString());
                queryResult.resultSet = caller.resultAsResultSet("result");
            }
        } else if (finder != null && finder.isBuildExecutableSql()) {
            EntityDAO.PlainExecutableSQLCommand p = new EntityDAO.PlainExecutableSQLCommand();
            p.sqlCommand = sqlCommand;
            p.paramFiller = parameterFiller;
            finder.setExecutableSqlCommand(p);
        } else {
            // Default path: prepare, bind through the filler, execute.
            queryResult.preparedStatement = jdbcWrapper.getPreparedStatementForSearch(sqlCommand);
            if (parameterFiller != null) {
                parameterFiller.fillParameters(queryResult.preparedStatement, sqlCommand);
            }
            queryResult.resultSet = queryResult.preparedStatement.executeQuery();
        }

        return queryResult;
    }

    private boolean canInjectTextParam(String paramValue) {
        // Flags 10 = CASE_INSENSITIVE (2) | MULTILINE (8). Text with AND, OR or NOT as words,
        // parentheses or quotes is refused, e.g. "ABC" may be inlined while "O'BRIEN" may not.
        return !Pattern.compile("\\bAND\\b|\\bOR\\b|\\bNOT\\b|\\(|\\)|'|\\\"", 10).matcher(paramValue).find();
    }

    /**
     * Builds "COL = ?" pairs joined by commas, e.g. "A = ?,B = TRUNC(?)". The collection must not
     * be empty; updateObject calls this only when there are dirty fields.
     */
    private String getFieldsForUpdateSql(Collection descriptors) {
        StringBuffer buf = new StringBuffer();
        Iterator ite = descriptors.iterator();

        while (true) {
            EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) ite.next();
            EntityField field = fieldDescriptor.getField();
            buf.append(field.getColumn());
            // Date-only fields on Oracle use TRUNC(?) so the stored value has no time part.
            if (this.isDateOnly(field) && this.isOracle() && !this.isMySQL()) {
                buf.append(" = TRUNC(?)");
            } else {
                buf.append(" = ?");
            }

            if (!ite.hasNext()) {
                return buf.toString();
            }

            buf.append(',');
        }
    }

	
    /**
     * Registra um LOCK para a gera&ccedil;&atilde;o de chave da tabela.
     * O LOCK e registrado sobre a String com este formato: keygen.lock.<table>:field1=value1:field2=value2: ... :fieldN=valueN
     * O campo da sequencia nao faz parte da chave do LOCK.
     */
	private void registryKeygenLock(DynamicVO vo) throws Exception {
		EntityPropertyDescriptor sequenceDescriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
		PersistentObjectUID uid = sqlProvider.getPkObjectUID();
		EntityPropertyDescriptor[] descriptors = uid.getFieldDescriptors();
		StringBuffer buf = new StringBuffer();
		buf.append("keygen.lock.").append(entity.getEntityObject(entity.getMainObject()).getTable().toUpperCase());
		// For composite keys the other members' values are appended, e.g. table ORDERS, key
		// (COMPANY, SEQ) with sequence SEQ locks "keygen.lock.ORDERS:COMPANY=1"; a single-member
		// key locks the table name alone.
		if (descriptors.length > 1) {
			EntityField sequenceField = sequenceDescriptor.getField();
			for (int i=0; i<descriptors.length; i++) {
				EntityField field = descriptors[i].getField();
				if (!field.getName().equals(sequenceField.getName())) {
					buf.append(":");
					buf.append(field.getName());
					buf.append("=").append( vo.getProperty(field.getName()) );
				} 
			}
		}
		TXLock.getSingleton().lockResource(buf.toString());
	}

	private KeyGenerator getKeyGeneratorInstance() throws PersistenceException {
		// Created once per DAO under a 60 s resource lock on the metadata's key generator; an
		// instance supplied by the metadata is used as is.
		if (keyGeneratorInstance == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				hnd = ResourceLock.getLockOnObjectReference(entityKeyGenerator, 60000L);
				keyGeneratorInstance = entityKeyGenerator.getGeneratorInstance();
				if (keyGeneratorInstance == null) {
					try {
						String className = entityKeyGenerator.getGeneratorClass();
						// "jape:sequence" selects the built-in SequenceKeyGen for the key member;
						// any other value is a class name loaded through the context class loader.
						if (className.equals("jape:sequence")) {
							EntityPropertyDescriptor sequenceDescriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
							keyGeneratorInstance = new SequenceKeyGen(sqlProvider.getPkObjectUID(), sequenceDescriptor);
						} else {
							keyGeneratorInstance = (KeyGenerator)ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
						}	
					} catch (ClassNotFoundException e) {
						throw new PersistenceException("KeyGenerator para '"+entity.getName()+"' não encontrado: "+e.getMessage());
					} catch (ClassCastException e) {
						throw new PersistenceException("Gerador de chaves para '"+entity.getName()+"' não implementa KeyGenerator: "+entityKeyGenerator.getGeneratorClass());
					} catch (Exception e) {
						throw new PersistenceException("Erro ao instanciar keyGenerator para '"+entity.getName());
					}
				}
				// Generators implementing KeyGeneratorRuntimeConfig supply the options read by
				// mustUseKeyGenTXLock and keygenIsUndoable.
				if (keyGeneratorInstance instanceof KeyGeneratorRuntimeConfig) {
					keygenRuntimeConfig = ((KeyGeneratorRuntimeConfig)keyGeneratorInstance).getRuntimeConfig(this);
				}
			} finally {
				ResourceLock.release(hnd);
			}	
		}
		return keyGeneratorInstance;
	}
	
	/**
	 * Verifica se o LOCK deve ser usado durante a gera&ccedil;&atilde;o da chave.
	 * @see KeyGeneratorRuntimeConfig
	 */
	private boolean mustUseKeyGenTXLock() {
		// No config, or no jape.use.keygen.txlock entry, means the lock is used.
		if (keygenRuntimeConfig == null) return true;
		Boolean useLock = (Boolean)keygenRuntimeConfig.get("jape.use.keygen.txlock");
		if (useLock == null) {
			useLock = Boolean.TRUE; // sem configuracao, assume true
		}
		return useLock.booleanValue();
	}
	
	/** 
	 * Verifica se a gera&ccedil;&atilde;o da chave pode ser desfeita.
	 * @see KeyGeneratorRuntimeConfig
	 */
	private boolean keygenIsUndoable() {
		// No config, or no jape.keygen.undoable entry, means not undoable.
		if (keygenRuntimeConfig == null) return false;
		Boolean result = (Boolean)keygenRuntimeConfig.get("jape.keygen.undoable");
		if (result == null) {
			result = Boolean.FALSE;
		}
		return result.booleanValue();
	}
	
	/**
	 * Selects the given LOB columns of the main table by the where fragment; the collection must
	 * not be empty.
	 */
	private String getLongTypesRetrieveSql(Collection longTypesDescriptors, String whereFragment) {
		EntityObject mainObject = entity.getEntityObject(entity.getMainObject()); 
		StringBuffer buf = new StringBuffer("SELECT ");
		for (Iterator ite = longTypesDescriptors.iterator();;) {
			EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite.next();
			buf.append(descriptor.getField().getColumn());
			if (ite.hasNext()) {
				buf.append(",");
			} else {
				break;
			}
		}
		buf.append(" FROM ");
		buf.append(mainObject.getTable());
		buf.append(" WHERE ");
		buf.append(whereFragment);
		// On Oracle FOR UPDATE locks the row so the LOB locators read back can be written.
		if (this.databaseType == 0) {
			buf.append(" FOR UPDATE");
		}
		log(buf.toString());
		return buf.toString();
	}

	/**
	 * Calcula a lista de campos que deverao ser persistidos.
	 * Para colunas sem valor (null), o valor em DataFrame ser&atilde;o setados para o valor default da DBColumn.
	 * <p>Este metodo tambem gerencia a inclusao do JAPE_ID qdo a entidade usa geração de chave externa.
	 * @param dataFrame
	 * @param aceptNulls
	 * @return 
	 */
	private Collection getFieldsToPersist(EntityDataFrame dataFrame, boolean aceptNulls) {
		// Data slot i must be persistent field i; the check below stops with an internal error
		// otherwise.
		Object data[] = dataFrame.getData();
		Collection resultFields = new ArrayList();
		Map persistentFieldsByIndex = sqlProvider.getPersistentFieldsByIndex();
		EntityPropertyDescriptor descriptor;
		String mainObjectName = entity.getMainObject();
		for (int i=0, size = persistentFieldsByIndex.size(); i<size; i++) {
			descriptor = (EntityPropertyDescriptor) persistentFieldsByIndex.get(new Integer(i)); 
			DBColumnMetadata metadata = descriptor.getColumnMetadata();
			// Identity columns are left to the database.
			if (metadata.isIdentity()) 
				continue;
			if (descriptor.getDataFrameIndex() != i) {
				throw new PersistenceError("Erro interno JAPE: Índice do dataFrame diverge do índice do descritor de campos: "+descriptor.getField().getName());
			}
			// Only main-object columns are inserted.
			if (!descriptor.getField().getParentObject().getName().equals(mainObjectName)) {
				continue; // nao deve ser persistido
			}
			// An externally generated key field is not inserted itself; JAPE_ID is inserted
			// instead, with a fresh UID written into its frame slot so the key can be read back
			// afterwards.
			if (descriptor.getField().isExternalKeyGen()) {
				EntityPropertyDescriptor japeID_Descriptor = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get("JAPE_ID");
				if (japeID_Descriptor == null) {
					throw new IllegalStateException(new StringBuilder().append("A entidade '").append(entity.getFullName()).append("' usa geração de chave externa mas não possui a coluna ").append("JAPE_ID").append(" na tabela '").append(descriptor.getField().getParentObject().getTable()).append("'.").toString()); 
				}
				resultFields.add(japeID_Descriptor);
				data[japeID_Descriptor.getDataFrameIndex()] = UIDGenerator.getNextID();
				// o campo de chave externa nao e incluido, apenas o JAPE_ID. 
			} else {
				// With aceptNulls (cached insert) every column except JAPE_ID goes in, nulls
				// included. Otherwise null columns stay out: with a default, the frame slot gets
				// the default but the column is not inserted; without one, a NOT NULL column is an
				// error.
				if (aceptNulls && !"JAPE_ID".equals(descriptor.getField().getName())) {
					resultFields.add(descriptor);
				} else if (data[i] != null) {
					resultFields.add(descriptor);
				} else if (metadata.getDefaultValue() != null) {
					data[i] = metadata.getDefaultValue();
				} else if (!metadata.isNullable()){
					throw new PersistenceError("Propriedade requerida: '" + entity.getName() + "." + descriptor.getField().getName() + "'.");
				}
			}
		}

		return resultFields;
	}
    /**
     * Retorna a referencia um-para-muitos de um BMP, como proxy (lazy) ou ja carregada.
     */
    private Object getOneToManyReferenceVO(RelationshipManager relationshipManager, AbstractBMPEntity bmp) throws Exception {
		// No link values give null for a forced one-to-one reference and an empty list otherwise;
		// lazy references get a proxy, others are loaded now.
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
		if (linkData == null) {
			return reference.isForceOneToOneCardinality() ? null : Collections.EMPTY_LIST;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, bmp.getPrimaryKey(), linkData);
		} else {
	        return DefaultReferenceProxy.getOneToManyReferenceVO(relationshipManager, bmp.getPrimaryKey(), false, linkData);
		}
    }   

    /**
     * Same as the bean variant, but links are read from the VO and no owner key is known.
     */
    private Object getOneToManyReferenceVO(RelationshipManager relationshipManager, DynamicVO vo) throws Exception {
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(vo, true);
		if (linkData == null) {
			return reference.isForceOneToOneCardinality() ? null : Collections.EMPTY_LIST;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, null, linkData);
		} else {
	        return DefaultReferenceProxy.getOneToManyReferenceVO(relationshipManager, null, false, linkData);
		}
    }   

    /**
     * Retorna a referencia um-para-um de um BMP, como proxy (lazy) ou ja carregada.
     */
    private Object getOnetoOneReferenceVO(RelationshipManager relationshipManager, AbstractBMPEntity bmp, boolean usePojoVOs) throws Exception {
		// A missing manager is accepted only when inconsistent links are ignored.
		if (relationshipManager == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
			return null;
		}
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(bmp.getDataFrame().getData(), true);
		if (linkData == null) {
			return null;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, bmp.getPrimaryKey(), linkData, usePojoVOs);
		} else {
	        return DefaultReferenceProxy.getOnetoOneReferenceVO(relationshipManager, bmp.getPrimaryKey(), false, linkData, usePojoVOs);
		}
    }       

    private Object getOnetoOneReferenceVO(RelationshipManager relationshipManager, DynamicVO vo) throws Exception {
		if (relationshipManager == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
			return null;
		}
		EntityReference reference = relationshipManager.getReference(); 
		Object[] linkData = relationshipManager.getLinkData(vo, true);
		if (linkData == null) {
			return null;
		}
		if (reference.isLazyLoad()) {
	        return new DefaultReferenceProxy(relationshipManager, null, linkData);
		} else {
	        // POJO mode follows the VO's own class.
	        return DefaultReferenceProxy.getOnetoOneReferenceVO(relationshipManager, null, false, linkData, vo instanceof DynamicVOPojo);
		}
    }       

	
    /**
     * Unlike getTargetDAO, an unknown provider name is an error here.
     */
    private EntityDAO getReferenceTargetDAO(EntityReference reference) throws Exception {
    	String providerName = StringUtils.getEmptyAsNull(reference.getProviderName());
    	MetaDataProvider provider = null;
    	if (providerName == null) {
    		provider = entity.getMetaDataProvider();
    		providerName = provider.getName();
    	} else {
    		provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
    	}
    	if (provider == null) {
    		throw new PersistenceError("Não encontrado MetaDataProvider para referencia '"+entity.getName()+"->" + reference.getName()+"': "+providerName);
    	}
    	return EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
    }

    private CriteriaCompiler getRelationshipCriteria(ReferenceFinder referenceFinder) throws Exception {
		CriteriaCompiler comp = (CriteriaCompiler) relationshipCriterias.get(referenceFinder.getInvokerName()); 
		if (comp == null) {
			ResourceLock.LockHandle hnd = null;
			try {
				hnd = ResourceLock.getLockOnObjectReference(relationshipCriterias, 60000L);
				comp = (CriteriaCompiler) relationshipCriterias.get(referenceFinder.getInvokerName()); 
				if (comp == null) {
					EntityField field;
					EntityObject object;
					EntityPropertyDescriptor fieldDescriptor;
					Map.Entry entry;
					Iterator ite;
					StringBuffer buf = new StringBuffer();
					Map linkFields = referenceFinder.getCriterias();
					Map persistentFieldsByName = sqlProvider.getPersistentFieldsByName();
					// Builds "Object.field = ?" terms joined by AND, e.g. {CODE, TYPE} gives
					// "Orders.CODE = ? AND Orders.TYPE = ?"; the criterias map must not be empty.
					for (ite = linkFields.entrySet().iterator();;) {
						entry = (Map.Entry) ite.next();
						fieldDescriptor = (EntityPropertyDescriptor) persistentFieldsByName.get(entry.getKey());
						if (fieldDescriptor == null) {
							throw new PersistenceError("ReferenceFinder '"+referenceFinder.getInvokerName()+"' aponta para um campo indefinido na entidade '"+entity.getName()+"': " + entry.getKey());
						}
						field = fieldDescriptor.getField();
						object = field.getParentObject();
						buf.append(object.getName()).append('.').append(field.getName()).append(" = ?");
						if (ite.hasNext()) {
							buf.append(" AND ");
						} else {
							break;
						}
					}
					// Extra criteria and entity criteria are ANDed in parentheses after the link
					// terms.
					String extraCriteria = referenceFinder.getExtraCriteria(); 
					if (extraCriteria != null) {
						buf.append(buf.length() > 0 ? " AND ":"").append('(').append(extraCriteria).append(')');
					}
					if (entity.getEntityCriteria() != null) {
						buf.append(buf.length() > 0 ? " AND ":"").append('(').append(entity.getEntityCriteria().getExpression()).append(')');
					}
					comp = new CriteriaCompiler(this, buf.toString());
					comp.compile();
					// Stored by invoker name while the map's lock is held.
					relationshipCriterias.put(referenceFinder.getInvokerName(), comp);
				}
			} finally {
				ResourceLock.release(hnd);
			}
		}
		return comp;
	}
    
	/**
	 * Retorna o nome do schema da entidade: o schema definido na entidade, o MAIN_SCHEMA da JAPE_CONFIG
	 * ou o nome do usuario da conexao.
	 * 
	 * @param md
	 * @return
	 * @throws Exception
	 */
	private String getSchemaName(DatabaseMetaData md) throws Exception {
		// Computed once and kept in the schemaName field: entity schema, then MAIN_SCHEMA from
		// JAPE_CONFIG in the user's schema, then the user name.
		if (schemaName == null) {
			schemaName = StringUtils.getEmptyAsNull(entity.getDatabaseSchema());
			if (schemaName == null) {
				ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_CONFIG", null);
				boolean configExists = rset.next();
				rset.close();
				if (configExists) {
					Statement stm = md.getConnection().createStatement();
					rset = stm.executeQuery("SELECT MAIN_SCHEMA FROM JAPE_CONFIG");
					if (rset.next()) {
						schemaName = StringUtils.getEmptyAsNull(rset.getString(1));
					}
					rset.close();
					stm.close();
				}
				if (schemaName == null) {
					schemaName = md.getUserName();
				}
			}
		}
		return schemaName;
	}

    
    private EntityDAO getTargetDAO(EntityReference reference) throws Exception {
    	String providerName = StringUtils.getEmptyAsNull(reference.getProviderName());
    	if (providerName == null) {
    		providerName = entity.getMetaDataProvider().getName();
    	}   		
    	return EntityDAOLocator.getSingleton().findEntityDAO(providerName, reference.getTargetEntity());
    }

	private ValueObjectDescriptor getValueObjectDescriptor(String voName) throws Exception {
		// Built once per VO name from all fields; creation is synchronized on the map.
		ValueObjectDescriptor voDescriptor = (ValueObjectDescriptor)  voDescriptors.get(voName);
		if (voDescriptor == null) {
			synchronized(voDescriptors) {
				voDescriptor = (ValueObjectDescriptor) voDescriptors.get(voName);
				if (voDescriptor == null) {
					voDescriptor = new ValueObjectDescriptor(voName, entity, sqlProvider.getAllFieldsByName());
					voDescriptors.put(voName, voDescriptor);
				}
			}
		}
		return voDescriptor;
	}

	/**
	 * Verifica se alguma das tabelas deste DAO sofreu update na TX atual.
	 * @return
	 * @throws Exception
	 */
	private boolean hasAnyTableUpdatedOnTX() throws Exception {
		// Without an active transaction nothing counts as updated.
		if (TXManagerUtil.hasActiveTX()) {
			for (Iterator ite = entityTables.keySet().iterator(); ite.hasNext();) {
				String tableName = (String) ite.next();
				if (TXUpdateRegistry.isTableUpdatedOnCurrentTX(tableName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inicializa o estado da instancia.
	 */
	private void initInstance() {
		try {
			// Commit types 0 and 3 force load-on-find; other types follow the runtime setting.
			if (entity.getCommitType() == 0 || entity.getCommitType() == 3) {
				useLoadOnFind = true;
			} else {
				useLoadOnFind = entity.getRuntimeInfo().isLoadOnFind();
			}
			initDatabaseInfo();
			eventDispatcher = new EventDispatcher(this); 
			if (entity.getDataTransformerName() != null) {
				dataTransformEventDispatcher = new EventDispatcher(this, entity.getDataTransformerName()); 
			}
			this.sqlProvider = new SQLProvider(this.entity, this);
			this.entityFinder = new EntityFinder(this.entity);
			this.bmpInstanceCache = new BMPInstanceCache();
			// Each thread gets its own map on its first get().
			this.loadOnFindCache = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			this.circularReferenceVOCache = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			this.removingPKs = new ThreadLocal() { 
				protected synchronized Object initialValue() {
					return new ThreadLocalsRemover.CleanableMap();
				}
			};
			this.entityKeyGenerator = this.entity.getEntityKey().getKeyGenerator();
			// Frame width comes from the provider, which must exist before this line.
			this.dataFrameWidth = this.sqlProvider.getDataFrameSize();
			voDescriptors = new HashMap();
			relationshipCriterias = new HashMap();
			newEntityList = new HashMap();
			instanceManager = new InstanceManager();
			parentEntities = new HashSet();
			hasTransientFields = !sqlProvider.getTransientFieldsByName().isEmpty();
			relationshipManagers = new HashMap();
			scriptEvaluer = new ScriptEvaluer();
        	// Entities not served by entity beans get an EntityContainer; an existing one is
        	// pointed at this DAO again.
        	if (!entity.useEntityBean()) {
        		if (entityContainer == null) {
        			entityContainer = new EntityContainer(this);
        		} else {
        			entityContainer.resetDAO(this);
        		}
        	}
			// Finder listener lookup: entity, then its metadata provider, then that provider's
			// parent.
			finderListenerName = this.entity.getFinderListenerName();
			if (finderListenerName == null) {
				MetaDataProvider mdp = entity.getMetaDataProvider();
				finderListenerName = mdp.getFinderListenerName();
				if (finderListenerName == null && mdp.getParentName() != null) {
					finderListenerName = MetaDataProviderFactory.getInstance().getMetaDataProvider(mdp.getParentName()).getFinderListenerName();
				}
			}
		} catch (Exception e) {
			PersistenceError.throwMe(e);
		}
	}

	/**
	 * Obtem o dialeto, a versao e o fabricante do banco de dados.
	 */
	private void initDatabaseInfo() {
		try {
			 // Dialect and version come from the main descriptor, the vendor from the data
			 // descriptor.
			 dataSourceDescriptor = getDSDescriptor();

			databaseType = dataSourceDescriptor.getDialect();
			databaseVersion = dataSourceDescriptor.getDatabaseVersion();

			DataSourceDescriptor dsd = getDSDescriptorForData();
			databaseVendor = dsd.getDatabaseVendor();
		
		}
		catch (Exception e) {
			e.printStackTrace();
			IllegalStateException error = new IllegalStateException("Erro ao definir tipo de banco de dados.");
			error.initCause(e);
			throw error;
		}

	}


	private static void initializeSqlTypesMapping() {

		// Inner maps have null values; each is a set of java.sql.Types codes compatible with one
		// field type.
		sqlTypesByJapeType = new HashMap();

		// ****** Integer
		Map numericTypes = new HashMap();
		numericTypes.put(new Integer(Types.BIGINT), null);
		numericTypes.put(new Integer(Types.DECIMAL), null);
		numericTypes.put(new Integer(Types.DOUBLE), null);
		numericTypes.put(new Integer(Types.FLOAT), null);
		numericTypes.put(new Integer(Types.INTEGER), null);
		numericTypes.put(new Integer(Types.NUMERIC), null);
		numericTypes.put(new Integer(Types.REAL), null);
		numericTypes.put(new Integer(Types.SMALLINT), null);
		numericTypes.put(new Integer(Types.TINYINT), null);
		sqlTypesByJapeType.put(new Integer(EntityField.NUMBER), numericTypes);
		
			// ****** Timestamp
		Map dateTypes = new HashMap();
		dateTypes.put(new Integer(Types.DATE), null);
		dateTypes.put(new Integer(Types.TIME), null);
		dateTypes.put(new Integer(Types.TIMESTAMP), null);
		sqlTypesByJapeType.put(new Integer(EntityField.TIMESTAMP), dateTypes);

		// ****** String
		Map stringTypes = new HashMap();
		stringTypes.put(new Integer(Types.CHAR), null);
		stringTypes.put(new Integer(Types.LONGVARCHAR), null);
		stringTypes.put(new Integer(Types.VARCHAR), null);
		stringTypes.put(new Integer(Types.NVARCHAR), null);
		sqlTypesByJapeType.put(new Integer(EntityField.STRING), stringTypes);

		// ****** Blob
		Map blobTypes = new HashMap();
		blobTypes.put(new Integer(Types.BLOB), null);
		blobTypes.put(new Integer(Types.LONGVARBINARY), null);
		blobTypes.put(new Integer(Types.BINARY), null);
		blobTypes.put(new Integer(Types.VARBINARY), null);
		sqlTypesByJapeType.put(new Integer(EntityField.BLOB), blobTypes);
		
		// ****** Clob
		Map clobTypes = new HashMap();
		clobTypes.put(new Integer(Types.CLOB), null);
		sqlTypesByJapeType.put(new Integer(EntityField.CLOB), clobTypes);
	}

	private Collection getBatchFetchKeys(Collection keysToFetch) {

		// Pega o tamanho m¾ximo (batch size), possivelmente definido em field de uma entidade (no EntityMetaData)
		int fetchSize = entity.getBatchFetchSize();
		Collection result = new ArrayList();
		
		// Se j¾ tem menos ou igual ao batch size, retorna o prˇprio parßmetro recebido numa lista
		if (keysToFetch.size() <= fetchSize) {
			result.add(keysToFetch);
			return result;
		}
		
		// Se precisa quebrar em grupos
		int itemCount = 0;
		// e.g. 7 keys with batch size 3 give groups of 3, 3 and 1: the fourth and seventh keys
		// each close the group before them.
		Collection keysGroup = null;
		Iterator ite = keysToFetch.iterator();
		while (ite.hasNext()) {
			// Separa items no grupo atual
			itemCount++;
			if (itemCount > fetchSize) {
				result.add(keysGroup);
				// O item atual ja inicia o novo grupo
				itemCount = 1;
				keysGroup = null;
			}

			// Se precisar criar o grupo
			if (keysGroup == null)
				keysGroup = new ArrayList();
			
			// Adiciona a chave no grupo atual
			keysGroup.add(ite.next());
		}

		// ┌ltimo grupo
		result.add(keysGroup);
		
		return result;
	}

	/**
	 * Reads by column label; the index 0 passed on is ignored once a name is given.
	 */
	public Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, String fieldName) throws Exception {
		
		EntityField field = epd.getField();
		return getColumnFromResultSet(rset, epd, field, 0, fieldName);
	}
	
	private Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, EntityField field, int columnIndex) throws Exception {
		return getColumnFromResultSet(rset, epd, field, columnIndex, null);
	}
	
	private Object getColumnFromResultSet(ResultSet rset, EntityPropertyDescriptor epd, EntityField field, int columnIndex, String fieldName) throws Exception {
		
		Object result = null;
		// A non-empty fieldName selects by label, otherwise columnIndex is used.
		boolean utilizarFieldName = StringUtils.getEmptyAsNull(fieldName) != null;
		
		try {
			// Le campo de acordo com o tipo apropriado
			Blob blob;
			switch(field.getType()) {
				case EntityField.TIMESTAMP:

					// Se field ķ um UnixTimeStamp, armazena Timestamp a partir de um inteiro
					if (field.isUnixTimestamp()) {
						// Unix-time fields are stored as seconds, e.g. 1700000000 becomes a
						// Timestamp of 1700000000000 ms.
						result = (utilizarFieldName) ? rset.getBigDecimal(fieldName) : rset.getBigDecimal(columnIndex);
						if (result != null) {
							result = fromUnixTime((BigDecimal) result);
						}
					} else {
						result = (utilizarFieldName) ? rset.getTimestamp(fieldName) : rset.getTimestamp(columnIndex);
					}

					// ś necessßrio truncar os milisegundos para que a data/timestamps
					// lido do banco seja semelhante ao atribuido em memˇria
					if (result != null)
						((Timestamp) result).setTime((((Timestamp) result).getTime() / 1000) * 1000);
					break;
				
				case EntityField.STRING:
					
					// CLOB and NCLOB columns are read whole as text.
					if (isCLOBTypeAtDatabase(epd.getColumnMetadata().getSqlDataType())) {
						// CLOB db
						char[] vc  = getClobFromResultSet( (utilizarFieldName) ? rset.getClob(fieldName) : rset.getClob(columnIndex) );
						if (vc != null)
							result = new String(vc);
					}
					else {
						// String db
						result = (utilizarFieldName) ? rset.getString(fieldName) : rset.getString(columnIndex);
						// databaseType 1: SQL Server
						if (result != null &&
							field.canTrim() && 
							databaseType == 1 &&
							epd.getColumnMetadata().getSqlDataType() == Types.CHAR) {
							result = StringUtils.rtrim((String) result);
							// Evita tratamento futuro com strings vazias
							if (((String)result).length() == 0)
								result = " ";
						}
					}
					
					break;
					
				case EntityField.NUMBER:
					result = (utilizarFieldName) ? rset.getBigDecimal(fieldName) : rset.getBigDecimal(columnIndex);

					// Se field ń vazio quando 0 (zero) e o valor lido ķ 0 (zero), armazena como null
					if (field.isNullWhenZero() && result != null && ((Number) result).longValue() == 0L)
						result = null;
					break;
					
				case EntityField.BLOB:
					blob = (utilizarFieldName) ? rset.getBlob(fieldName) : rset.getBlob(columnIndex);
					// Null or zero-length BLOBs read as null.
					if (blob != null && blob.length() > 0)
						result = blob.getBytes(1, (int) blob.length());
					break;
					
				case EntityField.CLOB:
					// Text stored in a BLOB column is decoded as ISO-8859-1, the charset used when
					// it is written.
					if (epd.getColumnMetadata().getSqlDataType() == Types.BLOB) {
						// Binary CLOB
						blob = (utilizarFieldName) ? rset.getBlob(fieldName) : rset.getBlob(columnIndex);
						if (blob != null) {
							byte[] bytes = (byte[]) blob.getBytes(1, (int) blob.length());
							String s = new String(bytes, "ISO-8859-1");
							result = s.toCharArray();
						}
					}
					else {
						// Char CLOB (default)
						result = getClobFromResultSet( (utilizarFieldName) ? rset.getClob(fieldName) : rset.getClob(columnIndex) );
					}
					break;
					
				default:
					result =  (utilizarFieldName) ? rset.getObject(fieldName) : rset.getObject(columnIndex);
			}
		} catch (Exception e) {
			PersistenceException error = new PersistenceException("Erro ao obter valor da propriedade '" +
					entity.getName() + "->"+ field.getName());
			error.initCause(e);
			throw error;
		}
		
		return result;
	}
	
	private Timestamp fromUnixTime(BigDecimal unixTime) {
		return new Timestamp(unixTime.longValue() * 1000L);
	}

	private char[] getClobFromResultSet(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int)clob.length()];
			// One read() call must return the whole CLOB; a short read is an error. An empty CLOB
			// gives an empty array, not null.
			int charsReaden = reader.read(charArray);
			if (charsReaden > 0) {
				if (charsReaden != (int) clob.length())
					throw new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length()
							+ ", lidos:" + charsReaden + ").");
			}
			result = charArray;
		}
		return result;
	}

	private DataSourceDescriptor getDSDescriptor() {
		try {
			// Created on first use from the entity's data source name.
			if (dataSource == null)
				dataSource = new DataSourceDescriptor(new DataSourceWrapper(entity.getDataSource()), entity.getDataSource());
		} catch (Exception e) {
			PersistenceError error = new PersistenceError("Erro ao inicializar datasource para a entidade " + entity.getName() + ": " + entity.getDataSource());
			error.initCause(e);
			throw error;
		}
		return dataSource;
	}

	public DataSourceDescriptor getDSDescriptorForData() {
		
		// A separate descriptor when the entity names a data source for data; otherwise the main
		// descriptor object is shared.
		if (dataSourceForData == null) {	
			// se tem um datasource específico para carregar dados. Senão usa o mesmo datasource
			if ( entity.getDatasourceForData() != null) {
				final String dsName = entity.getDatasourceForData();
				try {
					dataSourceForData = new DataSourceDescriptor(new DataSourceWrapper(dsName), dsName, 0);
				} catch (Exception e) {
					PersistenceError error = new PersistenceError("Erro ao inicializar datasource de dados para a entidade " + entity.getName() + ": " + dsName);
					error.initCause(e);
					throw error;
				}
			} else {
				dataSourceForData = getDSDescriptor();
			}
		}
		
		return dataSourceForData;
	}
	
	/**
	 * Groups dirty, updateable persistent fields by entity object name; frame slot i is persistent
	 * field i.
	 */
	private Map getDirtyObjects(EntityDataFrame dataFrame) {
		
		Map result = new HashMap();
		boolean[] dirty = dataFrame.getDirty();
		Map persistentFieldsByIndex = sqlProvider.getPersistentFieldsByIndex();
		
		for (int i = 0; i < persistentFieldsByIndex.size(); i++) {
			if (!dirty[i]) 
				continue;
			
			Integer index = new Integer(i);
			EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) persistentFieldsByIndex.get(index);
			EntityField field = fieldDescriptor.getField();
			
			if (!field.isUpdateable())
				continue;
	
			EntityObject object = field.getParentObject();
			Collection dirtyFieldsForObject = (Collection) result.get(object.getName());
			
			if (dirtyFieldsForObject == null) {
				dirtyFieldsForObject = new ArrayList();
				result.put(object.getName(), dirtyFieldsForObject);
			}
			
			dirtyFieldsForObject.add(fieldDescriptor);
		}
		
		return result;
	}

	private FieldProxy getFieldProxy(EntityDAO entityDAO, AbstractBMPEntity bmp, EntityField field) {

		// Cria FieldProxy para evitar carga de campos incorretamente.
		FieldProxy fieldProxy = null;

		// Link values come from the lazy-load descriptor's UID fields in the frame; any null one
		// means the field cannot be loaded yet, and null is returned.
		FieldLazyLoadDescriptor fieldLazyLoadDescriptor = (FieldLazyLoadDescriptor) 
				sqlProvider.getFieldLazyLoadDescriptors().get(field.getName());
		PersistentObjectUID uid = fieldLazyLoadDescriptor.getObjectUID();
		EntityPropertyDescriptor[] uidDescriptors = uid.getFieldDescriptors();
		Object[] dataLink = new Object[uidDescriptors.length];
		Object[] data = bmp.getDataFrame().getData();
		
		for (int i = 0; i < uidDescriptors.length; i++) {
			Object value = data[uidDescriptors[i].getDataFrameIndex()];
			// Se for null, ainda nŲo terß os dados do campo
			if (value == null) 
				return null;

			dataLink[i] = value;
		}
		
		// A partir da PK e do Data Link, o campo pode ser carregado sob demanda
		fieldProxy = new FieldProxy(this, bmp.getPrimaryKey(), field, dataLink);
		
		return fieldProxy;
	}
	
	private String injectLimits(String sqlCommand, JdbcWrapper jdbc) {

		// Input check
		int limit = jdbc.getMaxRows();
		// No limit when max rows is zero or less.
		if ( limit <= 0 )
			return sqlCommand;

		// Add clause at the end of select command
		StringBuffer buf = new StringBuffer(sqlCommand);
		// Asks for one row more than the limit, which lets LimitedResultSetProxy see that more
		// rows existed.
		limit++;
		// databaseType 0: Oracle, 1: SQL Server
		if ( databaseType==0 ) {
			// MySQL also reports dialect 0 here and gets "LIMIT 0,n"; Oracle gets "AND ROWNUM <=
			// n", which expects the SQL to end inside a WHERE clause.
			if (jdbc.getDatabaseVendor().indexOf("mysql")>-1) {
				buf.append(" LIMIT 0,").append(limit);
			} else {
				buf.append(" AND ROWNUM <= ");
				buf.append(limit);
			}
		} else if ( databaseType==1 ) {
			// SQL Server: TOP n is inserted right after a leading SELECT, e.g. "SELECT A" becomes
			// "SELECT TOP 101  A".
			if (sqlCommand.substring(0, 6).toUpperCase().startsWith("SELECT"))
				buf.insert(6, " TOP " +limit+" ");
		}
		
		return buf.toString();
	}

	private EntityPrimaryKey getExternalGeneratedKey(Object[] data, JdbcWrapper jdbc) throws Exception {
		
		PreparedStatement pstm = null;
		
		try {

			// Obt╘m o ObjectUID (seqŁŲncia de fields que representam a PK)
			PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
			EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
	
			// Cria comando de consulta de acordo com os campos da PK
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");
	
			for (int i = 0; i < pkFields.length; i++) {
				if (i > 0)
					buf.append(",");
				buf.append(pkFields[i].getField().getColumn());
			}
	
			buf.append(" FROM ").append(entity.getEntityObject(entity.getMainObject()).getTable());
			// Selects the key columns of the row whose JAPE_ID equals the UID written by
			// getFieldsToPersist; the columns are in PK order, as buildPKsFromResultSet requires.
			buf.append(" WHERE ").append("JAPE_ID").append(" = ?");
			
			pstm = jdbc.getPreparedStatementForSearch(buf.toString());
			pstm.setString(1, (String) data[((EntityPropertyDescriptor)sqlProvider.getPersistentFieldsByName().get("JAPE_ID")).getDataFrameIndex()]);
			
			ResultSet rset = pstm.executeQuery();
			if (!rset.next())
				throw new IllegalStateException("Erro ao recuperar PK gerada externamente para " + entity.getFullName());
			
			Collection c = buildPKsFromResultSet(rset);
			if (c.isEmpty())
				throw new IllegalStateException("Erro ao recuperar PK gerada externamente para " + entity.getFullName());
			
			// The first key read is returned.
			return (EntityPrimaryKey) c.iterator().next();
		} finally {
			if (pstm != null)
				try {
					pstm.close();
				} catch (Exception ignored) {}
		}
	}

	private void injectPKValuesOnStatement(PreparedStatement pstm, Object[] pkValues, int paramIndex) throws Exception {
		
		// Obt╘m o ObjectUID (seqŁŲncia de fields que representam a PK)
		PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
		// Values are bound from paramIndex on in PK order, so callers can place the key after
		// other parameters.
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		
		// Verifica quantidade e elementos
		if (pkValues.length != pkFields.length) 
			throw new PersistenceError("Valor de PK com quantidade de elementos divergente em rela\u00e7\u00e3o \u00e0 entidade: " + entity.getName());
			
		// Injeta parametros na preparedStatement de acordo com o tipo do campo
		for (int i = 0; i < pkValues.length; i++, paramIndex++) {
			EntityField field = pkFields[i].getField();
			
			if (pkValues[i] == null)
				throw new PersistenceError("Elemento '" + i + "' de primary-key com valor nulo na entidade '" + entity.getName() + "'.");
			
			switch (field.getType()) {
				case EntityField.TIMESTAMP:
					pstm.setTimestamp(paramIndex, (Timestamp) pkValues[i]);
					break;
				case EntityField.STRING:
					pstm.setString(paramIndex, pkValues[i].toString());
					break;
				case EntityField.NUMBER:
					Object value = pkValues[i];
					// Numbers given in another type are converted through toString, e.g. Integer 5
					// becomes BigDecimal 5.
					if (!(value instanceof BigDecimal))
						value = new BigDecimal(value.toString());
					pstm.setBigDecimal(paramIndex, (BigDecimal) value);
					break;
				default:
					pstm.setObject(paramIndex, pkValues[i]);
			}
		}
	}

	private void insertReference(RelationshipManager relationshipManager, AbstractBMPEntity bmp, DynamicVO vo) throws Exception {
		
		// Atribui no VO os respectivos valores dos campos relativos ą  referŖncia
		// Ex: para a referŖncia CODEMP, aplicar o valor de EMPRESA.CODEMP no campo da entidade origem
		relationshipManager.applyReferenceValues(bmp, vo);
		
		// Efetua o insert da referŖncia na respectiva entidade
		relationshipManager.invokeCreateEntity(vo);
	}

	/**
	 * Verifica em cada EntityReference se o cascade da mesma inclui a gravańŃo em cascata,
	 * e se inclui, insere os registros transientes da referencia no banco de dados.
	 * @param bmpVO
	 * @param bmp
	 * @throws PersistenceException
	 */
	private void insertReferences(EntityVO bmpVO, AbstractBMPEntity bmp) throws PersistenceException {

		try {
			// Obt╘m o VO descriptor que descreve as propriedades requeridas do VO
			ValueObjectDescriptor voDescriptor = getValueObjectDescriptor("main");
			
			DynamicVO dynVO = (DynamicVO) bmpVO;
			Iterator ite = voDescriptor.getFieldsIterator();
			
			// Para cada field no VO
			while (ite.hasNext()) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();
				EntityReference reference = voFieldDescriptor.getReference();
				
				// Se field ķ referencia com gravańŃo em cascata (bit 4)
				if (reference != null && (reference.getCascade() & 4) > 0) {
					Object referenceData = dynVO.getProperty(reference.getName());
					// ReferŖncia em mem¾ria/insert...
					if (referenceData != null) {
						
						// Obtem relationship manager
						RelationshipManager relationshipManager = getRelationshipManager(reference.getName());
						EntityDAO targetDAO = relationshipManager.getTargetEntityDAO();
						
						// Conforme a multiplicidade da referŖncia
						switch (reference.getRelationType()) {
							
							case 0: // N -> 1
								// Se for Map
								if (referenceData instanceof Map)
									referenceData = buildVOFromMap(targetDAO, (Map)referenceData);

								// Se VO ķ transiente
								if (targetDAO.isTransient((DynamicVO)referenceData))
									insertReference(relationshipManager, bmp, (DynamicVO)referenceData);
								break;
							
							case 1: // 1 -> N
								// Obtem referŖncia em Collection
								Collection listOfValueObjects = null;
								
								// Se ķ Collection
								if (referenceData instanceof Collection)
									listOfValueObjects = (Collection)referenceData;
								else if (referenceData instanceof Map)
									listOfValueObjects = ((Map)referenceData).values();
								else
									throw new IllegalArgumentException("ValueObject com relacionamento 1xN com tipo " +
											"diferente de Collection e Map: '" + entity.getName() + "->" + reference.getName() +
											"' [" + referenceData.getClass().getName() + ']');

								if (listOfValueObjects.size() > 0) {
									Iterator refIte = listOfValueObjects.iterator();
									while (refIte.hasNext()) {
										referenceData = refIte.next();
										
										// Se for Map
										if (referenceData instanceof Map)
											referenceData = buildVOFromMap(targetDAO, (Map)referenceData);
										
										DynamicVO refVO = (DynamicVO) referenceData;

										// Se VO ķ transiente
										if (targetDAO.isTransient(refVO))
											insertReference(relationshipManager, bmp, refVO);
									}
								}
								break;

							default:
								throw new PersistenceError("Tipo de referencia n\u00e3o suportado em '" + entity.getName() + "'");
						}
					}
				}
			}
		}
		catch (Exception e) {
			PersistenceException.throwMe(e);	
		}
	}

	private void invalidateCacheOfOtherEntities() {
		
		// Invalida caches de todas as tabelas relativas ą  entidade atual
		long invalidationTime = System.currentTimeMillis() + 1000L;
		// Each table marks in-memory data sets as modified and stamps every other DAO using it
		// with an invalidation time one second ahead; this DAO is skipped.
		Iterator ite = entityTables.entrySet().iterator();

		while (ite.hasNext()) {
			String tableName = (String) ((Map.Entry) ite.next()).getValue();
			InMemoryDataSet.tableWasModified(tableName);
			
			Collection daosPerTable = EntityDAOLocator.getSingleton().getDAOsPerTable(tableName);
			Iterator ite2 = daosPerTable.iterator();
			while (ite2.hasNext()) {
				EntityDAO dao = (EntityDAO) ite2.next();
				// Skips this DAO, which updateTimestamp already marks as written.
				if (dao != this)
					dao.setLastCacheInvalidateTime(invalidationTime);
			}
		}
	}

	private void invalidateLoadCascadeReferences(AbstractBMPEntity bmp) {
		
		Map references = entity.getEntityReferences();
		RelationshipContainer relationshipContainer = getRelationshipContainer(bmp.getPrimaryKey());
		
		if (relationshipContainer != null) {
			Iterator ite = references.entrySet().iterator();

			while (ite.hasNext()) {
				EntityReference reference = (EntityReference) ((Map.Entry) ite.next()).getValue();

				// Se cardinalidade ķ 1 -> N (1) e a politica de carga ķ 2
				if ( (reference.getRelationType() == 1) && (reference.getLoadPolicy() == 2) ) {
					relationshipContainer.setOneToManyReferenceKeys(reference.getName(), null);
				}
			}
		}
	}

	/**
	 * Null against null is unchanged and null against a value is changed.
	 */
	private boolean isFieldModified(Object oldData, Object newData, DBColumnMetadata metadata) {
		// Trata possibilidade de null
		if (oldData == null) {
			if (newData == null)
				return false;			
		}
		else if (newData != null) {
			// Se ķ um Double ou ķ um BigDecimal # Integer, compara via doubleValue()
			if (metadata.getJapeType() == EntityField.NUMBER &&
			    (metadata.getDecimalDigits() > 0 ||
			     metadata.getSqlDataType() == Types.DOUBLE ||
			     metadata.getSqlDataType() == Types.FLOAT)) {
				// Numeric columns with decimals or floating SQL types compare by double, e.g. 1.50
				// and 1.5 are unchanged.
				return ( ((BigDecimal)oldData).doubleValue() != ((BigDecimal)newData).doubleValue() );
			}
			// Otherwise equals decides, so BigDecimal 1.0 and 1.00 count as different because
			// their scales differ.
			if (oldData.equals(newData)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Reads one row by key on the data connection, reusing a cached statement on reusable
	 * connections, and stores it in the bean's frame.
	 */
	private void loadFromDatabase(AbstractBMPEntity bmp) throws Exception {

		JdbcWrapper jdbcWrapper = buildJdbcWrapper(true);
		try {
			jdbcWrapper.openSession();
			log(sqlProvider.getLoadEntitySQL());
			String cacheKey = entity.getName()+".loadFromDatabase";
			boolean useStatementCache = jdbcWrapper.getConnection() instanceof ReusableConnection;
			PreparedStatement pstm = null;
			if ( useStatementCache ) {
				pstm = (PreparedStatement) ((ReusableConnection) jdbcWrapper.getConnection()).getStatementFromCache(cacheKey);
			}
			if ( pstm==null ) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(sqlProvider.getLoadEntitySQL());
				if ( useStatementCache ) {
					((ReusableConnection) jdbcWrapper.getConnection()).addStatementToCache(cacheKey, (AutoCloseableStatement) pstm);					
				}
			}

			// Injeta campos de PK na preparedStatement (do prˇprio objeto)
			Object[] pkValues = bmp.getPrimaryKey().getValues();
			
			injectPKValuesOnStatement(pstm, pkValues, 1);
			ResultSet rset = pstm.executeQuery();

			// Se nŲo encontrou o item,
			if (!rset.next())
				throw new NoSuchRowAtDatabaseError("Erro ao carregar entidade '" + entity.getName() + "' do banco de dados: " + bmp.getPrimaryKey());
			
			// Obtł do buffer o array de dados, ou cria se ainda nŲo existe.
			Object[] data = bmp.getDataFrame().getData();
			// Reuses the frame's array if the bean already has one.
			if (data == null)
				data = new Object[dataFrameWidth];

			fillDataArrayFromResultSet(rset, data);
			bmp.getDataFrame().setData(data); // Atribui o array (esta operańŲo gera evento para os elementos ouvintes)
			rset.close();
			bmp.setPkHasChanged(false);	// PK foi lida do BD... nŃo foi alterada

			if ( useStatementCache ) {
				// Clean Statement for next use.
				pstm.clearParameters();
				pstm.clearWarnings();
			}

		} catch (SQLException e) {
			// When the metadata lists columns the table lacks, the SQL error becomes a
			// PersistenceRecoverableException.
			if (missingDatabaseColumns(jdbcWrapper)) {
				PersistenceRecoverableException error = new PersistenceRecoverableException();
				error.initCause(e);
				throw error;
			} else {
				PersistenceException.throwMe(e);
			}
		} finally {
			jdbcWrapper.closeSession();
		}
	}


    private Collection populateLoadOnFindCache(ResultSet rset, boolean buildPKList) throws Exception {

        // The column count must equal persistent plus SQL-typed transient fields, plus one for the
        // NUM__ column of paginated queries.
        ResultSetMetaData rsetMeta= rset.getMetaData();

        int persistentFieldsCount = sqlProvider.getPersistentFieldsByName().size();
        int transientFieldsSqlTypeCount = sqlProvider.getTransientFieldsSqlTypeByName().size();

        FinderWrapper finder = (FinderWrapper) currentFinder.get();
        FinderWrapper.Pagination pagination = null;
        if (finder != null) {
            pagination = finder.getPagination();
        }

        //Se for uma consulta paginada controlada adiciona uma coluna a mais
        if(pagination != null) {
            if (rsetMeta.getColumnCount() != persistentFieldsCount + transientFieldsSqlTypeCount + 1) {
                throw new PersistenceError("Conjunto de resultados com largura (" + rsetMeta.getColumnCount() + ") diferente do EntityDataFrame (" + persistentFieldsCount + "): " + entity.getName());
            }
        } else {
            if (rsetMeta.getColumnCount() != persistentFieldsCount + transientFieldsSqlTypeCount) {
                throw new PersistenceError("Conjunto de resultados com largura (" + rsetMeta.getColumnCount() + ") diferente do EntityDataFrame (" + persistentFieldsCount + "): " + entity.getName());
            }
        }

        Map dataFramesCache = new HashMap();

        Collection listOfPrimaryKeys = null;
        if (buildPKList) {
            listOfPrimaryKeys = new ArrayList();
        }

        // Starts at the current row; with pagination it stops at pageSize rows and sets morePage
        // when a further row exists, e.g. size 10 with 11 rows read keeps 10.
        int rowCounter = 0;
        do {
            //Verifica se estamos em uma consulta paginada e seta o fim da página
            if(pagination != null && rowCounter >= pagination.getPageSize()) {
                pagination.setMorePage(true);
                break;
            }
            Object[] dataArray = new Object[dataFrameWidth];
            fillDataArrayFromResultSet(rset, dataArray);

            EntityPrimaryKey key = buildPrimaryKey(dataArray);
            dataFramesCache.put(key, dataArray);

            if (buildPKList) {
                listOfPrimaryKeys.add(key);
            }

            rowCounter++;
        } while (rset.next());

        // Rows go to the session cache when a session exists, otherwise they replace this thread's
        // cache map.
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().addToLoadOnFindCache(entity, dataFramesCache);
        } else {
            loadOnFindCache.set(dataFramesCache);
        }

        return listOfPrimaryKeys;
    }
    

    /**
     * Reads JDBC metadata for every table of the entity and builds a DBColumnMetadata per field:
     * size, scale, SQL type, nullability, default, identity on SQL Server, foreign-key flag and
     * script flag.
     */
    private void populateRuntimeMetadata() throws Exception {
        JdbcWrapper jdbc = null;

        try {
            Map fieldsByColumn = sqlProvider.getPersistentFieldsByColumn();

            jdbc = buildJdbcWrapper();
            jdbc.openSession();

            Connection conn = jdbc.getConnection();
            DatabaseMetaData md = conn.getMetaData();

            // The configuration provider runs before any metadata is read.
            execRuntimeConfig(conn);

            String schemaName = getSchemaName(md);
            entityTables = Collections.synchronizedMap(new HashMap());

            //Percorre todas as entidades e pega os metadados de cada uma
            Map entityObjects = entity.getEntityObjects();
            log("schema name="+schemaName);
            Iterator entityIter = entityObjects.entrySet().iterator();
            while (entityIter.hasNext()) {
                EntityObject entityObject = (EntityObject) ((Map.Entry)entityIter.next()).getValue();
                String table = entityObject.getTable().toUpperCase();
                entityTables.put(table, table);

                log("getting metadata for table " + table);

                Map foreingKeys = new HashMap();
                // Imported keys give the foreign-key columns of the table.
                ResultSet rset = md.getImportedKeys(null, schemaName, table);

                while (rset.next()) {
                    foreingKeys.put(rset.getString("FKCOLUMN_NAME"), null);
                }
                rset.close();

                
                //get metadata for columns of this table
                rset = md.getColumns(null, schemaName, table, null);
                // A table that metadata reports no columns for, e.g. a wrong schema or name, stops
                // initialization.
                if (!rset.next()) {
                    throw new PersistenceError("JAPE não conseguiu obter informações no banco de dados sobre a entidade '" + entity.getName() + "'.");
                }
                Map autoIncCols = null;
                if (databaseType == 1) {
                    autoIncCols = getAutoIncColumnByName(table, jdbc);
                }
                do {
                    String columnName = rset.getString("COLUMN_NAME").toUpperCase();
                    StringBuffer fullColumnName = new StringBuffer(entityObject.getName());
                    fullColumnName.append('.');
                    fullColumnName.append(columnName);
                    EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) fieldsByColumn.get(fullColumnName.toString());
                    
                    if(descriptor != null) {
                        DBColumnMetadataImpl metadata = new DBColumnMetadataImpl();
                        
                        String defValue = StringUtils.getEmptyAsNull(rset.getString("COLUMN_DEF"));
                        metadata.setColumnSize(rset.getInt("COLUMN_SIZE"));
                        metadata.setDecimalDigits(rset.getInt("DECIMAL_DIGITS"));
                        metadata.setSqlDataType(rset.getShort("DATA_TYPE"));
                        if (databaseType == 1) {
                        	metadata.setIdentity(autoIncCols.containsKey(columnName));
                        }
                        
                        descriptor.setColumnMetadata(metadata);
                        
                        EntityField field = descriptor.getField();
                        
                        // Oracle text fields on CLOB or long columns: the size is set to 4000
                        // unless the field's user map sets trimlongfield to false, and then a size
                        // of 0 becomes unlimited.
                        if (databaseType==0 && field.getType() == 1 && (
                            		isCLOBTypeAtDatabase(metadata.getSqlDataType()) || isLongCharTypeAtDatabase(metadata.getSqlDataType()))) {
                        	//Todos os valores são truncados para 4000, até prova do contrário
                        	boolean trim = true;
                        	Object userObj = field.getUserObject();
                        	if (userObj instanceof Map && ((Map) userObj).containsKey("trimlongfield")) {
                        		trim = (Boolean) ((Map)userObj).get("trimlongfield"); 
                        	}
                        	if (trim) {
                        		metadata.setColumnSize(4000);	
                        	} else if (metadata.getColumnSize() == 0) {
                        		metadata.setColumnSize(Integer.MAX_VALUE);
                        	}
                        }

                        if(!field.isTransient() && foreingKeys.containsKey(columnName)) {
                            descriptor.setForeingKey(true);
                        }

                        metadata.setJapeType(field.getType());

                        // LOB types get no default.
                        if (defValue != null && descriptor.getField().getType() != 4 && descriptor.getField().getType() != 3) {
                            metadata.setDefaultValue(buildDefaultValue(descriptor.getField(), defValue.trim()));
                        }

                        //se existir expressão script para este campo
                        if(StringUtils.getEmptyAsNull(field.getExpression()) != null) {
                            // Fields with an expression are registered with the script evaluator
                            // and flagged as scripted.
                            scriptEvaluer.addField(descriptor);
                            metadata.setScripted(true);
                        }

                        // IS_NULLABLE "NO" means not nullable; any other value counts as nullable.
                        metadata.setNullable(!rset.getString("IS_NULLABLE").trim().equalsIgnoreCase("NO"));

                        log(field.getName() + ": nullable=" + metadata.isNullable() + ", default=[" + metadata.getDefaultValue() + "]");

                        if (Boolean.valueOf(System.getProperty("jape.dump.metadata"))) {
                            log(fullColumnName + ": type=" + metadata.getSqlDataType() + ", size=" + metadata.getColumnSize() + ", dec=" + metadata.getDecimalDigits() + ", japeType=" + metadata.getJapeType());
                        }
                    }
                    
                    
                } while (rset.next());
                JdbcUtils.closeResultSet(rset);
            }

            // Transient fields get metadata from their own declaration: each is nullable and has
            // no default.
            Map transientFields = sqlProvider.getTransientFieldsByName();

            Iterator transientIter = transientFields.entrySet().iterator();
            while(transientIter.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor)((Map.Entry)transientIter.next()).getValue();
                EntityField field = pd.getField();
                DBColumnMetadataImpl cmd = new DBColumnMetadataImpl();
                cmd.setColumnSize(field.getSize());
                cmd.setJapeType(field.getType());
                cmd.setSqlDataType((short)field.getSqlType());
                cmd.setNullable(true);
                cmd.setDefaultValue(null);

                //se existir uma sqlExpression então não deve ser atualizado
                if (!pd.isSqlExpression() && StringUtils.getEmptyAsNull(field.getExpression()) != null) {
                    scriptEvaluer.addField(pd);
                    cmd.setScripted(true);
                }
                
                pd.setColumnMetadata(cmd);
            }

            // Fields still without metadata are only logged; the others are checked for type
            // compatibility.
            Iterator allFieldsIter = sqlProvider.getAllFieldsByName().entrySet().iterator();
            while(allFieldsIter.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor)((Map.Entry)allFieldsIter.next()).getValue();
                if (pd.getColumnMetadata() == null) {
                    logAnyway("Metadados para '" + entity.getName() +"->"+ pd.getField().getName() + "' não inicializados. [Tabela= " + pd.getField().getParentObject().getTable() +"]");
                } else {
                    assertFieldType(pd);
                }
            }

            Map allFields = sqlProvider.getAllFieldsByName();
            Iterator referenceIter = entity.getEntityReferences().entrySet().iterator();
            while(referenceIter.hasNext()) {
                EntityReference reference = (EntityReference)((Map.Entry)referenceIter.next()).getValue();

                String condition = StringUtils.getEmptyAsNull(reference.getCondition());

                if(condition != null) {
                    scriptEvaluer.addReference(reference);
                }

                // Each local link field learns which references use it.
                Iterator linkIter = reference.getMembers().iterator();
                while(linkIter.hasNext()) {
                    ReferenceLink link = (ReferenceLink) linkIter.next();
                    if(StringUtils.getEmptyAsNull(link.getLocalField()) != null) {
                        EntityPropertyDescriptor fd = (EntityPropertyDescriptor)allFields.get(link.getLocalField());
                        if(fd == null) throw new Exception(entity.getName() +": ReferenceLink não encontrado: "+ link.getLocalField());
                        fd.addReference(reference);
                    }
                }
            }

            // The main table's DDL time is kept so missingDatabaseColumns can skip its check while
            // the table is unchanged.
            lastDDLForMainTable = getLastDDL(jdbc);
            EntityDAOLocator.getSingleton().registryTableUses(this);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    private void execRuntimeConfig(Connection c) throws Exception{
        // The provider class is resolved once and shared by all DAOs through the static field.
        if (entityConfigProvider == null) {
            String clazz = StringUtils.getEmptyAsNull(Jape.getSingleton().getParameter("entity.config.provider.impl"));
            if (clazz != null) {
                entityConfigProvider = (EntityConfigurationProvider) ClasspathUtils.getClassFromContextClassLoader(clazz).newInstance();
            }
        }
        if (entityConfigProvider != null) {
            entityConfigProvider.configureDAO(c, this);
            useStoredProcedureToQuery = entityConfigProvider.useStoredProcedureToQuery(c, entity);
            reloadAfterWrite = entityConfigProvider.reloadEntityAfterWrite(c, entity);
        }
    }
    

    private boolean isCLOBTypeAtDatabase(int sqlType) {
    	return sqlType == Types.NCLOB || sqlType == Types.CLOB;
    }
    
    private boolean isLongCharTypeAtDatabase(int sqlType) {
    	return sqlType == Types.LONGVARCHAR || sqlType == Types.LONGNVARCHAR;
    }


    private long getLastDDL(JdbcWrapper jdbc) throws Exception {
        long result = 0;

        // Only Oracle: LAST_DDL_TIME from user_objects for the main table; other dialects return
        // 0.
        if (databaseType == 0) {
            EntityObject mainObj = (EntityObject) entity.getEntityObject(entity.getMainObject());

            // Within a session the value is cached in a session property per table, so repeated
            // checks run a single query.
            if (JapeSession.hasCurrentSession()) {
                Long lastDDL = (Long) JapeSession.getProperty("jape.internals.lastddl." + mainObj.getTable().toUpperCase());
                if (lastDDL != null) {
                    return lastDDL;
                }
            }

            PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT LAST_DDL_TIME FROM user_objects WHERE UPPER(object_name) = ?");
            pstm.setString(1, mainObj.getTable().toUpperCase());
            ResultSet rset = pstm.executeQuery();
            // No matching object leaves 0.
            if (rset.next()) {
                result = rset.getTimestamp(1).getTime();
            }
            pstm.close();

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty("jape.internals.lastddl." + mainObj.getTable().toUpperCase(), new Long(result));
            }
        }

        return result;
    }

    /**
     * Keys are bound one after another, e.g. two-member keys K1 and K2 fill parameters 1–2 and
     * 3–4.
     */
    private void populateStatementWithManyKeys(PreparedStatement pstm, Collection notAtCacheList) throws Exception {
        int parameterIndex = 1;
        Iterator keyIter = notAtCacheList.iterator();
        while(keyIter.hasNext()) {
            EntityPrimaryKey key = (EntityPrimaryKey)keyIter.next();
            Object[] pkvalues = key.getValues();
            injectPKValuesOnStatement(pstm, pkvalues, parameterIndex);
            parameterIndex += pkvalues.length;
        }
    }

    private void processTransientFields(AbstractBMPEntity bmp) throws Exception {
        processTransientFields(bmp, false);
    }

    private void processTransientFields(AbstractBMPEntity bmp, boolean onlyVolatileFields) throws Exception {
        // Entities without transient fields skip the script evaluator entirely.
        if (!hasTransientFields) {
            return;
        }

        //faz eval nos Transient Fields
        scriptEvaluer.evalTransientFields(bmp, onlyVolatileFields);
    }
    


    private void registryLoad(AbstractBMPEntity bmp) {
        ResourceLock.LockHandle hnd = null;
        try{
            // Under a lock on the instance manager: drop cached VOs, add to the instance cache
            // when enabled, mark valid and stamp the load time.
            hnd = ResourceLock.getLockOnObjectReference(instanceManager, 60000);
            bmp.invalidateVOCache();
            invalidateLoadCascadeReferences(bmp);
            if (useInstanceCache) {
                bmpInstanceCache.add(bmp);
            }
            bmp.setValid(true);
            bmp.setLastLoadTime(System.currentTimeMillis());
        } finally {
            ResourceLock.release(hnd);
        }
    }

    private void registryTXUpdate() {
        try {
            // Each table is recorded as updated in the current transaction, which
            // hasAnyTableUpdatedOnTX reads.
            Iterator tableIter = entityTables.entrySet().iterator();
            while(tableIter.hasNext()) {
                String tableName = (String)((Map.Entry)tableIter.next()).getValue();
                TXUpdateRegistry.registryTableUpdate(tableName);
            }
        } catch(Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    private void registryUpdate(AbstractBMPEntity bmp) {
        //noop
    }

    private void removeFromNewEntityList(AbstractBMPEntity bmp) {
        synchronized(newEntityList) {
            newEntityList.remove(bmp.getPrimaryKey());
        }
    }

    /**
     * Moves LOB descriptors out of the given collection, which is changed in place, into the
     * returned one: types 3 and 4, and strings on CLOB columns.
     */
    private Collection removeLongTypeDescriptors(Collection notNullPersistentFields) {
        Collection result = new ArrayList();
        Iterator descriptorIter = notNullPersistentFields.iterator();

        while(descriptorIter.hasNext()) {
            EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor)descriptorIter.next();
            int type = descriptor.getField().getType();
            if ((type == 4 || type == 3) || 
            		(type == 1 && isCLOBTypeAtDatabase(descriptor.getColumnMetadata().getSqlDataType()))) {
                descriptorIter.remove();
                result.add(descriptor);
            }
        }

        return result;
    }

    public void runKeyGenerationTask(EntityVO vo, JdbcWrapper jdbcWrapper) throws PersistenceException {
        runKeyGenerationTask(vo, null, jdbcWrapper);
    }

    private void runKeyGenerationTask(EntityVO vo, EntityDataFrame dataFrame, JdbcWrapper jdbcWrapper) throws PersistenceException {
        // No generator configured means there is nothing to do.
        if (entityKeyGenerator == null) {
            return;
        }

        Object value = null;
        try {
            KeyGenerator generator = getKeyGeneratorInstance();
            // The transaction lock is taken before the generator's monitor.
            if (mustUseKeyGenTXLock()) {
                registryKeygenLock((DynamicVO) vo);
            }
            synchronized (generator) {
            	boolean keyWasGenerated = false;
                // In a fake transaction with an undoable generator, a single numeric key member
                // gets a session-local fake value instead of calling the generator.
                if (GENERATE_FAKE_NUMERIC_KEY && keygenIsUndoable() && JapeSession.hasCurrentSession() && JapeSession.getCurrentSession().isFakeTransaction()) {
                	PersistentObjectUID objectUID = sqlProvider.getPkObjectUID();
					EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
					if (pkFields != null && pkFields.length == 1 && pkFields[0].getField().getType() == 2) {
						//short-circuit gerador de chaves
						value = generateFakeNumericKeyValue(pkFields[0]);
						keyWasGenerated = true;
					}
				} 
                if (!keyWasGenerated) {
                	value = generator.generateKey(new KeyGenerateEvent(this, jdbcWrapper, vo));
                }
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

        // A generator returning null is an error.
        if(value == null){
            throw new PersistenceException("Geração de chave automática não retornou um valor válido para a entidade '" + entity.getName() + "'.");
        }
        // The value is set on the VO and, when a frame is given, in the key member's slot.
        EntityPropertyDescriptor bindField = (EntityPropertyDescriptor) sqlProvider.getPersistentFieldsByName().get(entityKeyGenerator.getKeyMember());
        ((DynamicVO) vo).setProperty(bindField.getField().getName(), value);
        if (dataFrame != null) {
            Object[] data = dataFrame.getData();
            data[bindField.getDataFrameIndex()] = value;
        }
    }

	private Object generateFakeNumericKeyValue(EntityPropertyDescriptor epd) {
		JapeSession thisSession = JapeSession.getCurrentSession();
		String txPropName = "fake_tx.last.pk_value:" + entity.getFullName();
		BigDecimal lastValue = (BigDecimal)thisSession.getTxProperty(txPropName);
		BigDecimal result = null;
		// Each call adds 1 to the last value kept in the transaction; the first starts at the
		// column's lowest value, e.g. Oracle size 5 gives -99999, then -99998.
		if (lastValue != null) {
			result = lastValue.add(BigDecimal.ONE);
		} else {
			//A primeira da transação começa com o menor valor que a coluna comporta
			int datalen = epd.getColumnMetadata().getColumnSize();
			if (databaseType == 0) {
				result = new BigDecimal("-" + StringUtils.replicate("9", datalen));
			} else if (databaseType == 1) {
				DBColumnMetadata dbcm = epd.getColumnMetadata();
				switch (dbcm.getSqlDataType()) {
					case Types.NUMERIC:
					case Types.DECIMAL:
						result= new BigDecimal("-" + StringUtils.replicate("9", datalen));
						break;
					case Types.INTEGER:
						result= BigDecimal.valueOf(Integer.MIN_VALUE);
						break;
					case Types.SMALLINT:
						result= BigDecimal.valueOf(Short.MIN_VALUE);
						break;
					default:
						throw new IllegalStateException("generateFakeNumericKeyValue() + SQLServer não preparado para coluna do tipo: " + dbcm.getSqlDataType());
				}
			} else {
				throw new IllegalStateException("generateFakeNumericKeyValue() não preparado para esse banco de dados: " + databaseType);
			}
		}
		thisSession.addTxProperty(txPropName, result);
		return result;
	}

	private void setTypedSqlParameter(PreparedStatement pstm, int paramIndex, Object paramValue) throws Exception {
        // NullParameter binds SQL NULL with its own type; a plain null is rejected.
        if(paramValue == null) throw new PersistenceError("Erro interno: PreparedStatement com parâmetro nulo na entidade '" + entity.getName() + "'.");

        if(paramValue instanceof String) {
            pstm.setString(paramIndex, (String)paramValue);
        } else if(paramValue instanceof BigDecimal) {
            pstm.setBigDecimal(paramIndex, (BigDecimal) paramValue);
        } else if (paramValue instanceof Timestamp) {
            pstm.setTimestamp(paramIndex, (Timestamp) paramValue);
        } else if (paramValue instanceof NullParameter) {
            pstm.setNull(paramIndex, ((NullParameter)paramValue).getSQLType());
        } else {
            pstm.setObject(paramIndex, paramValue);
        }
    }

    private void syncWithDatabase(AbstractBMPEntity bmp) throws Exception {
        // Reloads from the database, bypassing load-on-find, when the transaction wrote any of
        // this entity's tables or the bean is invalid.
        if(hasAnyTableUpdatedOnTX()) {
            loadObject(bmp, true);
        } else {
            if(!bmp.isValid()) {
                loadObject(bmp, true);
            }
        }
    }

    private void touchReferences() throws Exception {
        Map refMap = entity.getEntityReferences();
        Iterator referenceIter = refMap.entrySet().iterator();
        while(referenceIter.hasNext()) {
            EntityReference ref = (EntityReference)((Map.Entry)referenceIter.next()).getValue();
            
            try {
                // Each failure is logged per reference and the walk goes on.
                getRelationshipManager(ref.getName());
            } catch (Exception e) {
                logAnyway("'" + ref.getName() + "' não pôde ser resolvida.");
            }
        }
        // Set even if some references failed, so the walk is not repeated until refreshRelations.
        touchedReferences = true;
    }


	/**
	 * Writes LOB columns by selecting them for update and updating through the result set. A null
	 * locator cannot be written into, so pass 1 stores an empty LOB for it and a second pass
	 * writes the data into those columns.
	 */
	private void updateLOBColumns(JdbcWrapper jdbcWrapper,
			Collection descriptors, Object[] uidValues, Object[] data,
			String whereFragment) throws Exception {

		Collection descriptorsList = descriptors;
		int pass = 1;

		do {
			log("Updating LOB columns, pass " + pass);

			PreparedStatement pstm = jdbcWrapper.getPreparedStatement(
					getLongTypesRetrieveSql(descriptorsList, whereFragment),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			// Values bind in order to the ? markers of the where fragment.
			for (int i = 0; i < uidValues.length; i++) {
				pstm.setObject(i + 1, uidValues[i]);
			}

			ResultSet rset = pstm.executeQuery();
			Collection emptyLobs = new ArrayList();

			if (rset.next()) {
				int columnIndex = 1;
				Iterator ite = descriptorsList.iterator();

				while (ite.hasNext()) {
					EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite
							.next();
					EntityField field = descriptor.getField();
					Object fieldData = data[descriptor.getDataFrameIndex()];
					int fieldType = field.getType();

					// Texto gravado em coluna CLOB é tratado como texto longo
					if (fieldType == 1
							&& isCLOBTypeAtDatabase(descriptor
									.getColumnMetadata().getSqlDataType())) {
						// CLOB-backed strings are written as char data.
						fieldType = 4;
						if (fieldData != null) {
							fieldData = ((String) fieldData).toCharArray();
						}
					}

					if (fieldType == 4) {
						boolean dataIsNull = (fieldData == null) || (((char[]) fieldData).length <= 0);

						if (descriptor.getColumnMetadata().getSqlDataType() == Types.BLOB) {
							byte[] dataAsBytes = null;

							if (!dataIsNull) {
								String s = new String((char[]) fieldData);
								dataAsBytes = s.getBytes("ISO-8859-1");
							}

							updateBlobColumnOnResultSet(dataAsBytes, rset,
									columnIndex, pass, emptyLobs, descriptor);
						} else {
							Clob clob = null;

							if (!dataIsNull) {
								clob = rset.getClob(columnIndex);

								if (clob == null) {
									if (pass != 1) {throw new PersistenceError(
											"Segundo passo em atualização de CLOB com valor nulo.");
									}
									clob = buildEmptyClob();
									emptyLobs.add(descriptor);
								} else {
									writeToCLOB(clob, (char[]) fieldData);
								}
							}

							// Null or empty text stores SQL NULL.
							rset.updateClob(columnIndex, clob);
						}
					} else if (fieldType == 3) {
						updateBlobColumnOnResultSet(fieldData, rset,
								columnIndex, pass, emptyLobs, descriptor);
					} else {
						throw new PersistenceError(
								"Erro ao inserir tipos longos, coluna não longa na lista de colunas em '"
										+ entity.getName() + "': "
										+ field.getName());
					}

					columnIndex++;
				}

				// Saves the row with the new locators before a further pass reads them back.
				rset.updateRow();
			} else {
				throw new PersistenceError(
						"Erro ao atualizar tipos longos, entidade '"
								+ entity.getName() + "' não encontrada.");
			}

			rset.close();

			// Only columns that received an empty LOB are repeated; on pass 2 they must all have
			// locators.
			if (emptyLobs.size() > 0) {
				descriptorsList = emptyLobs;
				pass++;
			} else {
				break;
			}
		} while (true);

	}

	private void updateBlobColumnOnResultSet(Object fieldData, ResultSet rset,
			int columnIndex, int pass, Collection emptyLobs,
			EntityPropertyDescriptor descriptor) throws Exception {
		Blob blob = null;

		// Null or empty data stores SQL NULL.
		if ((fieldData != null) && (((byte[]) fieldData).length > 0)) {
			blob = rset.getBlob(columnIndex);

			if (blob == null) {
				if (pass != 1) {throw new PersistenceError(
						"Segundo passo em atualização de BLOB com valor nulo.");
				}
				blob = buildEmptyBlob();
				emptyLobs.add(descriptor);
			} else {
				writeToBLOB(blob, (byte[]) fieldData);
			}
		}

		rset.updateBlob(columnIndex, blob);
	}

	private void checkDatabaseTX(boolean isBefore, JdbcWrapper jdbcWrapper)
			throws Exception {

		// Only SQL Server with the session property br.com.jape.att.trace.valid.tx set:
		// XACT_STATE() must be 1 (an active transaction) before and after the statement.
		if (databaseType == 1) {
			// Valida o estado da transação no SQL Server
			Object validadeThisSession = JapeSession
					.getProperty("br.com.jape.att.trace.valid.tx");

			if ((validadeThisSession != null)
					&& ((Boolean) validadeThisSession).booleanValue()) {
				PreparedStatement pstm = jdbcWrapper
						.getPreparedStatementForSearch("SELECT XACT_STATE()");

				ResultSet rs = pstm.executeQuery();

				if (rs.next()) {
					if (rs.getInt(1) != 1) {throw new Exception(
							entity.getName()
									+ ": "
									+ (isBefore ? "Transação não está ativa no banco de dados."
											: "A transação foi finalizada por um processo externo ao sistema (talvez uma trigger)."));
					}
				}

				pstm.close();
			}
		}
	}

	private boolean updateObject(String objectName,
			EntityDataFrame dataFrame, Collection dirtyFields,
			JdbcWrapper jdbcWrapper, AbstractBMPEntity bmp)
			throws Exception {
		Collection dirtyLongTypes = null;

		// Oracle below version 10: LOB fields are removed from the UPDATE and written afterwards.
		if (isOracle() && (databaseVersion < 10)) {
			dirtyLongTypes = removeLongTypeDescriptors(dirtyFields);
		}

		UpdateCommand updateCommand = (UpdateCommand) sqlProvider
				.getUpdateCommands().get(objectName);
		Object[] data = dataFrame.getData();
		PersistentObjectUID objectUID = updateCommand.getObjectUID();
		boolean isPrimaryKeyUID = objectUID.getObjectName().equals(
				entity.getMainObject());
		EntityPropertyDescriptor[] uidDescriptors = objectUID
				.getFieldDescriptors();
		Object[] uidValues = new Object[uidDescriptors.length];
		boolean wasUpdated = false;

		// Para a chave primária, o WHERE usa os valores de bmp.getPrimaryKey().
		if (isPrimaryKeyUID) {
			// The main object's WHERE uses the bean's stored key, so an UPDATE that changes key
			// columns still finds the old row.
			uidValues = bmp.getPrimaryKey().getValues();
		} else {
			// Other objects take their UID values from the frame.
			for (int i = 0; i < uidDescriptors.length; i++) {
				uidValues[i] = data[uidDescriptors[i].getDataFrameIndex()];

				if (uidValues[i] == null) {
					throw new PersistenceError(
							"Campo de um PersistentObjectUID com valor nulo na entidade "
									+ entity.getName());
				}
			}
		}

		if (dirtyFields.size() > 0) {
			wasUpdated = true;

			StringBuffer sqlCommandBuf = new StringBuffer(updateCommand
					.getSqlCommand());
			StringBufferUtil.replaceString("{field-list}",
					getFieldsForUpdateSql(dirtyFields), sqlCommandBuf, false);
			log(sqlCommandBuf.toString());

			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch(sqlCommandBuf.toString());

			int parameterIndex = 1;
			boolean pkFieldModified = false;

			Iterator ite = dirtyFields.iterator();

			while (ite.hasNext()) {
				EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) ite
						.next();
				Object fieldData = data[descriptor.getDataFrameIndex()];
				EntityField field = descriptor.getField();

				// A dirty key member on the main object invalidates the bean and flags the key
				// change.
				if (descriptor.isPrimaryKey()) {
					pkFieldModified = true;
				}

				if (field.getType() == 3) {
					pstm.setBytes(parameterIndex++, (byte[]) fieldData);
				} else if (field.getType() == 4) {
					if (fieldData != null) {
						pstm.setCharacterStream(parameterIndex++,
								new CharArrayReader((char[]) fieldData),
								((char[]) fieldData).length);
					} else {
						pstm.setCharacterStream(parameterIndex++, null, 0);
					}
				} else {
					// Unix-time binds as BigDecimal (setter key 2), date-only as java.sql.Date
					// (setter key 5), everything else by field type.
					Method setter = null;

					if (field.isUnixTimestamp()) {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(2));

						if (fieldData != null) {
							fieldData = toUnixTime((Timestamp) fieldData);
						}
					} else if (isDateOnly(field)) {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(5));

						if (fieldData != null) {
							Date dt = new Date(((Timestamp) fieldData)
									.getTime());
							fieldData = dt;
						}
					} else {
						setter = (Method) preparedStatementSetterMethods
								.get(new Integer(field.getType()));
					}

					if (setter == null) {
						throw new PersistenceError(
								"Método setter não encontrado para o tipo de dado "
										+ field.getType());
					}

					setter.invoke(pstm, new Object[] {
							new Integer(parameterIndex++), fieldData });
				}
			}

			if (isPrimaryKeyUID && pkFieldModified) {
				removeBMPFromCache(bmp);
				bmp.setValid(false);
				bmp.setPkHasChanged(true);
				updateTimestamp();
			}

			// UID values follow the SET values; numeric members also accept String, e.g. "10".
			for (int i = 0; i < uidValues.length; i++) {
				switch (uidDescriptors[i].getField().getType()) {
				case 2:

					BigDecimal bd = null;

					if (uidValues[i] instanceof BigDecimal) {
						bd = (BigDecimal) uidValues[i];
					} else if (uidValues[i] instanceof String) {
						bd = new BigDecimal((String) uidValues[i]);
					} else {
						throw new PersistenceError(entity.getName()
								+ " -> "
								+ uidDescriptors[i].getField().getName()
								+ ": Impossível converter para número: "
								+ uidValues[i]);
					}

					pstm.setBigDecimal(parameterIndex++, bd);
					break;
				default:
					pstm.setObject(parameterIndex++, uidValues[i]);
					break;
				}
			}

			checkDatabaseTX(true, jdbcWrapper);
			int linesAfected = pstm.executeUpdate();
			checkDatabaseTX(false, jdbcWrapper);

			// After a main-object update the row is looked up by the old key; when it is gone,
			// e.g. the key changed, the bean is marked invalid and removed.
			if (isPrimaryKeyUID
					&& !entityExistsAtDatabase(bmp.getPrimaryKey(), jdbcWrapper)) {
				bmp.setValid(false);
				bmp.setObjectWasRemoved(true);
			}

			String errorMsg = null;

			// A zero update count is an error except on SQL Server.
			if ((linesAfected == 0) && (databaseType != 1)) {
				errorMsg = new String(
						"Objeto não encontrado. [LastUpdateCount = 0]");
			}

			if (errorMsg != null) {
				PersistenceException excp = new PersistenceException("'"
						+ entity.getName() + "->" + objectName
						+ "' não pôde ser atualizado, " + errorMsg);
				excp.initCause(pstm.getWarnings());
				throw excp;
			}
		}

		if ((dirtyLongTypes != null) && !dirtyLongTypes.isEmpty()) {
			wasUpdated = true;
			updateLOBColumns(jdbcWrapper, dirtyLongTypes, uidValues, data,
					updateCommand.getWhereFragment());
		}

		if (wasUpdated) {
			registryUpdate(bmp);
		}

		return wasUpdated;
	}

	private BigDecimal toUnixTime(Timestamp d) {
		// Integer division drops milliseconds, e.g. 1999 ms becomes 1 s.
		return new BigDecimal(d.getTime() / 1000);
	}

	private void updateTimestamp() {
		lastEntityUpdate = System.currentTimeMillis() + 1000; // um segundo à frente do momento atual
	}

	private void writeToBLOB(Blob blob, byte[] byteArray) {
		try {
			// Oracle: trim to 0 and stream the bytes through the driver's getBinaryOutputStream by
			// reflection; SQL Server: setBytes at position 1.
			switch (databaseType) {
			case 0:

				Class clazz = ClasspathUtils
						.getClassFromContextClassLoader("oracle.sql.BLOB");
				Method trim = clazz.getMethod("trim",
						new Class[] { Long.TYPE });
				trim.invoke(blob, new Object[] { new Long(0) });
				Method m = clazz.getMethod("getBinaryOutputStream",
						new Class[] {});
				DataOutputStream dout = new DataOutputStream(
						(OutputStream) m.invoke(blob, new Object[] {}));
				dout.write(byteArray);
				dout.flush();
				dout.close();

				break;
			case 1:

				blob.setBytes(1, byteArray);

				break;
			default:
				throw new PersistenceError(
						"writeToBLOB não disponivel para este dialeto.");
			}
		} catch (Exception e) {
			PersistenceError error = new PersistenceError(
					"Erro ao escrever em um BLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	private void writeToCLOB(Clob clob, char[] charArray) {
		try {
			switch (databaseType) {
			case 0:

				Class clazz = ClasspathUtils
						.getClassFromContextClassLoader("oracle.sql.CLOB");
				Method trim = clazz.getMethod("trim",
						new Class[] { Long.TYPE });
				trim.invoke(clob, new Object[] { new Long(0) });

				Method m = clazz.getMethod("getCharacterOutputStream",
						new Class[] { Long.TYPE });
				Writer writer = (Writer) m.invoke(clob,
						new Object[] { new Long(0) });
				writer.write(charArray);
				writer.flush();
				writer.close();

				break;
			case 1:

				// SQL Server truncates first unless jape.sqlserver.trunc.clob is false, so shorter
				// new text leaves no tail of the old value.
				if (Boolean.valueOf(
						System.getProperty("jape.sqlserver.trunc.clob", "true"))
						.booleanValue()) {
					clob.truncate(0L);
				}

				Writer charWriter = clob.setCharacterStream(1);
				charWriter.write(charArray);
				charWriter.flush();
				charWriter.close();

				break;
			default:
				throw new PersistenceError(
						"writeToCLOB não disponivel para este dialeto.");
			}
		} catch (Exception e) {
			PersistenceError error = new PersistenceError(
					"Erro ao escrever em um CLOB: " + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Converts text to a Timestamp, String, Double, Integer or Long by the column's Jape type;
	 * blank text gives null unless nullIsZero, in which case numbers give Integer 0 and dates stay
	 * null.
	 */
	public static Object convertToPrimitive(EntityPropertyDescriptor epd,
			String valueAsString, boolean nullIsZero) throws Exception {
		DBColumnMetadata cmd = epd.getColumnMetadata();

		Object result = null;

		final String dateAndTime = "dd/MM/yyyy HH:mm:ss";
		final String dateOnly = "dd/MM/yyyy";

		if (nullIsZero
				|| (StringUtils.getEmptyAsNull(valueAsString) != null)) {
			switch (cmd.getJapeType()) {
			case 0:

				if (StringUtils.getEmptyAsNull(valueAsString) != null) {
					// Dates are recognized by length only: 19 characters dd/MM/yyyy HH:mm:ss, 10
					// characters dd/MM/yyyy.
					if (valueAsString.length() == dateAndTime.length()) {
						result = new java.sql.Timestamp(
								new java.text.SimpleDateFormat(dateAndTime)
										.parse(valueAsString).getTime());
					} else if (valueAsString.length() == dateOnly.length()) {
						result = new java.sql.Timestamp(
								new java.text.SimpleDateFormat(dateOnly)
										.parse(valueAsString).getTime());
					} else {
						throw new IllegalStateException(
								"Formato de data não suportado para conversão: "
										+ valueAsString);
					}
				}

				break;
			case 1:
			case 4:
				result = valueAsString;

				break;
			case 2:
				switch (cmd.getSqlDataType()) {
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					if (StringUtils.getEmptyAsNull(valueAsString) == null) {
						result = Integer.valueOf(0);
					} else {
						result = Double.valueOf(valueAsString);
					}

					break;
				default:
					if (StringUtils.getEmptyAsNull(valueAsString) == null) {
						result = Integer.valueOf(0);
					} else if (cmd.getColumnSize() <= 9) {
						result = Integer.valueOf(valueAsString);
					} else {
						result = Long.valueOf(valueAsString);
					}
				}

				break;
			}
		}

		return result;
	}
	
	private Map getAutoIncColumnByName(String tableName, JdbcWrapper jdbc) throws Exception {
		PreparedStatement pstm  = null;
		try {
			// "WHERE 1=2" returns no rows but full result metadata, which gives the auto-increment
			// flag of each column.
			pstm = jdbc.getPreparedStatement("SELECT * FROM " + tableName + " WHERE 1=2");

			ResultSet rsetIncrement = pstm.executeQuery();

			ResultSetMetaData resultSetMeta = rsetIncrement.getMetaData();

			int columnCount = resultSetMeta.getColumnCount();

			Map autoIncrementColumns = new HashMap();

			for (int i = 1; i <= columnCount; i++) {
				if (resultSetMeta.isAutoIncrement(i)) {
					autoIncrementColumns.put(resultSetMeta.getColumnName(i), null);
				}
			}
			return autoIncrementColumns;
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}
	

	public boolean isOracle() {
		return getDatabaseType() == 0;
	}

	public boolean isMSSQL() {
		return getDatabaseType() == 1;
	}

	public boolean isMySQL() {
		boolean isMySQL = false;
		// Searches the vendor string for lower-case "mysql"; a null vendor gives false.
		String dbVendor = getDatabaseVendor();
		if (dbVendor != null && dbVendor.indexOf("mysql") > -1) {
			isMySQL = true;
		}
		return isMySQL;
	}
	
	private boolean isDateOnly(EntityField field) {
		return field != null && field.isDateOnly() && field.getType() == 0;
	}


    /**
     * One-pass collection over an open result set: each next() fills a bean from the buffered row,
     * returns its VO and reads one row ahead. Only isEmpty and iterator are supported.
     */
    public class ForwardOnlyVOCollection implements Collection {

        ResultSet rset;
        Object[] nextLine;
        /**
         * Array refilled for each row read ahead.
         */
        Object[] rowBuffer;
        boolean empty;
        private Class wrapperInterface;
        private boolean forUpdate;
        private FinderWrapper.Pagination pagination;
        private int fetchedRows;

        public void setWrapperInterface(Class wrapperInterface) {
            this.wrapperInterface = wrapperInterface;
        }

        public ForwardOnlyVOCollection(ResultSet rset, boolean forUpdate, FinderWrapper.Pagination pagination) throws Exception {
            this.pagination = pagination;
            this.rset = rset;
            this.empty = true;
            this.forUpdate = forUpdate;
            // Reads ahead in the constructor so isEmpty and hasNext are known before iteration.
            loadNext();
        }

        public ForwardOnlyVOCollection(ResultSet rset, boolean forUpdate) throws Exception {
            this(rset, forUpdate, null);
        }

        public boolean add(Object arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean addAll(Collection arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public void clear() {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean contains(Object o) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean containsAll(Collection arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean isEmpty() {
            return this.empty;
        }

        public Iterator iterator() {
            return new Iterator() {
                EntityContainer.JapeEntityContext jctx;

                public boolean hasNext() {
                    return nextLine != null;
                }

                public Object next() {
                    if (nextLine == null) {
                        throw new NoSuchElementException();
                    }
                    // For update each row gets its own context, stored on the VO; otherwise one
                    // context is reused with a new key per row.
                    if (forUpdate) {
                        jctx = null;
                    }
                    if (jctx == null) {
                        jctx = entityContainer.buildJapeEntityContext();
                    }
                    EntityPrimaryKey pk = buildPrimaryKey(nextLine);
                    jctx.setPk(pk);

                    try {
                        fillObject(jctx.getInstance(), nextLine);
                        // 3 = RETRIEVE_ALL_GRAPH, unmanaged: no transaction registration and no
                        // database sync.
                        DynamicVO vo = (DynamicVO) getValueObject(null, jctx.getInstance(), 3, false, null);

                        if (ForwardOnlyVOCollection.this.wrapperInterface != null) {
                            vo = vo.wrapInterface(wrapperInterface);
                        }
                        if (forUpdate) {
                            vo.setProperty("_$entity_context_", jctx);
                        }
                        loadNext();
                        return vo;
                    } catch (Exception e) {
                        IllegalStateException error = new IllegalStateException();
                        error.initCause(e);
                        throw error;
                    }

                }

                public void remove() {
                    throw new IllegalStateException("Operação não implementada.");
                }
            };
        }

        public boolean remove(Object o) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean removeAll(Collection arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public boolean retainAll(Collection arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        public int size() {
            throw new IllegalStateException("Operação não implementada.");
        }

        public Object[] toArray() {
            throw new IllegalStateException("Operação não implementada.");
        }

        public Object[] toArray(Object[] arg0) {
            throw new IllegalStateException("Operação não implementada.");
        }

        private void loadNext() throws Exception {
            this.nextLine = null;
            if (rset.next()) {
                // With pagination, a row past the page size sets morePage and ends the iteration.
                if (pagination != null && (fetchedRows >= pagination.getPageSize())) {
                    pagination.setMorePage(true);
                    return;
                }
                if (rowBuffer == null) {
                    this.rowBuffer = new Object[dataFrameWidth];
                }
                this.empty = false;
                fillDataArrayFromResultSet(rset, this.rowBuffer);
                this.nextLine = rowBuffer;
                fetchedRows++;
            }
        }

    }

    /**
     * Binds finder values in order; a Collection value spreads into consecutive parameters, e.g.
     * [A, 5, [1,2]] binds 1=A, 2=5, 3=1, 4=2.
     */
    private class DefaultSQLParameterFiller implements SQLParameterFiller {

        Object[] params;

        DefaultSQLParameterFiller(Object[] params) {
            this.params = params;
        }

        public void fillParameters(PreparedStatement pstm, String query) throws SQLException {
            int paramIndex;
            paramIndex = 1;
            try {
                for (int i = 0; i < params.length; i++) {
                    Object param = params[i];
                    // A null value is refused and the message lists every value, since a NULL bind
                    // needs a type; the query is also printed to standard output.
                    if (param == null) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("Erro interno: PreparedStatement com parâmetro nulo na entidade '").append(entity.getName()).append("':");
                        System.out.println(query);
                        for (int j = 0; j < params.length; j++) {
                            buf.append("\nparam[").append(j).append("] = ").append((params[j] == null ? "null" : params[j].toString()));
                        }
                        throw new PersistenceError(buf.toString());
                    }
                    if (param instanceof Collection) {
                        Iterator ite = ((Collection) param).iterator();
                        while (ite.hasNext()) {
                            setTypedSqlParameter(pstm, paramIndex++, ite.next());
                        }
                    } else {
                        setTypedSqlParameter(pstm, paramIndex++, param);
                    }
                }
            } catch (Exception e) {
                // Errors are rethrown as SQLException with the original as cause.
                SQLException error = new SQLException(e.getMessage());
                error.initCause(e);
                throw error;
            }
        }

        public Object[] getParams() throws Exception {
            return this.params;
        }
    }

    /**
     * Holds the entity's scripted fields and conditional references and runs their compiled script
     * methods with variables for field values, the VO, a SQL helper and previous values.
     */
    public class ScriptEvaluer extends DefaultScriptEvaluer {

        private Map conditionalReferences;
        private Map persistentScriptedFields = new HashMap();
        private Set volatileTransientFieldList;
        private Map scriptedMethodsByField;
        private Map scriptedMethodsByReference;
        /**
         * Transient scripts are kept in a TreeMap, so they run sorted by key; #order:n# renames
         * keys with a padded order prefix to control that order.
         */
        private Map transientScriptedFields = new TreeMap();

        public ScriptEvaluer() {
            this.scriptedMethodsByField = new HashMap();
            this.scriptedMethodsByReference = new HashMap();
            this.conditionalReferences = new HashMap();
            this.volatileTransientFieldList = new HashSet();
            // Variables shared by every script: the entity metadata and its name.
            putSharedVariable("entidade", entity);
            putSharedVariable("nomeEntidade", entity.getName());
        }

        public void addField(EntityField field) {
            EntityPropertyDescriptor pd = new EntityPropertyDescriptor(field);
            if (field.isTransient()) {
                this.transientScriptedFields.put(field.getName(), pd);
            } else {
                this.persistentScriptedFields.put(field.getName(), pd);
            }
        }

        public void addField(EntityPropertyDescriptor pd) {
            EntityField field = pd.getField();
            if (field.isTransient()) {
                this.transientScriptedFields.put(field.getName(), pd);
            } else {
                this.persistentScriptedFields.put(field.getName(), pd);
            }
        }

        public void addReference(EntityReference reference) {
            this.conditionalReferences.put(reference.getName(), reference);
        }

        /**
         * Returns reference name to script result; empty when there are no conditional references.
         */
        public Map evalConditionalReferences(AbstractBMPEntity bmp) throws Exception {
            Map result = new HashMap();
            if (!conditionalReferences.isEmpty()) {
                compile();
                Map localVars = new HashMap();
                injectContext(localVars);
                injectPersistentFieldValues(localVars, bmp);

                Iterator ite = conditionalReferences.entrySet().iterator();
                while (ite.hasNext()) {
                    EntityReference reference = (EntityReference) (((Map.Entry) ite.next()).getValue());
                    try {
                        result.put(reference.getName(), ((BSHScriptedMethod) scriptedMethodsByReference.get(reference.getName())).execute(localVars));
                    } catch (Exception e) {
                        PersistenceException error = new PersistenceException("Script inválido para referência codicional: " + entity.getName() + "->" + reference.getName());
                        error.initCause(e);
                        throw error;
                    }
                }
            }
            return result;
        }

        /**
         * Computes every persistent scripted field; scripts see col_<field> for all VO fields,
         * novaLinha, vo and sql, plus valorCampo, valorAnteriorCampo and metadados for their own
         * field.
         */
        public Map evalPersistentFields(DynamicVO vo, ValueObjectDescriptor voDescriptor, JdbcWrapper conn, boolean isNew, AbstractBMPEntity bmp) throws Exception {
            compile();
            Map result = new HashMap();
            Map localVars = new HashMap();

            EasySQL easySQL = new EasySQL(conn);
            // Helper queries return at most 100 rows.
            easySQL.setMaxRows(100);

            injectContext(localVars);

            Iterator ite = voDescriptor.getFieldsIterator();
            while (ite.hasNext()) {
                VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();
                EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
                if (fieldDescriptor != null) {
                    String fieldName = fieldDescriptor.getField().getName();
                    localVars.put("col_" + fieldName, vo.getProperty(fieldName));
                }
            }
            localVars.put("novaLinha", new Boolean(isNew));
            localVars.put("vo", vo);
            localVars.put("sql", easySQL);

            Iterator ite1 = persistentScriptedFields.entrySet().iterator();
            while (ite1.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite1.next()).getValue());
                EntityField field = pd.getField();
                Object fieldValue = null;
                try {
                    String fieldName = field.getName();
                    Object value = vo.getProperty(fieldName);
                    // For a new row the previous value is the VO's value; on update it is the
                    // bean's frame value, or null without a bean.
                    if (isNew) {
                        localVars.put("valorAnteriorCampo", value);
                    } else {
                        localVars.put("valorAnteriorCampo", (bmp != null ? bmp.getDataFrame().getData()[pd.getDataFrameIndex()] : null));
                    }
                    localVars.put("valorCampo", value);
                    localVars.put("metadados", pd.getColumnMetadata());
                    BSHScriptedMethod script = (BSHScriptedMethod) scriptedMethodsByField.get(fieldName);

                    fieldValue = script.execute(localVars);
                    if (field.getType() == 2) {
                        fieldValue = convertNumericValue(fieldValue);
                    }
                } catch (Exception e) {
                    PersistenceException error = new PersistenceException("Script inválido para campo calculado: " + entity.getName() + "->" + field.getName());
                    error.initCause(e);
                    throw error;
                }
                result.put(field.getName(), fieldValue);
            }
            return result;
        }

        public void evalTransientFields(AbstractBMPEntity bmp) throws Exception {
            evalTransientFields(bmp, false);
        }

        /**
         * Whole doubles become long-based values, e.g. 3.0 gives 3 and 2.5 stays 2.5; strings are
         * parsed directly.
         */
        private BigDecimal convertNumericValue(Object value) {
            BigDecimal b = null;

            if (value != null) {
                if (value instanceof BigDecimal) {
                    b = (BigDecimal) value;
                } else if (value instanceof String) {
                    b = new BigDecimal((String) value);
                } else if (value instanceof Number) {
                    Number num = (Number) value;
                    b = BigDecimal.valueOf(num.doubleValue() == num.longValue() ? num.longValue() : num.doubleValue());
                } else {
                    throw new IllegalArgumentException("Valor não conversível para campo numérico.");
                }
            }
            return b;
        }

        /**
         * Runs transient scripts in key order, storing each result in its frame slot and as
         * col_<field>, so later scripts can read earlier results.
         */
        public void evalTransientFields(AbstractBMPEntity bmp, boolean onlyVolatileFields) throws Exception {
            JdbcWrapper conn = null;
            try {
                compile();
                if (transientScriptedFields.isEmpty()) {
                    return;
                }
                conn = buildJdbcWrapper();
                EasySQL easySQL = new EasySQL(conn);
                easySQL.setMaxRows(100);

                Map localVars = new HashMap();
                injectPersistentFieldValues(localVars, bmp);
                injectContext(localVars);

                localVars.put("sql", easySQL);
                localVars.put("rowCache", new HashMap());

                Object data[] = bmp.getDataFrame().getData();
                Iterator ite = transientScriptedFields.entrySet().iterator();
                while (ite.hasNext()) {
                    EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite.next()).getValue());
                    EntityField field = pd.getField();
                    // onlyVolatileFields limits the run to fields marked #volatile#.
                    if (onlyVolatileFields && (!volatileTransientFieldList.contains(field.getName()))) {
                        continue;
                    }
                    Object fieldValue = null;
                    try {
                        BSHScriptedMethod scriptedMethod = (BSHScriptedMethod) scriptedMethodsByField.get(field.getName());
                        fieldValue = scriptedMethod.execute(localVars);
                        if (field.getType() == 2) {
                            fieldValue = convertNumericValue(fieldValue);
                        }
                    } catch (Exception e) {
                        PersistenceException error = new PersistenceException("Script inválido para campo calculado: " + entity.getName() + "->" + field.getName());
                        error.initCause(e);
                        throw error;
                    }
                    localVars.put("col_" + field.getName(), fieldValue);
                    data[pd.getDataFrameIndex()] = fieldValue;
                }

            } finally {
                if (conn != null) {
                    conn.closeSession();
                }
            }
        }

        /**
         * VO variant: same order and variables taken from the VO's values; results are returned
         * instead of stored.
         */
        public Map evalTransientFields(DynamicVO vo) throws Exception {
            JdbcWrapper conn = null;
            try {
                compile();
                if (transientScriptedFields.isEmpty()) {
                    return Collections.EMPTY_MAP;
                }
                conn = buildJdbcWrapper();
                EasySQL easySQL = new EasySQL(conn);
                easySQL.setMaxRows(100);
                Map localVars = new HashMap();
                injectCurrentFieldValues(localVars, vo);
                injectContext(localVars);
                localVars.put("sql", easySQL);
                localVars.put("rowCache", new HashMap());

                Map result = new HashMap();
                Iterator ite = transientScriptedFields.entrySet().iterator();
                while (ite.hasNext()) {
                    EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite.next()).getValue());
                    EntityField field = pd.getField();
                    Object fieldValue = null;
                    try {
                        fieldValue = ((BSHScriptedMethod) scriptedMethodsByField.get(field.getName())).execute(localVars);
                        if (field.getType() == 2) {
                            fieldValue = convertNumericValue(fieldValue);
                        }
                    } catch (Exception e) {
                        PersistenceException error = new PersistenceException("Script inválido para campo calculado: " + entity.getName() + "->" + field.getName());
                        error.initCause(e);
                        throw error;
                    }
                    localVars.put("col_" + field.getName(), fieldValue);
                    result.put(field.getName(), fieldValue);
                }
                return result;
            } finally {
                if (conn != null) {
                    conn.closeSession();
                }
            }
        }

        protected void prepareScriptedMethods() throws Exception {
            prepareScriptedMethods(false);
        }

        /**
         * Compiles each field's expression after removing #volatile# and #order:n# markers; with
         * isAdField true, order markers are removed without reordering.
         */
        protected void prepareScriptedMethods(boolean isAdField) throws Exception {
            Map fields = new HashMap();
            fields.putAll(persistentScriptedFields);
            fields.putAll(transientScriptedFields);

            Pattern volatilePattern = Pattern.compile("#volatile#", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Pattern orderPattern = Pattern.compile("#order:\\d+#", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

            Iterator ite = fields.entrySet().iterator();
            while (ite.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite.next()).getValue());
                EntityField field = pd.getField();
                String name = field.getName();

                StringBuffer expBuf = new StringBuffer(field.getExpression().trim());

                resolveVolatile(volatilePattern, name, expBuf);

                if (isAdField) {
                    removeOrderString(orderPattern, name, expBuf);
                } else {
                    resolveOrder(orderPattern, name, expBuf);
                }

                scriptedMethodsByField.put(name, buildScriptedMethod(expBuf.toString()));
            }

            Iterator ite1 = conditionalReferences.entrySet().iterator();
            while (ite1.hasNext()) {
                EntityReference reference = (EntityReference) (((Map.Entry) ite1.next()).getValue());
                scriptedMethodsByReference.put(reference.getName(), buildScriptedMethod(reference.getCondition().trim()));
            }
        }

        private void removeOrderString(Pattern orderPattern, String name, StringBuffer expBuf) {
            Matcher orderMatcher = orderPattern.matcher(expBuf);
            if (orderMatcher.find()) {
                String order = orderMatcher.group();
                StringUtils.replaceString(order, "", expBuf, true);
            }
        }

        /**
         * e.g. "#order:3#" on TOTAL moves the field to the key formed by "3" padded by stringZero
         * to five places plus "_TOTAL".
         */
        private void resolveOrder(Pattern orderPattern, String name, StringBuffer expBuf) {
            if (transientScriptedFields.containsKey(name)) {
                Matcher orderMatcher = orderPattern.matcher(expBuf);
                if (orderMatcher.find()) {
                    String order = orderMatcher.group();
                    StringUtils.replaceString(order, "", expBuf, true);
                    order = order.replaceAll("#", "");
                    order = order.replaceAll("order:", "");
                    order = StringUtils.stringZero(order, 5);
                    transientScriptedFields.put(order + "_" + name, transientScriptedFields.get(name));
                    transientScriptedFields.remove(name);
                }
            }
        }

        /**
         * Every #volatile# marker is removed and the field is listed as volatile.
         */
        private void resolveVolatile(Pattern volatilePattern, String name, StringBuffer expBuf) {
            Matcher volatileMatcher = volatilePattern.matcher(expBuf);
            if (volatileMatcher.find()) {
                volatileTransientFieldList.add(name);
                do {
                    expBuf.replace(volatileMatcher.start(), volatileMatcher.end(), "");
                    volatileMatcher.reset();
                } while (volatileMatcher.find());
            }
        }

        /**
         * Persistent values from the frame, each under the field's script name.
         */
        private void injectPersistentFieldValues(Map vars, AbstractBMPEntity bmp) throws Exception {
            Object[] data = bmp.getDataFrame().getData();
            Iterator ite = sqlProvider.getPersistentFieldsByName().entrySet().iterator();
            while (ite.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite.next()).getValue());
                vars.put(pd.getNameOnScripts(), data[pd.getDataFrameIndex()]);
            }

        }

        /**
         * Values of all fields, read from the VO.
         */
        private void injectCurrentFieldValues(Map vars, DynamicVO vo) throws Exception {
            Iterator ite = sqlProvider.getAllFieldsByName().entrySet().iterator();
            while (ite.hasNext()) {
                EntityPropertyDescriptor pd = (EntityPropertyDescriptor) (((Map.Entry) ite.next()).getValue());
                if (pd != null) {
                    vars.put(pd.getNameOnScripts(), vo.getProperty(pd.getField().getName()));
                }
            }
        }

    }


	/**
	 * Walks the requested joined columns (path to field names) and reports joinable references and
	 * fields to a callback, giving each reference path one alias.
	 */
	private static class JoinFieldsItetator {
		private EntityDAO baseDAO;

		public JoinFieldsItetator(EntityDAO dao) {
			this.baseDAO = dao;
		}

		public void iterate(Map joinedColumns, JoinableFieldsIteratorCallback callBack) throws Exception {
			String rootAlias = this.baseDAO.entity.getEntityObject(this.baseDAO.entity.getMainObject()).getTable();
			int refCount = 0;
			Map aliasByPath = new HashMap();
			Iterator ite = joinedColumns.entrySet().iterator();
			// A path is joined only through one-to-one (or forced) references to entities on the
			// local data source, with persistent link and target fields; other paths are skipped.
			l1: while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				String path = (String) entry.getKey();
				Collection fieldsToInject = (Collection) entry.getValue();
				RelationshipManager rm = this.baseDAO.getJoinableOneToOneRelation(path);
				if ((rm != null) && (isLocalDatabaseEntity(rm))) {
					if ((allFieldsOnLinkArePersistent(rm)) && (allFieldsToInjectArePersistent(rm, fieldsToInject))) {
						String targetAlias = null;
						// Dotted paths are joined segment by segment; a prefix already joined
						// reuses its alias from aliasByPath, e.g. "cust.addr" reuses the alias of
						// "cust".
						if (path.indexOf('.') > -1) {
							String[] vpath = path.split("\\.");
							EntityDAO curDAO = this.baseDAO;
							String leftAlias = rootAlias;
							for (int i = 0; i < vpath.length; i++) {
								String pathToken = vpath[i].trim();
								String curPath = buildCurrentPath(vpath, i);

								targetAlias = (String)aliasByPath.get(curPath);

								rm = curDAO.getRelationshipManager(pathToken);
								if (targetAlias == null) {
									boolean isLastTokenOnPath = i + 1 == vpath.length;
									if (!isLastTokenOnPath && (!isLocalDatabaseEntity(rm)
											|| !isAnJoinableOneToOneRelation(rm.getReference())
											|| !allFieldsOnLinkArePersistent(rm))) {
										continue l1;
									}
									// The alias is the reference name without spaces; deeper
									// segments append refCount and depth, e.g. "addr" at depth 1
									// with refCount 0 gives "addr0_1".
									targetAlias = rm.getReference().getName().replaceAll(" ", "");
									if (i > 0) {
										targetAlias = targetAlias + refCount + "_" + i;
									}
									Collection fields = new ArrayList();
									if (isLastTokenOnPath) {
										fields.addAll(fieldsToInject);
									}
									// Link columns needed by deeper joins are added to this
									// target's column list.
									fields.addAll(fieldsUsedOnOtherRelations(curPath, rm, joinedColumns));
									if (!callBack.onReference(rm, leftAlias, targetAlias, fields)) {
										continue l1;
									}
									aliasByPath.put(curPath, targetAlias);
								}
								curDAO = rm.getTargetEntityDAO();
								leftAlias = targetAlias;
							}
						} else {
							targetAlias = rm.getReference().getName();
							Collection fields = new ArrayList();
							fields.addAll(fieldsToInject);
							fields.addAll(fieldsUsedOnOtherRelations(path, rm, joinedColumns));
							if (!callBack.onReference(rm, rootAlias, targetAlias, fields)) {
								continue;
							}
							aliasByPath.put(path, targetAlias);
						}

						Map persistentFields = rm.getTargetEntityDAO().getSQLProvider().getPersistentFieldsByName();
						Iterator ite2 = fieldsToInject.iterator();
						while (ite2.hasNext()) {
							String fName = (String) ite2.next();
							callBack.onField(path, (EntityPropertyDescriptor) persistentFields.get(fName), targetAlias,
									refCount);
						}

						// refCount numbers the paths that produced columns and appears in the
						// l<n>_ column labels.
						refCount++;
					}
				}
			}
		}

		private Collection fieldsUsedOnOtherRelations(String curPath, RelationshipManager rm, Map joinedColumns)
				throws Exception {
			// Only Oracle needs these columns, because there appendJoinExpression wraps the target
			// table in a sub-select with a limited column list.
			if (this.baseDAO.databaseType != 0) {
				return Collections.EMPTY_LIST;
			}

			String[] vpath = curPath.split("\\.");
			String pathToSearch = curPath + ".";
			Collection result = new ArrayList();
			Iterator ite = joinedColumns.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				String path = (String) entry.getKey();
				if ((path.equals(curPath)) || (!path.startsWith(pathToSearch))) {
					continue;
				}

				// Takes the segment right after curPath in a longer path, e.g. curPath "cust" and
				// path "cust.addr.zip" give "addr".
				String relationName = path.split("\\.")[vpath.length].trim();
				RelationshipManager rmr = rm.getTargetEntityDAO().getRelationshipManager(relationName);
				ReferenceLinkDescriptor[] rld = rmr.getDescriptors();
				Map persistentFields = rm.getTargetEntityDAO().getSQLProvider().getPersistentFieldsByName();
				for (int i = 0; i < rld.length; i++) {
					String localField = rld[i].getLocalField();
					if (persistentFields.containsKey(localField)) {
						result.add(localField);
					}
				}
			}
			return result;
		}

		private String buildCurrentPath(String[] vpath, int curIndex) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i <= curIndex; i++) {
				if (i > 0) {
					buf.append('.');
				}
				buf.append(vpath[i].trim());
			}

			return buf.toString();
		}

		private boolean allFieldsOnLinkArePersistent(RelationshipManager rm) {
			ReferenceLinkDescriptor[] rld = rm.getDescriptors();
			Map f = rm.getSourceDAO().getSQLProvider().getPersistentFieldsByName();
			for (int i = 0; i < rld.length; i++) {
				if (!f.containsKey(rld[i].getLocalField())) {
					return false;
				}
			}
			// A reference without link fields is not joinable.
			return rld.length > 0;
		}

		private boolean isLocalDatabaseEntity(RelationshipManager rm) throws Exception {
			return rm.getTargetEntityDAO().getEntity().getDatasourceForData() == null;
		}

		private boolean isAnJoinableOneToOneRelation(EntityReference ref) {
			return (ref.getRelationType() == 0) || (ref.isForceOneToOneCardinality());
		}

		private boolean allFieldsToInjectArePersistent(RelationshipManager rm, Collection fieldsToInject)
				throws Exception {
			Map fields = rm.getTargetEntityDAO().getSQLProvider().getAllFieldsByName();
			Iterator ite2 = fieldsToInject.iterator();
			while (ite2.hasNext()) {
				String fName = (String) ite2.next();
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fields.get(fName);
				if ((epd == null) || (epd.getField().isTransient())) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Checks an expression: "#type.sql#" expressions run as "SELECT (expr) FROM table WHERE 1=2",
	 * which checks the SQL without returning rows; others are compiled as scripts with order
	 * markers removed.
	 */
	public void evaluateFieldScript(EntityField descriptor, JdbcWrapper jdbcWrapper, String expressao,
			String tableName) throws Exception {
		if (StringUtils.getEmptyAsNull(expressao) == null) {
			return;
		}

		ScriptEvaluer evaluer = new ScriptEvaluer();
		evaluer.addScript(new Object(), expressao);
		evaluer.addField(descriptor);

		if (expressao.startsWith("#type.sql#")) {
			String queryString = buildSqlValidation(expressao, tableName, jdbcWrapper.getDialect());
			NativeSql query = new NativeSql(jdbcWrapper);
			query.appendSql(queryString);
			query.executeQuery();
			NativeSql.releaseResources(query);
		} else {
			evaluer.injectBuildinCommands();

			evaluer.prepareScriptedMethods(true);
		}
	}

	private String buildSqlValidation(String expressao, String tableName, int dialect) {
		expressao = expressao.replace("#type.sql#", "");
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT ");
		buffer.append(" \t( " + expressao + ") ");
		buffer.append(" FROM " + tableName + " ");
		buffer.append(" WHERE 1=2 ");
		// MacroTranslator adapts the text to the dialect before it runs.
		MacroTranslator.translate(dialect, buffer);
		return buffer.toString();
	}

	public boolean isReloadAfterWrite() {
		return this.reloadAfterWrite;
	}
	
	public String getDatabaseVendor() {
		return this.databaseVendor;
	}
	
	public boolean isValidateInteger() {
		return this.validateInteger;
	}

	public void setValidateInteger(boolean validateInteger) {
		this.validateInteger = validateInteger;
	}

	/**
	 * Describes the joined columns appended to a finder's SELECT: their order, their lookup by
	 * reference path and field name, and the result-set index of the first one.
	 */
	public static class JoinedColumnsMetadata {
		Collection columns = new ArrayList();
		Map columnsByReference = new HashMap();
		int startIndex;

		private JoinedColumnsMetadata() {
		}

		private void addColumn(String refPath, EntityPropertyDescriptor epd) {
			EntityDAO.JoinedColumnsMetadata.Column c = new EntityDAO.JoinedColumnsMetadata.Column();
			c.epd = epd;

			// index is the position among the joined columns, so the result-set column is
			// startIndex plus index.
			c.index = this.columns.size();
			this.columns.add(c);

			Map refColumns = (Map) this.columnsByReference.get(refPath);
			if (refColumns == null) {
				refColumns = new HashMap();
				this.columnsByReference.put(refPath, refColumns);
			}
			refColumns.put(epd.getField().getName(), c);
		}

		public Collection getColumns() {
			return this.columns;
		}

		/**
		 * Looked up by the path used in the finder's joined-columns map, not by SQL alias.
		 */
		public EntityDAO.JoinedColumnsMetadata.Column getColumn(String referenceName, String fieldName) {
			Map refColumns = (Map) this.columnsByReference.get(referenceName);
			return (EntityDAO.JoinedColumnsMetadata.Column) (refColumns == null ? null : refColumns.get(fieldName));
		}

		public int getSize() {
			return this.columns.size();
		}

		public int getStartIndex() {
			return this.startIndex;
		}

		public static class Column {
			EntityPropertyDescriptor epd;
			int index;

			public int getIndex() {
				return this.index;
			}
		}
	}

	public DataSourceDescriptor getDataSourceDescriptor() throws Exception {
		// Set during initDatabaseInfo, so before lazy initialization this throws.
		if (this.dataSourceDescriptor == null) {
			throw new PersistenceException("Erro ao buscar datasource de dados para a entidade " + this.entity.getName());
		}
		return this.dataSourceDescriptor;
	}

	/**
	 * Query prepared by a finder in executable-SQL mode and run later on a given wrapper; its text
	 * can be changed before exec.
	 */
	public static abstract interface ExecutableSQLCommand {
		public abstract ResultSet exec(JdbcWrapper jdbc) throws Exception;

		public abstract String getSqlCommand();

		public abstract void setSqlCommand(String sqlCommand);
	}
}
