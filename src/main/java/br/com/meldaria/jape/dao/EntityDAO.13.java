package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOFieldDescriptor;
import br.com.meldaria.jape.vo.ValueObjectDescriptor;
import com.meldaria.util.StringUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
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

public final class EntityDAO {

    private EntityMetaData entity;
    private SQLProvider sqlProvider;
    private EntityContainer entityContainer;

    private int dataFrameWidth;

    private interface SQLParameterFiller {

        Object[] getParams() throws Exception;

        void fillParameters(PreparedStatement pstm, String query) throws SQLException;
    }

    /**
     * Read-only collection that streams value objects straight from an open ResultSet, one row
     * ahead. Only isEmpty and iterator work; every other operation throws. It can be iterated
     * once, since the cursor only moves forward.
     */
    public class ForwardOnlyVOCollection implements Collection {

        ResultSet rset;
        Object[] nextLine;
        Object[] rowBuffer;
        boolean empty;
        private Class wrapperInterface;
        private boolean forUpdate;
        private FinderWrapper.Pagination pagination;
        private int fetchedRows;

        public void setWrapperInterface(Class wrapperInterface) {
            this.wrapperInterface = wrapperInterface;
        }

        /**
         * Reads the first row at construction, so isEmpty is known before iteration and an empty
         * or failing query surfaces here. A null pagination means no row limit.
         */
        public ForwardOnlyVOCollection(ResultSet rset, boolean forUpdate, FinderWrapper.Pagination pagination) throws Exception {
            this.pagination = pagination;
            this.rset = rset;
            this.empty = true;
            this.forUpdate = forUpdate;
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
                    if (forUpdate) {
                        jctx = null;
                    }
                    // The context is built once and reused across rows for read-only iteration; in
                    // update mode it is dropped on every call so each VO keeps its own context
                    // attached under "_$entity_context_".
                    if (jctx == null) {
                        jctx = entityContainer.buildJapeEntityContext();
                    }
                    EntityPrimaryKey pk = buildPrimaryKey(nextLine);
                    jctx.setPk(pk);

                    try {
                        // The row must be copied into the entity instance before the value object
                        // is built from it, and loadNext runs only after that, because loadNext
                        // overwrites the shared row buffer.
                        fillObject(jctx.getInstance(), nextLine);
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
            // Cleared first so that an exhausted cursor or a full page both leave hasNext() false.
            this.nextLine = null;
            if (rset.next()) {
                // Peeks one row past the page: the row is read from the cursor but never buffered,
                // so reaching pageSize rows with another one present only flags that a further
                // page exists and ends the iteration.
                if (pagination != null && (fetchedRows >= pagination.getPageSize())) {
                    pagination.setMorePage(true);
                    return;
                }
                // One buffer of dataFrameWidth slots is reused for every row, so nextLine is
                // overwritten on each advance; next() consumes it fully before calling loadNext
                // again.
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
     * Stack of entities being processed, with a name index for constant-time cycle checks. Keys
     * are full entity names, so two items for the same entity share one key, and popping either
     * one removes it.
     */
    private static class CallStack extends Stack {

        Map entitiesOnStack = new HashMap();

        CallStack() {}

        public boolean isEntityOnStack(EntityMetaData entity) {
            return entitiesOnStack.containsKey(entity.getFullName());
        }

        /**
         * Synchronized like Stack.pop, but the name index is updated outside that lock.
         */
        public synchronized Object pop() {
            StackItem item = (StackItem) super.pop();
            entitiesOnStack.remove(item.dao.getEntity().getFullName());
            return item;
        }

        public StackItem push(StackItem item) {
            entitiesOnStack.put(item.dao.getEntity().getFullName(), null);
            return (StackItem) super.push(item);
        }

    }

    private static class StackItem {

        EntityDAO dao;
        EntityTreeNode parentNode;
        Map processedReferences;
        boolean isFieldsProcessed = false;

        StackItem(EntityDAO dao, EntityTreeNode parent) {
            this.dao = dao;
            this.parentNode = parent;
            this.processedReferences = new HashMap();
        }

    }

    /**
     * Binds parameters in order, starting at JDBC index 1. A Collection parameter is expanded into
     * one placeholder per element, so a list of 3 values followed by a scalar fills indexes 1 to 3
     * and then 4.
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
                    // A null parameter is rejected, not bound; the error lists every parameter so
                    // the bad position can be found.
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
                SQLException error = new SQLException(e.getMessage());
                error.initCause(e);
                throw error;
            }
        }

        public Object[] getParams() throws Exception {
            return this.params;
        }
    }

    private static class NotATimestamp implements Serializable {

    }

    /**
     * Compiles and runs the scripted expressions of calculated fields and conditional references
     * for this entity. Transient fields live in a TreeMap so they run in key order, which the
     * order marker can change by renaming keys.
     */
    public class ScriptEvaluer extends DefaultScriptEvaluer {

        private Map conditionalReferences;
        private Map persistentScriptedFields = new HashMap();
        private Set volatileTransientFieldList;
        private Map scriptedMethodsByField;
        private Map scriptedMethodsByReference;
        private Map transientScriptedFields = new TreeMap();

        public ScriptEvaluer() {
            this.scriptedMethodsByField = new HashMap();
            this.scriptedMethodsByReference = new HashMap();
            this.conditionalReferences = new HashMap();
            this.volatileTransientFieldList = new HashSet();
            putSharedVariable("entidade", entity);
            putSharedVariable("nomeEntidade", entity.getName());
        }

        /**
         * A field goes to exactly one of the two maps by its transient flag; adding the same name
         * again replaces the earlier descriptor.
         */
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
         * Returns an empty map without compiling when no conditional references exist. Each
         * reference script sees the context and the persistent field values of the entity.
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
         * Scripts see every VO field as col_<name>, novaLinha, vo and a query helper capped at 100
         * rows. For a new row the previous value is the VO value itself; otherwise it comes from
         * the stored data frame, or is null without an entity.
         */
        public Map evalPersistentFields(DynamicVO vo, ValueObjectDescriptor voDescriptor, JdbcWrapper conn, boolean isNew, AbstractBMPEntity bmp) throws Exception {
            compile();
            Map result = new HashMap();
            Map localVars = new HashMap();

            EasySQL easySQL = new EasySQL(conn);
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
                    if (isNew) {
                        localVars.put("valorAnteriorCampo", value);
                    } else {
                        localVars.put("valorAnteriorCampo", (bmp != null ? bmp.getDataFrame().getData()[pd.getDataFrameIndex()] : null));
                    }
                    localVars.put("valorCampo", value);
                    localVars.put("metadados", pd.getColumnMetadata());
                    BSHScriptedMethod script = (BSHScriptedMethod) scriptedMethodsByField.get(fieldName);

                    fieldValue = script.execute(localVars);
                    // Type 2 results are normalized to BigDecimal by convertNumericValue.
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
         * Null stays null. A Number whose double equals its long value becomes an integral
         * BigDecimal, so 5.0 gives 5 and 2.5 gives 2.5. A String must be a valid BigDecimal
         * literal or a NumberFormatException is thrown.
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
         * Writes each result into the entity data frame and exposes it as col_<name> to later
         * scripts, so key order decides which computed values a script can read. With
         * onlyVolatileFields, only fields marked #volatile# are run. The connection opened here is
         * always closed in the finally block.
         */
        public void evalTransientFields(AbstractBMPEntity bmp, boolean onlyVolatileFields) throws Exception {
            JdbcWrapper conn = null;
            try {
                compile();
                // compile runs before this check because it may rename keys in
                // transientScriptedFields; an empty map returns without opening a connection.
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
         * Same evaluation as above but from a VO, returning the values instead of writing them to
         * an entity; all fields are run, volatile or not.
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
         * Each expression is cleaned of markers before being compiled. When isAdField is true,
         * order markers are only removed and the order is left unchanged.
         */
        protected void prepareScriptedMethods(boolean isAdField) throws Exception {
            Map fields = new HashMap();
            // The fields are copied into a separate map because resolveOrder changes the keys of
            // transientScriptedFields during the loop.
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

        /**
         * Removes the order marker found in the expression from the buffer without using its
         * number.
         */
        private void removeOrderString(Pattern orderPattern, String name, StringBuffer expBuf) {
            Matcher orderMatcher = orderPattern.matcher(expBuf);
            if (orderMatcher.find()) {
                String order = orderMatcher.group();
                StringUtils.replaceString(order, "", expBuf, true);
            }
        }

        /**
         * Only transient fields are reordered. "#order:12#" becomes key "00012_<name>", assuming
         * stringZero pads with zeros to 5 digits, so sorting by key follows the number. Orders
         * longer than 5 digits would not sort numerically. Later lookups by the renamed key may
         * not match field names.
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
         * Removes every #volatile# marker, in any letter case, and records the field once. The
         * matcher is reset after each removal because editing the buffer shifts the positions
         * after the cut.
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
         * Values are taken from the entity data frame by each field's index, under the name
         * scripts use.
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
         * Covers all fields, transient ones included, reading values from the VO by field name;
         * null descriptors are skipped.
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

}
