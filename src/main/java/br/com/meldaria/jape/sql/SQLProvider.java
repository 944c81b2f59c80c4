/*
 * Generates and stores, once per entity, the SQL text a DAO runs for that entity: find, load,
 * find-all, existence check, insert, delete, per-object updates and single-column lazy loads. The
 * constructor runs initialize, whose builders must run in a fixed order because each one reads
 * state an earlier one fills. Field descriptors and property binds come first, then the
 * primary-key filter, object-link join conditions and the select list, and last the statements
 * that splice these pieces together. Several statements keep placeholders such as {client-filter},
 * {additional-tables}, {pk-filter} or {field-list} for the caller to fill at run time, with help
 * from the public compile and build methods here. The DAO passed in is both read (database type,
 * vendor checks, load-on-find and cache flags, data source) and changed (grouping columns switch
 * it to load-on-find without instance cache).
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.FieldLazyLoadDescriptor;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.LinkMember;
import br.com.meldaria.jape.metadata.ObjectLink;
import br.com.meldaria.jape.util.StringBufferUtil;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All statements and maps are built once in the constructor, and the getters then return what was
 * stored.
 */
public class SQLProvider {
	
	
	/**
	 * DAO this provider builds for. It supplies the database type and vendor checks, the
	 * load-on-find and instance-cache flags read while the find statements are built, the data
	 * source used for type.sql macros, and the log.
	 */
	private EntityDAO targetDAO;
		
	private EntityMetaData entity;
	
	/**
	* Todos os campos da entidade, incluindo campos transientes. Mapeado por EntityPropertyDescriptor e indexado por nome.
	*/
	private Map allFieldsByName;
	/**
	 * Descritores dos campos lazy load expressos em SQL. Mapeados por FieldLazyLoadDescriptor e indexados por nome do campo. 
	 */
	private Map fieldLazyLoadDescriptors;
	/** Todos os campos persistentes da entidade, mapeados por EntityPropertyDescriptor e indexados por objeto.COLUNA.*/	
	private Map persistentFieldsByColumn;
	/** Todos os campos persistentes da entidade, mapeados por EntityPropertyDescriptor e indexados por índice.*/
	private Map persistentFieldsByIndex;
	/** Todos os campos persistentes da entidade, mapeados por EntityPropertyDescriptor e indexados por nome.*/
	private Map persistentFieldsByName;
	/** Binds de propriedades da entidade, indexados pelo nome da propriedade.*/
	private Map propertyBinds;
	/** Descritores de campos transientes, indexado por nome do campo.*/
	private Map transientFieldsByName;
	/**
	 * Descritores de campos transientes que possuem tipos SQL especiais, indexados por nome de campo. 
	 */
	private Map transientFieldsSqlTypeByName;
	/** Lista de comandos de atualização para todos os objetos da entidade, indexada por objectName.*/
	private Map updateCommands;
	/** Lista de objetos que podem ser atualizados pela aplicação, indexado por nome de objeto.*/
	private Map updateableObjects;
	/** Descritor do PersistentObjectUID para o campo chave primaria.*/
	private PersistentObjectUID pkObjectUID;
	/**
	 * Existence check: SELECT 1 from the main table filtered by the primary key, with one
	 * parameter per key member.
	 */
	private String entityVerifySQL;
	/** cláusula GROUP BY com os campos sem função de agrupamento.*/
	private String fieldsListGroupBySQL;
	/** parte do SELECT com os campos com função de agrupamento.*/
	private String fieldsListGroupingSQL;
	/** campo de lista de campos para select. */
	private String fieldsListSQL;
	/** Instrução para find de vários registros.*/
	private String findAllEntitySQL;
	/** Instrução para find de vários registros com todos os campos. */
	private String findAllEntitySQLForceLoadOnFind;

	/** Instrução para find de um registro.*/
	private String findEntitySQL;
	/**
	 * Load of one instance by primary key over all the entity's tables, with the object-link
	 * joins, using the aggregated field list when grouping columns exist.
	 */
	private String loadEntitySQL;
	/** Instrução de load com o filtro de chave primária ainda não substituído.*/
	private String loadManyEntitySQL;
	/** Lista de links entre objetos dessa entidade.*/
	private String objectLinksSQL;
	/** parte do SELECT para chave primaria.*/
	private String pkFieldListSQL;
	/** parte do WHERE do SQL que identifica um registro pela chave primária.*/
	private String pkWhereSQL;
	/** Instrução para remover um registro.*/
	private String removeEntitySQL;
	/** Template de find de vários registros com a lista de campos ainda não substituída.*/
	private String loadCustomColumns;
	
	/**
	 * Set in buildFieldDescriptors when any persistent field has a nonzero grouping function. It
	 * switches the DAO to load-on-find without instance cache and makes the load and find-all
	 * lists use the aggregated form.
	 */
	private boolean hasGroupingColumns;
	
	/**
	 * Matches the marker that turns a transient field expression into a selected SQL column:
	 * #type.sql# or #type.sql[group=name]#, where the optional group name is made of word
	 * characters.
	 */
	private static final java.util.regex.Pattern TYPE_SQL_PATTERN = Pattern.compile("#type.sql(\\[group=\\w+\\])?#");
	/**
	 * Matches the quoted literal that buildFieldsListSQL puts in the select list for lazy fields
	 * of type 4; group 1 captures the qualified column between the parentheses.
	 */
	public static final java.util.regex.Pattern CLOB_LAZY_PATTERN = Pattern.compile("'\\$\\$CLOBFIELD\\(([^)]+)\\)\\$\\$'");
	
	/**
	 * The name-keyed maps for persistent and transient fields are TreeMaps, so fields are iterated
	 * in name order; that order fixes their data-frame indices and the column order of the select
	 * lists. initialize must run last, after every map exists.
	 */
	public SQLProvider(EntityMetaData entity,EntityDAO targetDAO) {
		super();
		this.targetDAO = targetDAO; 
		this.entity = entity;
		persistentFieldsByName = new TreeMap();
		allFieldsByName = new HashMap();
		persistentFieldsByIndex = new HashMap();
		persistentFieldsByColumn = new HashMap();
		updateableObjects = new HashMap();
		updateCommands = new HashMap();
		propertyBinds = new HashMap();
		fieldLazyLoadDescriptors = new HashMap();
		transientFieldsByName = new TreeMap();
		transientFieldsSqlTypeByName = new HashMap();
		
		initialize();		
	}
	
	/**
	 * Renders extra tables as a suffix for a FROM list: each entry becomes a comma, the value, a
	 * space and the key, in the map's iteration order, and a trailing space closes the text. For
	 * example {c=CLIENTE} gives ",CLIENTE c ". Null or empty input gives an empty string, so the
	 * result can be spliced in unconditionally.
	 */
	public String buildAdditionalTablesList(Map tables) {
		if(tables == null || tables.size() == 0) {
			return "";	
		}
		StringBuffer buf = new StringBuffer();
		Iterator ite = tables.entrySet().iterator();
		Entry entry = null;
		while(ite.hasNext()) {
			entry = (Entry) ite.next();
			buf.append(',');
			buf.append(entry.getValue());
			buf.append(' ');
			buf.append(entry.getKey());
			
		}
		buf.append(' ');
		return buf.toString();
	}
	
	/**
	 * Repeats the primary-key filter once per key, each group in parentheses and joined by OR, for
	 * the {pk-filter} slot of loadManyEntitySQL. With pkWhereSQL "T.ID = ?" and 2 keys the result
	 * is "(T.ID = ?) OR (T.ID = ?)". The do-while emits one group even for 0 keys, and a negative
	 * count gives a negative initial capacity, which StringBuffer rejects with
	 * NegativeArraySizeException.
	 */
	public String buildFindManyPksFilter( int numberOfKeys ) {
		StringBuffer buf = new StringBuffer((pkWhereSQL.length()+10) * numberOfKeys );
		int i = 0;
		do {
			buf.append('(');
			buf.append(pkWhereSQL);
			buf.append(')');
			if(++i < numberOfKeys) {
				buf.append(" OR ");
			}
		}
		while( i < numberOfKeys );
		return buf.toString();
	}
	
	/**
	 * Builds an INSERT into the main object's table only, with one column and one ? per descriptor
	 * in the collection's iteration order, so parameters must be bound in that same order. The
	 * do-while calls next before any check, so the collection must hold at least one descriptor.
	 */
	public String buildInsertEntitySQL(Collection notNullPersistentFields) {
		EntityObject mainObject = entity.getEntityObject(entity.getMainObject());
		StringBuffer fieldsList = new StringBuffer();
		StringBuffer valuesList = new StringBuffer();
		Iterator ite = notNullPersistentFields.iterator();
		EntityField field = null;
		EntityPropertyDescriptor descriptor = null;
		do {
			descriptor = (EntityPropertyDescriptor) ite.next();
			field = descriptor.getField();
			fieldsList.append(field.getColumn());
			
			// Date-only fields on Oracle insert TRUNC(?), dropping the time part of the bound
			// value, the same form the key filter compares against.
			if (this.isDateOnly(field) && this.isOracle()) {
				valuesList.append("TRUNC(?)");
			} else {
				valuesList.append("?");
			}
			
			if(ite.hasNext()) {
				fieldsList.append(',');
				valuesList.append(',');
			}
		}
		while(ite.hasNext());
		StringBuffer buf = new StringBuffer("INSERT INTO ");
		buf.append(mainObject.getTable());
		buf.append(" ( ");
		buf.append(fieldsList.toString());
		buf.append(" ) VALUES ( ");
		buf.append(valuesList.toString());
		buf.append(" )");
		return buf.toString();
	}
	
	/**
	 * Compiles with no alias, so each property becomes the bind's own column text.
	 */
	public String compileClientFilter(String filter) {
		return compileClientFilter(filter, null);
	}
	
	/**
	 * Rewrites a filter written with property names into SQL. Each property bind whose name occurs
	 * as a whole word is replaced by its column: the bind's own column text when alias is null,
	 * otherwise alias.column, and with an alias every "this." is then rewritten to the alias. A
	 * filter that StringUtils.getEmptyAsNull turns into null is returned as null.
	 */
	public String compileClientFilter(String filter, String alias) {
		String search = null;
		Entry entry = null;
		PropertyBind bind = null;
		Iterator ite = null;
		Matcher m = null;
		String replace = null;
	
		filter = StringUtils.getEmptyAsNull(filter);
		if(filter == null ) { 
			return filter;
		}
		StringBuffer buf = new StringBuffer(filter);
		ite = propertyBinds.entrySet().iterator();
		while(ite.hasNext()) {
			entry = (Entry) ite.next();
			bind = (PropertyBind) entry.getValue();
			search = bind.getProperty();
			// The property name goes into the regex as written; \b on both sides keeps a name like
			// codigo from matching inside codigoCliente.
			m = Pattern.compile("\\b" + search + "\\b", Pattern.DOTALL).matcher(buf);
			replace = (alias == null ? bind.getColumn() : alias + "." + bind.getField().getColumn());
			// Each replacement shifts later offsets, so the matcher restarts just after the
			// inserted text on every hit, and the replacement itself is never searched again.
			int from = 0;
			// find(int) resets the matcher, so after each replace it reads the buffer's new
			// length.
			while(m.find(from)) {
				from = m.start() + replace.length();
				buf.replace(m.start(), m.end(), replace);
				//o replace muda o tamanho do padrão.
			}
		}
		if (alias!=null) {
			StringUtils.replaceString("this.", alias + ".", buf, true);
		}
		return buf.toString();
	}
	
	/**
	 * Expands each inCollection[n] token into IN( ?,...,? ) with one ? per element of args[n];
	 * only the placeholders change, the args are left alone. For example, with args[1] holding
	 * three items, "x inCollection[1]" becomes "x IN( ?,?,? )". The loop repeats until no token is
	 * left, and it ends because the inserted text never contains the token.
	 */
	public String compileJapeQL(String filter, Object[] args) {
		StringBuffer buf = new StringBuffer(filter);
		
		int startIndex; 
		char c;
		int index;
		int argIndex;
		StringBuffer bufIndex = null;
		
		try {
			while((startIndex = buf.indexOf("inCollection[")) > -1) {
				bufIndex = new StringBuffer();
				// 13 is the length of "inCollection[", so index starts at the first digit; the
				// inner loop leaves it just past ']', so the replace covers the whole token.
				index = startIndex + 13; 
				argIndex = 0;
				while( (c = buf.charAt(index++)) != ']') {
					bufIndex.append(c);
				}
				argIndex = Integer.parseInt(bufIndex.toString());
				if (argIndex >= args.length) {
					throw new PersistenceError("JapeQL error: Indice de parametro maior que limite.");
				}
				if (args[argIndex] instanceof Collection == false) {
					throw new PersistenceError("JapeQL error: inCollection não se refere a um parametro 'Collection'.");
				}
				Collection listOfArgs = (Collection) args[argIndex];
				if (listOfArgs.size() == 0) {
					throw new PersistenceError("JapeQL error: inCollection se refere a uma Collection vazia.");
				}
				StringBuffer variableBuffer = new StringBuffer("IN( ");
				Iterator itemsIte = listOfArgs.iterator();
				while(true) {
					variableBuffer.append("?");
					itemsIte.next();
					if(itemsIte.hasNext()) {
						variableBuffer.append(",");
					}
					else {
						break;
					}
				}
				variableBuffer.append(" )");
				buf.replace(startIndex, index, variableBuffer.toString());
			}
		}
		catch(Exception e) {
			PersistenceError error = new PersistenceError("Erro ao processar JapeQL.");
			error.initCause(e);
			throw error;
		}
		
		return buf.toString();
	}
	
	/**
	 * @return Returns the allFieldsByName.
	 */
	public Map getAllFieldsByName() {
		return allFieldsByName;
	}
	
	/**
	 * Retorna o tamanho do data-frame desta instância de entidade. O data frame
	 * é o contador de todos os campos persistentes e campos transientes.
	 * @return tamanho do dataFrame da entidade.
	 */
	public int getDataFrameSize() {
		// Persistent fields take indices 0 to p-1 and transient fields follow, so this sum is one
		// past the last index assigned in buildFieldDescriptors.
		return (persistentFieldsByName.size() + transientFieldsByName.size());
	}
	
	/**
	 * @return Returns the entityVerifySQL.
	 */
	public String getEntityVerifySQL() {
		return entityVerifySQL;
	}
	
	/**
	 * @return Returns the fieldLazyLoadDescriptors.
	 */
	public Map getFieldLazyLoadDescriptors() {
		return fieldLazyLoadDescriptors;
	}
	/**
	 * @return Returns the findAllEntitySQL.
	 */
	public String getFindAllEntitySQL() {
		return findAllEntitySQL;
	}
	/**
	 * @return Returns the findEntitySQL.
	 */
	public String getFindEntitySQL() {
		return findEntitySQL;
	}
	/**
	 * @return Returns the loadEntitySQL.
	 */
	public String getLoadEntitySQL() {
		return loadEntitySQL;
	}
	/**
	 * @return Returns the persistentFieldsByColumn.
	 */
	public Map getPersistentFieldsByColumn() {
		return persistentFieldsByColumn;
	}
	/**
	 * @return Returns the persistentFieldsByIndex.
	 */
	public Map getPersistentFieldsByIndex() {
		return persistentFieldsByIndex;
	}
	/**
	 * @return Returns the persistentFieldsByName.
	 */
	public Map getPersistentFieldsByName() {
		return persistentFieldsByName;
	}
	/**
	 * @return Returns the pkObjectUID.
	 */
	public PersistentObjectUID getPkObjectUID() {
		return pkObjectUID;
	}
	/**
	 * @return Returns the pkWhereSQL.
	 */
	public String getPkWhereSQL() {
		return pkWhereSQL;
	}
	
	/**
	 * Finds every occurrence of each bound property name in the expression and returns tokens
	 * ordered by start offset. A hit counts when it ends the expression or the next character is
	 * not a letter or digit; the preceding character is not checked, and hits of different binds
	 * may overlap. For "valor > 1" and a property valor the token has start 0 and end 5.
	 */
	public List getPropertyBindTokens(String expression) {
		StringBuffer buf = new StringBuffer(expression);
		
		List result = new ArrayList();
		PropertyBind bind = null;
		
		Iterator ite = propertyBinds.entrySet().iterator();
		
		while(ite.hasNext()) {
			bind = (PropertyBind)((Entry) ite.next()).getValue();
			
			int startIndex = 0;
			int endIndex = 0;
			
			String search = bind.getProperty();
			
			int fromIndex = 0;
			
			while( ( startIndex = buf.indexOf(search, fromIndex )) > -1 ) {
				endIndex = startIndex + search.length();
				
				char c = (char)0;
				if(endIndex == buf.length() || (c = buf.charAt(endIndex)) == ' ' || !Character.isLetterOrDigit(c)) {
					result.add(new PropertyBindToken(startIndex, endIndex, bind));
				}
				// Searching resumes at the end of the hit, so hits of one bind never overlap each
				// other.
				fromIndex = endIndex;
			}
		}
		
		// Collections.sort is stable, so tokens with equal starts keep the order of the bind
		// iteration.
		Collections.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				return (((PropertyBindToken) o1).getStart()) -(((PropertyBindToken) o2).getStart());
			}
		});
		
		return result;
	}
	/**
	 * Returns a shallow copy, so callers can add or remove binds without touching this provider's
	 * map.
	 */
	public Map getPropertyBinds() {
		return new HashMap(propertyBinds);
	}
	/**
	 * @return Returns the removeEntitySQL.
	 */
	public String getRemoveEntitySQL() {
		return removeEntitySQL;
	}
	
	public Map getTransientFieldsByName() {
		return transientFieldsByName;
	}
	public Map getTransientFieldsSqlTypeByName() {
		return transientFieldsSqlTypeByName;
	}
	/**
	 * @return Returns the updateCommands.
	 */
	public Map getUpdateCommands() {
		return updateCommands;
	}
	/**
	 * @return Returns the updateableObjects.
	 */
	public Map getUpdateableObjects() {
		return updateableObjects;
	}
	public String getloadManyEntitySQL() {
		return loadManyEntitySQL;
	}
	/**
	 * Prints the offset that getParameterExpressionStartIndex finds for a sample sentence: "where"
	 * starts at 14, so it prints 19.
	 */
	public static void main(String[] args) {
		System.out.println(SQLProvider.getParameterExpressionStartIndex("nao sei o que where outra coisa comand s\u00f3 de sacanagem"));
	}
	/**
	 * @param updateableObjects The updateableObjects to set.
	 */
	public void setUpdateableObjects(Map updateableObjects) {
		// Replacing this map does not rebuild updateCommands, which buildUpdateEntitySQL derived
		// from the map during construction.
		this.updateableObjects = updateableObjects;
	}
	/**
	 * Returns the offset just past the last standalone where, and, or or in the expression,
	 * compared case-insensitively. A keyword counts only when neither neighbour is a letter or
	 * digit. Keywords are tried in that order, and a match replaces the result only if it starts
	 * after the current result. Returns 0 when none is found.
	 */
	private static int getParameterExpressionStartIndex(String exp) {
		String[] expStarters = new String[] {
				"where", "and", "or"
		};
		exp = exp.toLowerCase();
		int fromIndex = 0;
		int lastIndex = 0;
		char previousChar = (char)0;
		char nextChar = (char)0;
		int starterLen = 0;
		int expStart = 0;
		
		for(int i = 0; i < expStarters.length; i++) {
			fromIndex = exp.length();
			lastIndex = 0;
			starterLen = expStarters[i].length();
			
			while( (lastIndex = exp.lastIndexOf(expStarters[i], fromIndex)) > -1 ) {
				previousChar = (lastIndex > 0 ? exp.charAt(lastIndex - 1) : (char)0);
				nextChar = (lastIndex + starterLen < exp.length() ? exp.charAt(lastIndex + starterLen) : (char)0);
				if(!(Character.isLetterOrDigit(previousChar) || Character.isLetterOrDigit(nextChar))) {
					break;
				}
				// Stepping back one before the rejected hit continues the backward search; at
				// index 0 this gives -1, lastIndexOf returns -1 and the loop ends.
				fromIndex = lastIndex - 1;
			}
			if(lastIndex > expStart) {
				expStart = lastIndex + starterLen;
			}
		}
		return expStart;
	}
	/**
	 * Indexes every field of every entity object and marks which object is the main one. Field
	 * names must be unique across all objects, or a PersistenceError is thrown. Persistent fields
	 * go to persistentFieldsByName and transient ones to transientFieldsByName. Every field,
	 * either kind, gets a PropertyBind keyed by its property for the filter compilers.
	 */
	private void buildFieldDescriptors() {
		Map entityObjects = entity.getEntityObjects();
		EntityObject object = null;
		EntityPropertyDescriptor descriptor = null;
		EntityField field = null;
		Iterator ite = entityObjects.entrySet().iterator();
		Map allFieldsByNameCopy = new HashMap();
		
		while(ite.hasNext()) {
			object = (EntityObject) ((Entry) ite.next()).getValue();
			object.setMain(object.getName().equals(entity.getMainObject()));
			Iterator fieldsIte = object.getFields().entrySet().iterator();
			while(fieldsIte.hasNext()) {
				field = (EntityField) ((Entry) fieldsIte.next()).getValue();
				if(allFieldsByNameCopy.containsKey(field.getName())) {
					throw new PersistenceError("Campo '" + field.getName() + "' repetido em '" + entity.getName() + "'.");
				}
				descriptor = new EntityPropertyDescriptor(field);
				if(!field.isTransient()) {
					persistentFieldsByName.put(field.getName(), descriptor);
					if (field.getGroupingFunction() != 0)
						hasGroupingColumns = true;
				}
				else {
					transientFieldsByName.put(field.getName(), descriptor);
				}
				allFieldsByNameCopy.put(field.getName(), descriptor);
				
				PropertyBind propertyBind = new PropertyBind(field);
				propertyBinds.put(propertyBind.getProperty(), propertyBind);
			}
		}
		// Exposed read-only. The link, update and lazy-load builders use this map for link
		// members, so those members may name transient fields here.
		allFieldsByName = Collections.unmodifiableMap(allFieldsByNameCopy);
		
		// Grouping columns force load-on-find without the instance cache, so the find-all SQL
		// selects the aggregate field list and its rows are kept as they are read.
		if (hasGroupingColumns) {
			targetDAO.setUseLoadOnFind(true);
			targetDAO.setUseInstanceCache(false);
		}

		// Data-frame indices follow the TreeMap's name order: persistent fields first from 0, then
		// transient fields continuing the count. With persistent a and b and transient t, the
		// indices are a=0, b=1, t=2.
		int index = 0;
		Iterator persistentIte = persistentFieldsByName.entrySet().iterator();
		while(persistentIte.hasNext()) {
			descriptor = (EntityPropertyDescriptor) ((Entry) persistentIte.next()).getValue();
			persistentFieldsByIndex.put(new Integer(index), descriptor);
			descriptor.setDataFrameIndex(index++);
			
			// The column key is the object name, a dot and the upper-cased column, so object P
			// with column nome gives "P.NOME"; the object name keeps its case.
			StringBuffer fullColumnName = new StringBuffer(descriptor.getField().getParentObject().getName());
			fullColumnName.append(".");			
			fullColumnName.append((descriptor.getField().getColumn()).toUpperCase());
			persistentFieldsByColumn.put(fullColumnName.toString(), descriptor);
		}
		Iterator transientIte = transientFieldsByName.entrySet().iterator();
		while(transientIte.hasNext()) {
			descriptor = (EntityPropertyDescriptor) ((Entry) transientIte.next()).getValue();
			descriptor.setDataFrameIndex(index++);
		}
		// The key generator's member may be any field of the entity, persistent or transient. A
		// name that is not found raises PersistenceError; otherwise that descriptor is flagged
		// auto-number.
		if(entity.getEntityKey().getKeyGenerator() != null) {
			String autoFieldName = entity.getEntityKey().getKeyGenerator().getKeyMember();
			descriptor = (EntityPropertyDescriptor) allFieldsByName.get(autoFieldName);
			if(descriptor == null) {
				throw new PersistenceError("Campo para auto-numera\u00e7\u00e3o n\u00e3o encontrado na entidade: " + entity.getName() + "->" + autoFieldName);
			}
			descriptor.setAutoNumber(true);
		}
	}
	/**
	 * Builds one single-column SELECT per persistent lazy-load field, stored by field name
	 * together with the key that fills its parameters. Fields of the main object reuse the
	 * primary-key filter and pkObjectUID. Fields of other objects filter that object's table by
	 * its link members, using each member's target column or else the local field's column, and
	 * the local fields fill the parameters in member order. Must run after buildPKDependences.
	 */
	private void buildFieldLazyLoadSQL() {
		Iterator fieldsIte = persistentFieldsByName.entrySet().iterator();
		PersistentObjectUID objectUID = null;
		EntityPropertyDescriptor descriptor = null;
		EntityField field = null;
		EntityObject object = null;
		EntityPropertyDescriptor linkFieldDescriptor = null;
		while(fieldsIte.hasNext()) {
			descriptor = (EntityPropertyDescriptor) ((Entry) fieldsIte.next()).getValue();
			field = descriptor.getField();
			if(field.isLazyLoad()) {
				objectUID = null;
				object = field.getParentObject();
				StringBuffer buf = new StringBuffer("SELECT ");
				buf.append(field.getColumn());
				buf.append(" FROM ");
				buf.append(object.getTable());
				buf.append(" WHERE ");
				EntityField localField = null;
				LinkMember member = null;
				if(!object.getName().equals(entity.getMainObject())) {
					objectUID = new PersistentObjectUID(object.getName());
					ObjectLink link = entity.getObjectLink(object.getName());
					Iterator memberIte = link.getMembers().iterator();
					do {
						member = (LinkMember) memberIte.next();
						// Link members are looked up among all fields, and a local field missing
						// from the entity raises PersistenceError.
						linkFieldDescriptor = (EntityPropertyDescriptor) allFieldsByName.get(member.getLocalField());
						if(linkFieldDescriptor == null) {
							throw new PersistenceError("PersistentFieldDescriptor n\u00e3o encontrado para field-lazy-load: " + entity.getName() + "->" + object.getName() + "." + member.getLocalField());
						}
						localField = linkFieldDescriptor.getField();
						buf.append(member.getTargetColumn() == null ? localField.getColumn() : member.getTargetColumn());
						buf.append(" = ?");
						objectUID.addFieldDescriptor(linkFieldDescriptor);
						if(memberIte.hasNext()) {
							buf.append(" AND ");
							continue;
						}
						break;

					}while(true);
				}
				else {
					buf.append(pkWhereSQL);
					objectUID = pkObjectUID;
				}
				
				targetDAO.log(buf.toString());
				fieldLazyLoadDescriptors.put(field.getName(), new FieldLazyLoadDescriptor(buf.toString(), objectUID));
			}
		}
	}
	/**
	 * Builds the select list: each persistent field in name order as column AS fieldName, then the
	 * SQL-typed transient expressions. Main-object columns are qualified by table name and others
	 * by object name, matching how buildFromListSQL names them. A lazy field of type 4 becomes a
	 * quoted '$$CLOBFIELD(col)$$' literal, and any other lazy field becomes the constant 1, so the
	 * alias stays without reading the column. The loop calls next first, so at least one
	 * persistent field is needed.
	 */
	private void buildFieldsListSQL() {
		StringBuffer buf = new StringBuffer();
		Map groupingCols = new HashMap(); 
		Map groupByCols = new HashMap();
		
		Iterator ite = persistentFieldsByName.entrySet().iterator();
		while(true) {
			EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) ((Entry) ite.next()).getValue();
			EntityField field = entityPropertyDescriptor.getField();
			EntityObject object = field.getParentObject();
			StringBuffer colNameBuf = new StringBuffer();
			if(object.getName().equals(entity.getMainObject())) {
				colNameBuf.append(object.getTable());
			}
			else {
				colNameBuf.append(object.getName());
			}
			colNameBuf.append('.');
			colNameBuf.append(field.getColumn());
			if (field.isLazyLoad()) {
				if (field.getType() == 4) {
					colNameBuf.insert(0, "'$$CLOBFIELD(").append(")$$'");
				} else {
					colNameBuf.setLength(0);
					colNameBuf.append("1");
				}
			} else if (hasGroupingColumns) {
				if (field.getGroupingFunction() == 0) {
					groupByCols.put(colNameBuf.toString(), field);
				} else {
					groupingCols.put(colNameBuf.toString(), field);
				}
			}
			buf.append(colNameBuf.toString());
			buf.append(" AS ");
			buf.append(field.getName());
			if(ite.hasNext()) {
				buf.append(',');
			} else {
				break;
			}
		}
		
		String typeSqlGroupPrefix = "#type.sql[group=";
		String databaseVendor = null;
		String databaseUserName = null;
		boolean dbInfoLoaded = false;
		
		Iterator transientIte = this.transientFieldsByName.entrySet().iterator();
		
		while (transientIte.hasNext()) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Entry) transientIte.next()).getValue();
			EntityField transientField = epd.getField();
			String exp = StringUtils.getEmptyAsNull(transientField.getExpression());
			
			if (exp != null) {
				Matcher typeSqlMatcher = TYPE_SQL_PATTERN.matcher(exp);
				
				if (typeSqlMatcher.find()) {
					// Vendor and user name are fetched once, on the first SQL-typed transient
					// field. Any failure is swallowed and leaves both null for MacroTranslator.
					if (! dbInfoLoaded) {
						try {
							DataSourceDescriptor dsd = targetDAO.getDSDescriptorForData();
							
							databaseVendor = dsd.getDatabaseVendor();
							databaseUserName = dsd.getDatabaseUserName();
						}
						catch (Exception ignored) {} finally {
							dbInfoLoaded = true;
						}
					}
					
					String typeSqlExpression = typeSqlMatcher.group();
					
					// Only the text after the marker's first occurrence is used; anything before
					// it is dropped.
					exp = exp.substring(exp.indexOf(typeSqlExpression) + typeSqlExpression.length());
					
					StringBuffer sbuf = new StringBuffer(exp);
					
					MacroTranslator.translate(targetDAO.getDatabaseType(), sbuf, databaseVendor, databaseUserName);
					
					if (typeSqlExpression.contains(typeSqlGroupPrefix)) {
						StringBuffer fTemplate = new StringBuffer("(/*start.{fname}*/{fexp}/*end.{fname}*/) AS {fname}");
						
						StringUtils.replaceString("{fname}", transientField.getName(), fTemplate, true);
						StringUtils.replaceString("{fexp}", sbuf.toString(), fTemplate, true);
						
						buf.append(",").append(fTemplate.toString());
						
						String groupName = typeSqlExpression.substring(typeSqlExpression.indexOf(typeSqlGroupPrefix) + typeSqlGroupPrefix.length(), typeSqlExpression.indexOf((int) ']'));
						
						epd.setGroupName(groupName);
					}
					else {
						buf.append(", (").append(sbuf.toString()).append(") AS ").append(transientField.getName());
					}
					
					// Flagged and indexed by name. Transient fields without a marker get neither
					// and stay out of the select list.
					epd.setSqlExpression(true);
					this.transientFieldsSqlTypeByName.put(transientField.getName(), epd);
				}
			}
		}
		
		this.fieldsListSQL = buf.toString();
		
		this.fieldsListGroupBySQL = "";
		
		// fieldsListGroupingSQL is set only here, when at least one non-lazy field has a grouping
		// function. It is the full list with each such column wrapped as FUNC(col), where FUNC is
		// the GROUP_FUNCS entry at the field's function index. The replacement hits every
		// occurrence in the list, including any inside transient expressions.
		if (groupingCols.isEmpty() == false) {
			fieldsListGroupingSQL = fieldsListSQL;
			Iterator groupingIte = groupingCols.entrySet().iterator();
			
			while (groupingIte.hasNext()) {
				Entry entry = (Entry) groupingIte.next();
				EntityField f = (EntityField) entry.getValue();
				String fullColName = (String) entry.getKey();
				
				StringBuffer grpBuf = new StringBuffer(EntityField.GROUP_FUNCS[f.getGroupingFunction()]).append('(').append(fullColName).append(')');
				// The column name is matched literally and must end at a word boundary, so a
				// name that is a prefix of another column does not replace inside that one.
				fieldsListGroupingSQL = fieldsListGroupingSQL.replaceAll(Pattern.quote(fullColName) + "\\b", Matcher.quoteReplacement(grpBuf.toString()));
				
			}
			// A GROUP BY is produced only when both aggregated and plain columns exist; its column
			// order follows the HashMap and is unspecified.
			if (groupByCols.isEmpty() == false) {
				StringBuffer groupByBuf = new StringBuffer("GROUP BY "); 
				Iterator groupByIte = groupByCols.entrySet().iterator();
				
				while (groupByIte.hasNext()) {
					Entry entry = (Entry) groupByIte.next();
					String fullColName = (String) entry.getKey();
					groupByBuf.append(fullColName);
					if (groupByIte.hasNext())
						groupByBuf.append(',');
				}
				this.fieldsListGroupBySQL = groupByBuf.toString(); 
			}
		}
	}
	private String buildFromListSQL() {
		StringBuffer buf = new StringBuffer();
		Iterator ite = entity.getEntityObjects().entrySet().iterator();
		EntityObject object = null;
		while(true) {
			object = (EntityObject) ((Entry) ite.next()).getValue();
			buf.append(object.getTable());
			if(!object.getName().equals(entity.getMainObject())) {
				buf.append(' ');
				buf.append(object.getName());
			}
//			nolock
			if (this.targetDAO.getDatabaseType() == 1) {
				buf.append(" /*${no.lock}*/ ");
			}
			if(ite.hasNext()) {
				buf.append(',');
			}
			else
				break;
		}
		
		if(entity.getEntityObjects().size() == 1){
			buf.append(" /*SQL_92_JOINED_TABLES*/ ");
		}
		
		return buf.toString();
	}
	/**
	 * Collects each object that owns at least one updateable persistent field; transient fields
	 * never make an object updateable. Several fields of one object just overwrite the same entry.
	 */
	private void buildListOfUpdateableObjects() {
		Iterator ite = persistentFieldsByName.entrySet().iterator();
		EntityObject object = null;
		EntityField field = null;
		while(ite.hasNext()) {
			field = ((EntityPropertyDescriptor) ((Entry) ite.next()).getValue()).getField();
			object = field.getParentObject();
			if(field.isUpdateable()) {
				updateableObjects.put(object.getName(), object);
			}
		}
	}
	/**
	 * Assembles the load, find, find-all, custom-column and verify statements from the pieces
	 * built earlier. The object-link clause is appended only when links exist, and {group.by}
	 * becomes the GROUP BY text or an empty string. {client-filter} and {additional-tables} stay
	 * in every find-all variant for the caller to fill, and loadCustomColumns also keeps {fields},
	 * since it is copied before the fields are chosen.
	 */
	private void buildLoadAndFindEntitySQL() {
		
		StringBuffer loadTemplate = new StringBuffer("SELECT {fields} FROM {tables} WHERE ({pk-filter})");
		StringBuffer findAllTemplate = new StringBuffer("SELECT {fields} FROM {tables} {additional-tables} WHERE ({client-filter})");
		
		String fromList = buildFromListSQL();
		if(objectLinksSQL.length() > 0) {
			loadTemplate.append(" AND ({object-link})");
			findAllTemplate.append(" AND ({object-link})");
		}
		// GROUP BY follows the whole WHERE, object links included; a load of a grouped entity
		// selects its aggregates too.
		loadTemplate.append(" {group.by}");
		findAllTemplate.append(" {group.by}");
		
		StringBufferUtil.replaceString("{fields}", hasGroupingColumns ? fieldsListGroupingSQL : fieldsListSQL, loadTemplate, false);
		StringBufferUtil.replaceString("{tables}", fromList, loadTemplate, false);
		StringBufferUtil.replaceString("{object-link}", objectLinksSQL, loadTemplate, false);
		StringBufferUtil.replaceString("{tables}", fromList, findAllTemplate, false);
		StringBufferUtil.replaceString("{object-link}", objectLinksSQL, findAllTemplate, false);
		StringBufferUtil.replaceString("{group.by}", fieldsListGroupBySQL, loadTemplate, false);
		StringBufferUtil.replaceString("{group.by}", fieldsListGroupBySQL, findAllTemplate, false);
		
		StringBuffer loadCustomColumnTemplate = new StringBuffer(findAllTemplate);
		
		// The force-load variant always lists every plain field plus the SQL_92_JOINED_FIELDS
		// comment, whatever the DAO flags or grouping.
		StringBuffer sqlFindAllForceLoadOnFind = new StringBuffer(findAllTemplate);
		StringBufferUtil.replaceString("{fields}", fieldsListSQL + " /*SQL_92_JOINED_FIELDS*/", sqlFindAllForceLoadOnFind, false);

		// Find-all fields: with load-on-find and the instance cache, only the key columns; with
		// load-on-find and no cache, the full list, aggregated if grouping; without load-on-find,
		// only the key columns.
		if(targetDAO.isUseLoadOnFind()) {
			
			if (targetDAO.isUseInstanceCache()){
				StringBufferUtil.replaceString("{fields}", pkFieldListSQL, findAllTemplate, false);
			}
			else if (hasGroupingColumns)
				StringBufferUtil.replaceString("{fields}", fieldsListGroupingSQL, findAllTemplate, false);
			else
				StringBufferUtil.replaceString("{fields}", fieldsListSQL, findAllTemplate, false);

		} else {
			StringBufferUtil.replaceString("{fields}", pkFieldListSQL, findAllTemplate, false);
		}

		StringBuffer findTemplate = null;
		
		// With load-on-find, find shares the load buffer itself, so the pk-filter substitution
		// below also reaches findEntitySQL and both end up as the same text. Otherwise find
		// selects only the key columns from the main table.
		if(targetDAO.isUseLoadOnFind()) {
			findTemplate = loadTemplate;
		}
		else {
			findTemplate = new StringBuffer("SELECT {fields} FROM {table} WHERE ({pk-filter})");
			StringBufferUtil.replaceString("{fields}", pkFieldListSQL, findTemplate, false);
			StringBufferUtil.replaceString("{table}", entity.getEntityObject(entity.getMainObject()).getTable(), findTemplate, false);
			StringBufferUtil.replaceString("{pk-filter}", pkWhereSQL, findTemplate, false);
		}
		
		StringBuffer entityVerifyBuf = new StringBuffer("SELECT 1 FROM {table} WHERE {pk-filter}");
		StringBufferUtil.replaceString("{table}", entity.getEntityObject(entity.getMainObject()).getTable(), entityVerifyBuf, false);
		StringBufferUtil.replaceString("{pk-filter}", pkWhereSQL, entityVerifyBuf, false);

		// Captured before {pk-filter} is filled, so loadManyEntitySQL keeps the slot for the
		// output of buildFindManyPksFilter.
		this.loadManyEntitySQL = loadTemplate.toString();
		
		StringBufferUtil.replaceString("{pk-filter}", pkWhereSQL, loadTemplate, false);

		
		this.loadEntitySQL = loadTemplate.toString();
		this.findEntitySQL = findTemplate.toString();
		this.findAllEntitySQL = findAllTemplate.toString();
		
		this.findAllEntitySQLForceLoadOnFind = sqlFindAllForceLoadOnFind.toString();

		this.entityVerifySQL = entityVerifyBuf.toString();
		this.loadCustomColumns = loadCustomColumnTemplate.toString();

	}
	
	public String getFindAllEntitySQLForceLoadOnFind() {
		return findAllEntitySQLForceLoadOnFind;
	}
	
	public String getLoadCustomColumns() {
		return loadCustomColumns;
	}
	
	/**
	 * Builds the join conditions of every object link, joined by AND, or an empty string when the
	 * entity has no links. Each member yields local.column = target.column, qualifying the main
	 * object by its table and others by object name. The target column is the member's own, or the
	 * local field's column when none is given. Each member's local field must be a field of the
	 * entity.
	 */
	private void buildObjectLinksSQL() {
		StringBuffer buf = new StringBuffer();
		
		Map objectLinks = entity.getObjectLinks();
		
		ObjectLink link = null;
		EntityField localField = null;
		EntityObject targetObject = null;
		EntityObject localObject = null;
		LinkMember member = null;
		
		int invalidNoLocalFieldsInMembers = 0;
		int transientInMembers = 0;
		
		Iterator linkIte = objectLinks.entrySet().iterator();
		while(linkIte.hasNext()) {
			link = (ObjectLink) ((Entry) linkIte.next()).getValue();
			targetObject  = entity.getEntityObject(link.getTargetObject());
			// The labelled loop runs once: the last member breaks out of both loops.
			link1:
			while(true) {
				Iterator memberIte = link.getMembers().iterator();
				
				transientInMembers = 0;
				invalidNoLocalFieldsInMembers = 0;
				
				EntityPropertyDescriptor fd = null;
				
				do {
					member = (LinkMember) memberIte.next();
					
					fd = (EntityPropertyDescriptor) allFieldsByName.get(member.getLocalField());
					localField = fd.getField();
					
					localObject = localField.getParentObject();
					
					if (localField.isTransient())
						transientInMembers++;
					
					// se o objeto do campo local não é o principal...
					if (!localObject.getName().equals(entity.getMainObject())) {

						ObjectLink localLink = entity.getObjectLink(localObject.getName());
						
						//... e o link dele não é do tipo 0, o membro é inválido.
						if(localLink.getType()!=0)
							invalidNoLocalFieldsInMembers++;
					 }
						
						if(localObject.getName().equals(entity.getMainObject())) {
							buf.append(localObject.getTable());
						}
						else {
							buf.append(localObject.getName());
						}
						buf.append('.');
						buf.append(localField.getColumn());
						// Links of type 1 use *= on database type 1, and a trailing (+) on the
						// target column on database type 0; any other combination is a plain
						// equality.
						if(targetDAO.getDatabaseType() == 1 && link.getType() == 1) {
							buf.append(" *= ");
						}
						else {
							buf.append(" = ");
						}
						if(targetObject.getName().equals(entity.getMainObject())) {
							buf.append(targetObject.getTable());
						}
						else {
							buf.append(targetObject.getName());
						}
						buf.append('.');
						buf.append(
								member.getTargetColumn() == null 
									? localField.getColumn()
									: member.getTargetColumn()
								);
						if(targetDAO.getDatabaseType() == 0 && link.getType() == 1) {
							buf.append(" (+)");
						}
						if(memberIte.hasNext()) {
							buf.append(" AND ");
							continue;
						}
						break link1;
				}
				while(true);
			}
			
			// A link with a transient local field, or with a local field from a non-main object
			// whose own link type is not 0, makes its target read-only. Any persistent updateable
			// field in that target raises PersistenceError.
			boolean objectMustBeReadOnly = transientInMembers > 0 || invalidNoLocalFieldsInMembers > 0;
			
			if (objectMustBeReadOnly) {
				Iterator fieldsIte = targetObject.getFields().entrySet().iterator();
				
				while (fieldsIte.hasNext()) {
					EntityField field = (EntityField) ((Entry) fieldsIte.next()).getValue();
					
					if (field.isTransient() == false) {
						if (field.isUpdateable()) {
							throw new PersistenceError("Campo read/write em objeto read-only '" +  entity.getName() + "->" + targetObject.getName() + "." + field.getName() + "'");
						}
					}
				}
			}
			if(linkIte.hasNext()) {
				buf.append(" AND ");
			}
			else {
				break;
			}
		}
		objectLinksSQL = buf.toString();
	}
	/**
	 * Builds the primary-key pieces from the entity-key members in their order. pkObjectUID
	 * receives each descriptor in that order, which is the order the ? parameters are bound. Each
	 * member must be a persistent field, or a PersistenceError is thrown, and the loop calls next
	 * first, so the key needs at least one member.
	 */
	private void buildPKDependences() {
		EntityKey key = entity.getEntityKey();
		Collection pkMembers = key.getMembers();
		
		pkObjectUID = new PersistentObjectUID(entity.getMainObject());
		Iterator ite = pkMembers.iterator();
		EntityKeyMember member = null;
		
		StringBuffer pkWherebuf = new StringBuffer();
		StringBuffer pkFieldListbuf = new StringBuffer();
		
		EntityPropertyDescriptor descriptor = null;
		EntityField field = null;
		EntityObject object = null;
		while(true) {
			member = (EntityKeyMember) ite.next();
			descriptor = (EntityPropertyDescriptor) persistentFieldsByName.get(member.getFieldName());
			if(descriptor == null) {
				throw new PersistenceError("Membro entity-key aponta para um campo inexistente ou transiente na entidade '" + entity.getName() + "': " + member);
			}
			descriptor.setPrimaryKey(true);
			pkObjectUID.addFieldDescriptor(descriptor);
			
			field = descriptor.getField();
			object = field.getParentObject();
			
			// Key columns are qualified by the owning object's table name; table T with column ID
			// for field id gives "T.ID AS id".
			pkFieldListbuf.append(object.getTable());
			pkFieldListbuf.append('.');
			pkFieldListbuf.append(field.getColumn());
			pkFieldListbuf.append(" AS ");
			pkFieldListbuf.append(field.getName());
			
			pkWherebuf.append(object.getTable());
			pkWherebuf.append('.');
			pkWherebuf.append(field.getColumn());

			// Date-only key fields compare against the parameter with its time removed: TRUNC(?)
			// on Oracle and the DATEADD/DATEDIFF day expression on MSSQL. For example, key id plus
			// date-only dt on Oracle gives "T.ID = ? AND T.DT = TRUNC(?)".
			if (this.isDateOnly(field) && (this.isOracle() || this.isMSSQL())) {
				if (this.isOracle()) {
					pkWherebuf.append(" = TRUNC(?)");
				} else {
					pkWherebuf.append(" = DATEADD(DAY, DATEDIFF(DAY, 0, ?), 0)");
				}
			} else {
				pkWherebuf.append(" = ?");
			}
			
			if(ite.hasNext()) {
				pkFieldListbuf.append(',');
				pkWherebuf.append(" AND ");
			}
			else
				break;
		}
		pkWhereSQL = pkWherebuf.toString();
		pkFieldListSQL = pkFieldListbuf.toString();
	}
	
	/**
	 * The DELETE targets only the main table, filtered by the key.
	 */
	private void buildRemoveEntitySQL() {
		StringBuffer buf = new StringBuffer("DELETE FROM ");
		buf.append(entity.getEntityObject(entity.getMainObject()).getTable());
		buf.append(" WHERE (");
		buf.append(pkWhereSQL);
		buf.append(")");
		this.removeEntitySQL = buf.toString();
	}
	
	/**
	 * Builds one UpdateCommand per updateable object, keyed by object name, leaving {field-list}
	 * for the caller's SET list and also storing the WHERE part on its own. The main object is
	 * filtered by the primary key. Other objects are filtered by their link members, using each
	 * member's target column or the local field's column, qualified by the object's table. Their
	 * local fields must be persistent, or a PersistenceError is thrown, and they fill the
	 * parameters in member order.
	 */
	private void buildUpdateEntitySQL() {
		Iterator ite = updateableObjects.entrySet().iterator();
		EntityObject object = null;
		while(ite.hasNext()) {
			object = (EntityObject) ((Entry) ite.next()).getValue();
			StringBuffer buf = new StringBuffer("UPDATE ");
			buf.append(object.getTable());
			buf.append(" SET {field-list} WHERE ");
			LinkMember member = null;
			PersistentObjectUID objectUID = null;
			StringBuffer whereBuf = new StringBuffer();
			if(!object.getName().equals(entity.getMainObject())) {
				ObjectLink link = entity.getObjectLink(object.getName());
				objectUID = new PersistentObjectUID(object.getName());
				Iterator memberIte = link.getMembers().iterator();
				EntityPropertyDescriptor fd = null;
				EntityField localField = null;
				do {
					member = (LinkMember) memberIte.next();
					fd = (EntityPropertyDescriptor) allFieldsByName.get(member.getLocalField());
					localField = fd.getField();
					whereBuf.append(object.getTable());
					whereBuf.append(".");
					whereBuf.append(
							member.getTargetColumn() == null
								? localField.getColumn()
								: member.getTargetColumn()
							);
					whereBuf.append(" = ?");
					EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) persistentFieldsByName.get(localField.getName());
					if(descriptor == null) {
						throw new PersistenceError("PersistentFieldDescriptor n\u00e3o encontrado para update: " + entity.getName() + "->" + object.getName() + "." + localField.getName());
					}
					objectUID.addFieldDescriptor(descriptor);
					if(memberIte.hasNext()) {
						whereBuf.append(" AND ");
					}
					else
						break;
				}
				while(true);
			}
			else {
				whereBuf.append(pkWhereSQL);
				objectUID = pkObjectUID;
			}
			buf.append(whereBuf.toString());
			updateCommands.put(object.getName(), new UpdateCommand(object.getName(), buf.toString(), objectUID, whereBuf.toString()));
		}
	}
	/**
	 * The order matters. Descriptors and the grouping flags come first, and the load-on-find flags
	 * they may set are read later by buildLoadAndFindEntitySQL. The key filter is needed by the
	 * load, remove, update and lazy SQL. Object links and the field list feed the load templates,
	 * and the updateable objects feed the update builder.
	 */
	private void initialize() {
		buildFieldDescriptors();
		buildPKDependences();
		buildObjectLinksSQL();
		buildFieldsListSQL();
		buildListOfUpdateableObjects();
		buildLoadAndFindEntitySQL();
		buildRemoveEntitySQL();
		buildUpdateEntitySQL();
		buildFieldLazyLoadSQL();
		
		targetDAO.log("*********SQL FOR ENTITY " + entity.getName());
		targetDAO.log("FINDSQL :" + findEntitySQL);
		targetDAO.log("LOADSQL :" + loadEntitySQL);
		targetDAO.log("FINDALLSQL :" + findAllEntitySQL);
		targetDAO.log("DELETESQL :" + removeEntitySQL);
		// Logs a five-key sample of the many-key filter.
		targetDAO.log(buildFindManyPksFilter(5));
		
		targetDAO.log("UPDATES :");
		
		Iterator ite = updateCommands.entrySet().iterator();
		
		while(ite.hasNext()) {
			UpdateCommand command = (UpdateCommand) ((Entry) ite.next()).getValue();
			targetDAO.log("OBJECT->" + command.getObjectName() + " SQL-> " + command.getSqlCommand());
		}
		
		targetDAO.log("*********************************************");
	}
	
	/**
	 * True only when the DAO reports Oracle and not MySQL; without a DAO this and isMSSQL return
	 * false.
	 */
	private boolean isOracle() {
		if (targetDAO != null) {
			return (targetDAO.isOracle() && ! targetDAO.isMySQL());
		}
		
		return false;
	}
	
	private boolean isMSSQL() {
		if (targetDAO != null) {
			return targetDAO.isMSSQL();
		}
		
		return false;
	}
	
	/**
	 * Date-only handling applies only to fields flagged date-only whose type is 0; a null field is
	 * never date-only.
	 */
	private boolean isDateOnly(EntityField field) {
		return (field != null ? (field.isDateOnly() && field.getType() == 0) : false);
	}
	
	/**
	 * A match of a bound property inside an expression, as found by getPropertyBindTokens: start
	 * is the first character and end is one past the last.
	 */
	private class PropertyBindToken implements Serializable{
		int start;
		int end;
		
		PropertyBind propertyBind;
		
		private PropertyBindToken(int start, int end, PropertyBind propertyBind) {
			this.start = start;
			this.end = end;
			this.propertyBind = propertyBind;
		}
		
		public int getEnd() {
			return end;
		}
		public PropertyBind getPropertyBind() {
			return propertyBind;
		}
		public int getStart() {
			return start;
		}
	}
}
