package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.BMPInstanceCache;
import br.com.meldaria.jape.core.EntityConfigurationProvider;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityRuntime;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import com.meldaria.util.StringUtils;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * <B>EntityDAO</B> implements a DAO for an entity. The EntityDAO class is
 * used to access data from the Database mapped using the Jape's metadata layer.
 *
 */
public final class EntityDAO {

  private static class CallStack extends Stack {

    Map entitiesOnStack = new HashMap();

    CallStack() {
    }

    public boolean isEntityOnStack(EntityMetaData entity) {
      return entitiesOnStack.containsKey(entity.getFullName());
    }

    /**
     * Popping removes the entity's name from entitiesOnStack even when the same entity was pushed
     * twice; the map holds no count, so isEntityOnStack then reports false while another copy may
     * still be on the stack.
     */
    public synchronized Object pop() {
      StackItem item = (StackItem) super.pop();
      entitiesOnStack.remove(item.dao.getEntity().getFullName());
      return item;
    }

    public StackItem push(StackItem item) {
      // Only the key matters here; the map serves as a set of the full names of the entities now
      // on the stack.
      entitiesOnStack.put(item.dao.getEntity().getFullName(), null);
      return (StackItem) super.push(item);
    }

  }

  public class CompiledCriteria {

    private Collection params;
    private String from;
    private String where;
    private Map referenceNodeByPath;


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
      // Returns null for a path that the compiled expression never referenced.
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
    EntityTreeNode parentNode;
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

  private static Map preparedStatementSetterMethods;

  private static NotInitializedField notInitializedField;

  private static NotATimestamp notATimestamp;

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

  private static ValueObjectManager valueObjectManagerInst = ValueObjectManager.getSingleton();

  private static Map sqlTypesByJapeType;

  public static final String POJO_VO_NAME = "__POJO_VO__";

  public static final String IGNORE_VIEW_REMOVE_ERROR =
      "jape.ignore.view.remove.error";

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

  private static ThreadLocal currentFinder;

  private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
  private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  private static EntityConfigurationProvider entityConfigProvider;

  private static boolean supressJoinedColumnsOnQueries =
      Boolean.getBoolean("jape.supress.joined.columns");

  private static final long DEFAULT_LOCK_TIMEOUT = 60000L;

  static {
    currentFinder = new ThreadLocal();
    preparedStatementSetterMethods = new HashMap();
    notInitializedField = new NotInitializedField();
    notATimestamp = new NotATimestamp();
    try {
      Class preparedStatementClass = PreparedStatement.class;
      // The keys are Jape field type codes mapped to the PreparedStatement setter used for values
      // of that type; if reflection fails, the error is only logged and the map stays partly
      // filled.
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
    initializeSqlTypesMapping();
  }

  private BMPInstanceCache bmpInstanceCache;
  private Collection daoListeners;
  private DataSourceDescriptor dataSource;
  private DataSourceDescriptor dataSourceForData;

  private EntityContainer entityContainer;
  private EntityFinder entityFinder;
  private EntityKeyGenerator entityKeyGenerator;
  private EntityMetaData entity;
  private EventDispatcher eventDispatcher;
  private EventDispatcher dataTransformEventDispatcher;
  private FinderListener finderListener;
  private InstanceManager instanceManager;
  private KeyGenerator keyGeneratorInstance;

  private Map entityTables;
  private Map newEntityList;
  private Map relationshipCriterias;
  private Map relationshipManagers;
  private Map voDescriptors;
  private SQLProvider sqlProvider;
  private ScriptEvaluer scriptEvaluer;
  private Set parentEntities;
  private String finderListenerName;
  private String schemaName;
  private ThreadLocal circularReferenceVOCache;
  private ThreadLocal loadOnFindCache;
  private ThreadLocal removingPKs;

  /**
   * the time of the last DDL modification on the Main Table.
   *
   */
  private long lastDDLForMainTable;

  private Map<String, Object> keygenRuntimeConfig;

  private boolean hasCircularReference;
  private boolean hasTransientFields;
  private boolean lazyInitialized;
  private boolean touchedReferences;

  /**
   * Indicates if this EntityDAO is using the BMPInstanceCache to retrieve entity
   * instances.
   *
   */
  private boolean useInstanceCache;

  private boolean useLoadOnFind;

  /**
   * Indicates if this EntityDAO was set up to query via stored procedure or
   * not.
   *
   */
  private boolean useStoredProcedureToQuery;

  private boolean reloadAfterWrite = true;

  private int dataFrameWidth;

  private int databaseType;
  private int databaseVersion;
  private long daoInstanceCreationTime, lastCacheInvalidateTime, lastEntityUpdate;
  private boolean insertStatementIsCacheable = true;
  private String databaseVendor;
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
    // A weak reference lets a listener be collected while still registered, so entries may later
    // hold null.
    daoListeners.add(new WeakReference(listener));
  }

  /**
   * Adds the specified {@code EntityDAO} parent for this entity.
   *
   */
  public void addParentEntity(EntityDAO parentDAO) {
    this.parentEntities.add(parentDAO);
  }

  /**
   * Registry a DynamicVO on this DAO's cache.
   *
   */
  public void addToCircularReferenceCache(String voName, DynamicVO vo)
      throws Exception {
    // The per-thread map must already exist; there is no null check for a thread whose cache was
    // never set up.
    Map m = (Map) this.circularReferenceVOCache.get();
    Map byVOName = (Map) m.get(voName);
    if (byVOName == null) {
      byVOName = new HashMap();
      m.put(voName, byVOName);
    }
    // VOs are keyed by primary key within each VO name, so a second VO with the same key replaces
    // the first.
    byVOName.put(vo.getPrimaryKey(), vo);
  }

  public CompiledCriteria buildCompiledCriteria(String filterExpression)
      throws Exception {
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
    // A null, empty or blank-only expression yields null rather than an empty criteria, so callers
    // must handle a null result.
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
      criteriaCompiler.putManualAlias(manualAliases);
    }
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
    // Each extra table is appended as ",<table> <alias>", with the map value as the table and the
    // key as the alias; the text starts with a comma, so callers are expected to append it after
    // an existing FROM list.
    if (addTables != null) {
      Iterator ite = addTables.entrySet().iterator();
      while (ite.hasNext()) {
        Map.Entry entry = (Map.Entry) ite.next();
        from.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
      }
    }

    if (japeFinder.getWhere() != null) {
      where.append(japeFinder.getWhere());
    }
    Object[] values = japeFinder.getValues();
    // getValues() is read without a null check, so the finder must return an array, possibly
    // empty, even when the expression has no '?' parameters.
    for (int i = 0; i < values.length; i++) {
      params.add(values[i]);
    }
    CompiledCriteria compiledCriteria = this.new CompiledCriteria();
    // The fields are set directly; the getters turn an empty FROM or WHERE into null, so a
    // criteria without extra tables reports getFrom() as null.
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
      CallStack stack = new CallStack();
      EntityTreeNode rootNode = new EntityTreeNode(entity.getName());
      stack.push(new StackItem(this, rootNode));
      while (!stack.isEmpty()) {
        StackItem thisStackItem = (StackItem) stack.pop();
        // An item is popped once for each of its references, so this flag keeps its fields from
        // being added to the tree more than once.
        if (!thisStackItem.isFieldsProcessed) {
          Map fields = thisStackItem.dao.sqlProvider.getPersistentFieldsByName();
          EntityPropertyDescriptor fd;
          EntityField f;
          /* Insert the Field Names */
          Iterator ite = fields.entrySet().iterator();
          while (ite.hasNext()) {
            fd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            f = fd.getField();
            if (!f.isShowInStructure()) {
              continue;
            }

            EntityTreeNode fieldNode = new EntityTreeNode(f.getDescription());
            fieldNode.setUserObject(f.getUserObject());
            thisStackItem.parentNode.addChild(fieldNode);

            // Only the root node has no parent, so direct children of the root get a path such as
            // "Object.FIELD", while deeper nodes extend their parent's path with "->".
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
          Map references = thisStackItem.dao.relationshipManagers;
          Iterator ite = references.entrySet().iterator();
          while (ite.hasNext()) {
            RelationshipManager rsm = (RelationshipManager) ((Map.Entry) ite.next()).getValue();
            /*
             * Process to build the tree only if the reference wasn't processed before
             */
            if (!thisStackItem.processedReferences.containsKey(rsm.getReference().getName())) {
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

              // The current item goes back first and the child second, so the child is popped next
              // (depth first); when the child is done, the parent resumes and expands its next
              // reference, skipping those recorded in processedReferences.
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
    DataSourceDescriptor dsd = useDatasourceForData ? this.getDSDescriptorForData() : this.getDSDescriptor();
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
    ite = this.sqlProvider.getPersistentFieldsByName().entrySet().iterator();
    while (ite.hasNext()) {
      epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
      f = epd.getField();
      newValue = newVO.getProperty(f.getName());
      // With no old state, every persistent field counts as modified with an old value of null,
      // including fields whose new value is also null.
      if (oldVO == null) {
        mf.put(f.getName(), new Object[] { null, newValue });
      } else {
        oldValue = oldVO.getProperty(f.getName());
        // Only fields that isFieldModified reports as changed are recorded, so an update where
        // nothing changed yields an object with no entries.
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
      // A key present with a null value passes this check; only a missing key raises the error.
      if ((!pkValues.containsKey(field.getName()))) {
        throw new PersistenceError("Valor de elemento de PK não informado: " + field.getName());
      }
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
      // The key values are read by data frame index, so the frame must already be filled; a null
      // key element raises PersistenceError instead of building a partial key.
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

    // Only the number of values is compared, so a key of another entity with the same count of key
    // columns is accepted and its values are mapped by position.
    if (pkData.length != descriptors.length) {
      throw new PersistenceError(
          "Instância de EntityPrimaryKey não parece ser da entidade '" + this.entity.getName()
              + "': " + key);
    }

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
    if (this.circularReferenceVOCache != null) {
      // remove() clears only the calling thread's cache; other threads keep their own entries.
      this.circularReferenceVOCache.remove();
    }
  }

  /**
   * Indica se a coluna existe na tabela principal da entidade na base de dados.
   *
   */
  public boolean columnExistsAtDatabase(String columnName) throws Exception {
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
      // Only the first matching row is read; the ResultSet is released with the session in the
      // finally block.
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
    String schemaName = StringUtils.getEmptyAsNull(this.entity.getDatabaseSchema());
    DatabaseMetaData md = conn.getMetaData();
    if (schemaName == null) {
      // JAPE_CONFIG is looked up in the schema named after the connection user; when it is
      // missing, or MAIN_SCHEMA is empty, the user name itself becomes the schema.
      ResultSet rset = md.getTables(null, md.getUserName(), "JAPE_CONFIG", null);
      if (rset.next()) {
        Statement stm = conn.createStatement();
        rset = stm.executeQuery("SELECT MAIN_SCHEMA FROM JAPE_CONFIG");
        if (rset.next()) {
          schemaName = StringUtils.getEmptyAsNull(rset.getString(1));
        }
      }
      if (schemaName == null) {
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
    // The current entity is marked on the path before its references are searched and unmarked in
    // the finally block, so a cycle of references is never walked twice on one path while sibling
    // branches may still visit the same entity.
    try {
      nodesTrace.put(this.entity.getFullName(), null);
      Iterator ite = this.entity.getEntityReferences().entrySet().iterator();
      EntityReference reference;
      EntityDAO targetDAO;
      // Direct references are checked first, so a match on this level is found without descending
      // into any child entity.
      while (ite.hasNext()) {
        reference = (EntityReference) ((Map.Entry) ite.next()).getValue();
        targetDAO = this.getTargetDAO(reference);
        if (targetDAO != null && targetDAO.equals(dao)) {
          return true;
        }
      }
      ite = this.entity.getEntityReferences().entrySet().iterator();
      EntityDAO targetDAO1;
      while (ite.hasNext()) {
        reference = (EntityReference) ((Map.Entry) ite.next()).getValue();
        targetDAO1 = this.getTargetDAO(reference);
        if (targetDAO1 != null && !nodesTrace.containsKey(targetDAO1.getEntity().getFullName())) {
          // Recursion depth grows with the length of the reference chain; the nodesTrace check
          // above is the only bound.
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
    return this.sqlProvider.getPersistentFieldsByName().containsKey(name);
  }
}
