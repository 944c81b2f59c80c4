/*
 * Turns a textual query criterion, written against entity properties and relationship paths, into
 * a SQL where clause and an ordered list of parameter descriptors, then binds runtime values to
 * produce a FinderWrapper. compile() runs a fixed pipeline over one shared buffer. Quoted literals
 * become tokens, paths become ${Rn} keys backed by chains of ReferenceNode, and property names
 * become ${Fn} keys. Join conditions for all nodes are then prepended, parameter markers are
 * collected in text order, and finally keys are turned into columns and literals are restored.
 * buildFinder relies on the state compile() leaves behind: it walks criteriaParams in order,
 * consuming input values and expanding inCollection markers on a copy for each call. Manual
 * aliases and the join style are read during compile(), so they must be set before it.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.BshContext;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RelationshipManager;
import br.com.meldaria.jape.metadata.EntityCriteria;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.RegexUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CriteriaCompiler
{
    /**
     * Separator between segments of a relationship path such as cliente->cidade->nome, where every
     * segment but the last names a relationship and the last names a field.
     */
    private final static String PATH_SEPARATOR = "->";
    /**
     * Marker left in the compiled expression for each inCollection parameter. Unlike the other
     * markers it is not turned into '?' at compile time. injectInCollectionPlaceHolders expands it
     * on every buildFinder call, because the number of '?' depends on the size of the collection
     * passed in.
     */
    private final static String IN_COLLECTION_HOLDER = "{c}";
    /**
     * Together with IN_SPLIT_END_HOLDER, wraps a column name in the criterion as $IN{column}IN$.
     * When present, an inCollection list longer than IN_COLLECTION_MAX_PARAMS is split into OR-ed
     * IN groups on that column.
     */
    private final static String IN_SPLIT_START_HOLDER = "$IN{";
    private final static String IN_SPLIT_END_HOLDER = "}IN$";
    /**
     * Largest number of '?' placed in one IN list; larger collections need the split markers or
     * are rejected.
     */
    private final static int IN_COLLECTION_MAX_PARAMS = 1000;
    private EntityDAO rootDAO;
    /**
     * Parameter descriptors in the order their placeholders appear in the compiled expression;
     * buildFinder binds values in exactly this order.
     */
    private List criteriaParams;
    /**
     * Alias to table name for every automatically aliased reference node and for each add.tables
     * entry; copied into every finder built.
     */
    private Map aditionalTables;
    /**
     * ${Fn} key to the PropertyBind whose property name it replaced.
     */
    private Map localProperties;
    /**
     * Relationship name to caller-chosen alias. Nodes with such a name get no generated alias, no
     * additional table and no link expression.
     */
    private Map manualAliases;
    /**
     * Hex MD5 of a colon-joined relationship path to its node, so identical path prefixes share
     * one node and therefore one join.
     */
    private Map pathNodesByID;
    /**
     * ${Rn} key to the ReferenceField (node plus field name) whose path it replaced.
     */
    private Map referenceProperties;
    /**
     * Token to original quoted text, filled by preprocessExpression and used to put the literals
     * back.
     */
    private Map stringLiterals;
    /**
     * Full field path to the newest node created while building it; exposed through
     * getReferenceNodeByPath.
     */
    private Map referenceNodeByPath;
    private MessageDigest md5Impl;
    /**
     * Output of compile(); it may still hold {c} markers for inCollection parameters.
     */
    private String compiledExpression;
    private String criteria;
    /**
     * Chooses plain equality joins (the default) or outer-join syntax in buildLinkExpression.
     */
    private boolean useInnerJoin;

    /**
     * Blank or null criteria become "1 = 1", so the prepended join conditions and the compiled
     * clause always have a condition to attach to. The MD5 lookup is the step that declares a
     * checked exception; any failure here is rethrown as an IllegalStateException with the cause
     * attached.
     */
    public CriteriaCompiler(EntityDAO rootDAO, String criteria)
    {
        try
        {
            this.manualAliases = new HashMap();
            this.rootDAO = rootDAO;
            this.pathNodesByID = new HashMap();
            this.referenceNodeByPath = new HashMap();
            this.md5Impl = MessageDigest.getInstance("MD5");
            if (StringUtils.getEmptyAsNull(criteria) == null)
            {
                this.criteria = "1 = 1";
            }
            else
            {
                this.criteria = criteria;
            }
            this.useInnerJoin = true;
        }
        catch (Exception e)
        {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Starts a finder for the root entity with the given values as its arguments. Caller tables
     * are registered by passing each map value, then key, to putAdditionalTable, the same order
     * used for aditionalTables, whose keys are aliases. It then delegates to
     * buildFinder(FinderWrapper).
     */
    public FinderWrapper buildFinder(Object[] params, Map manualAditionalTables) throws PersistenceException
    {
        FinderWrapper f = new FinderWrapper(this.rootDAO.getEntity().getName(), null, null, null);
        f.setFinderArguments(params);
        if (manualAditionalTables != null)
        {
            Iterator it = manualAditionalTables.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                f.putAdditionalTable((String) entry.getValue(), (String) entry.getKey());
            }
        }
        return buildFinder(f);
    }

    /**
     * compile() must have run first, because compiledExpression and criteriaParams are set only
     * there. Input values come from f.getValues() and are consumed left to right, but only by
     * parameters of type 0 and 2; types 1, 3 and 4 compute their own values. Each parameter adds
     * exactly one argument or throws, so the argument array set on the finder has one entry per
     * descriptor. Any exception goes through PersistenceException.throwMe.
     */
    public FinderWrapper buildFinder(FinderWrapper f) throws PersistenceException
    {
        BshContext ctx = null;
        try
        {
            int inputParIndex = 0;
            Collection params = new ArrayList();
            // Works on a copy, so the {c} expansion for this call's collection sizes leaves
            // compiledExpression reusable for later calls.
            StringBuffer expBuf = new StringBuffer(this.compiledExpression);
            Object[] _params = f.getValues();
            Iterator it = this.criteriaParams.iterator();
            while (it.hasNext())
            {
                CriteriaParameter p = (CriteriaParameter) it.next();
                switch (p.getType())
                {
                    // Type 0 is a plain '?' or a like literal. With a literal template, the value
                    // must be a String and replaces the template's first '?'; e.g. template %?%
                    // and value ab give %ab%.
                    case 0 :
                        if ((_params != null) && (inputParIndex < _params.length))
                        {
                            Object pValue = _params[(inputParIndex++)];
                            if (p.getLiteral() != null)
                            {
                                if (!(pValue instanceof String))
                                {
                                    throw new IllegalArgumentException("Parâmetro de critério com tipo diferente do esperado: " + (pValue != null ? pValue.getClass().toString() : "null"));
                                }
                                StringBuffer litBuf = new StringBuffer(p.getLiteral());
                                // Only the first '?' of the template is filled; any further ones
                                // stay as written.
                                int placeHolderIndex = litBuf.indexOf("?");
                                litBuf.replace(placeHolderIndex, placeHolderIndex + 1, (String) pValue);
                                pValue = litBuf.toString();
                            }
                            params.add(pValue);
                        }
                        else
                        {
                            throw new IllegalArgumentException("Parametros informados insuficientes para o critério de consulta.");
                        }
                        break;
                    // Type 1 is ctx[name]; the value is read from the session context by that
                    // name, and no input value is consumed.
                    case 1 :
                        params.add(JapeSessionContext.getRequiredProperty(p.getLiteral()));
                        break;
                    // Type 2 is inCollection. A literal index, if given, must equal the position
                    // of the next input value, so inCollection[0] must be the first value
                    // consumed. The whole collection is added as a single argument, and the next
                    // {c} in the copy is expanded to one '?' per element.
                    case 2 :
                        if ((_params != null) && (inputParIndex < _params.length))
                        {
                            if ((p.getLiteral() != null) && (Integer.parseInt(p.getLiteral()) != inputParIndex))
                            {
                                throw new IllegalArgumentException("Tipo de uso de inCollection depreciado.");
                            }
                            Object list = _params[(inputParIndex++)];
                            if (!(list instanceof Collection))
                            {
                                throw new PersistenceException("Parametro com tipo incorreto para inCollection:");
                            }
                            params.add(list);
                            injectInCollectionPlaceHolders(expBuf, (Collection) list);
                        }
                        else
                        {
                            throw new IllegalArgumentException("Parametros informados insuficientes para o critério de consulta.");
                        }
                        break;
                    // Type 3 is a bare dd/MM/yyyy date taken from the criterion text; it is parsed
                    // again on every call into a Timestamp for the start of that day.
                    case 3 :
                        try
                        {
                            SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy");
                            Timestamp data = new Timestamp(dfm.parse(p.getLiteral()).getTime());
                            params.add(data);
                        }
                        catch (ParseException e)
                        {
                            IllegalArgumentException error = new IllegalArgumentException("Erro ao converter literal data em critério de consulta: " + p.getLiteral());
                            error.initCause(e);
                            throw error;
                        }
                        break;
                    // Type 4 is a bsh[...]bsh script. One interpreter context is built lazily and
                    // shared by all scripts in this call. It is cleaned in the finally block even
                    // when binding fails.
                    case 4 :
                        if (ctx == null)
                        {
                            ctx = BshContext.build(this.rootDAO);
                        }
                        params.add(ctx.getInterpreter().eval(p.getLiteral()));
                        break;
                    default :
                        throw new IllegalArgumentException("Tipo de parametro de critério desconhecido:" + p.getType());
                }
            }
            f.setWhere(expBuf.toString());
            f.setFinderArguments(params.toArray());
            // Join tables produced by compile() are registered after the caller's, passing table
            // then alias.
            Iterator it1 = this.aditionalTables.entrySet().iterator();
            while (it1.hasNext())
            {
                Map.Entry entry = (Map.Entry) it1.next();
                f.putAdditionalTable((String) entry.getValue(), (String) entry.getKey());
            }
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
        finally
        {
            if (ctx != null)
            {
                ctx.clean();
            }
        }
        return f;
    }

    /**
     * Order matters. Literals are tokenized first, so their content is hidden from every later
     * scan. Paths become ${Rn} keys before local names become ${Fn}, so path segments are never
     * taken for local properties. Joins are built from the nodes the paths created. Parameters are
     * collected while the ${..} keys still identify the fields they compare, and keys become
     * columns only at the end. All steps rewrite the same StringBuffer, and failures go through
     * PersistenceException.throwMe.
     */
    public void compile() throws PersistenceException
    {
        try
        {
            StringBuffer buf = new StringBuffer(this.criteria);
            preprocessExpression(buf);
            buildReferenceProperties(buf);
            buildLocalReferences(buf);
            resolveReferences(buf);
            buildCriteriaParameters(buf);
            buildFinalExpression(buf);
        }
        catch (Exception e)
        {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Null until compile() runs; returns the compiler's own list, in placeholder order.
     */
    public Collection getCriteriaParams()
    {
        return this.criteriaParams;
    }

    /**
     * Runs before any other scan. Quoted literals are swapped for tokens first, so later searches
     * for '(', '?', '->' and property names skip quoted text. Next, "this." prefixes are rewritten
     * to the entity's main object name followed by a dot. The text is then passed to
     * MacroTranslator with the database type, vendor and data-source user name. Errors are
     * rethrown as IllegalStateException.
     */
    public void preprocessExpression(StringBuffer buf)
    {
        try
        {
            this.stringLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
            checkParenthesis(buf);
            StringUtils.replaceString("this.", this.rootDAO.getEntity().getMainObject() + ".", buf, true);
            MacroTranslator.translate(this.rootDAO.getDatabaseType(), buf, this.rootDAO.getDatabaseVendor(), this.rootDAO.getDSDescriptorForData().getDatabaseUserName());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a session on a JDBC wrapper from the root DAO only to read the user name. On any
     * failure the message is printed and null is returned; the session is closed in finally on
     * both paths.
     */
    private String getDBUserName()
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = this.rootDAO.buildJdbcWrapper();
            jdbc.openSession();
            return jdbc.getUserName();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        finally
        {
            JdbcWrapper.closeSession(jdbc);
        }
        return null;
    }

    /**
     * Must be called before compile(), since aliases are applied in resolveReferences. The key is
     * a relationship name, so the alias applies to every node with that name at any depth of any
     * path.
     */
    public void putManualAlias(String entityName, String alias)
    {
        this.manualAliases.put(entityName, alias);
    }

    public void putManualAlias(Map m)
    {
        this.manualAliases.putAll(m);
    }

    /**
     * Read only while link expressions are built, so it must be set before compile().
     */
    public void setUseInnerJoin(boolean useInnerJoin)
    {
        this.useInnerJoin = useInnerJoin;
    }

    /**
     * Builds the descriptor for the text compared with a parameter, e.g. "${F0} =". The bound
     * field comes from whichever kind of key, ${F or ${R, has its first occurrence further right;
     * with neither, no field is attached. Every ${F} and ${R} key is then rewritten to
     * Entity->field description, so the stored expression reads naturally. A key without a
     * registered mapping raises IllegalStateException.
     */
    private CriteriaParameter buildCriteriaParameter(String expression)
    {
        int lastLocalField = expression.indexOf("${F");
        int lastReferenceField = expression.indexOf("${R");
        if ((lastLocalField == -1) && (lastReferenceField == -1))
        {
            return new CriteriaParameter(expression, null);
        }
        EntityField lastField = null;
        if (lastLocalField > lastReferenceField)
        {
            String key = expression.substring(lastLocalField, expression.indexOf('}', lastLocalField) + 1);
            PropertyBind bind = (PropertyBind) this.localProperties.get(key);
            if (bind == null)
            {
                throw new IllegalStateException("PropertyBind não encontrado para a chave '" + key + "'.");
            }
            lastField = bind.getField();
        }
        else
        {
            String key = expression.substring(lastReferenceField, expression.indexOf('}', lastReferenceField) + 1);
            ReferenceField refField = (ReferenceField) this.referenceProperties.get(key);
            if (refField == null)
            {
                throw new IllegalStateException("ReferenceField não encontrado para a chave '" + key + "'.");
            }
            lastField = getField(refField);
        }
        StringBuffer buf = new StringBuffer(expression);
        int start = 0;
        int fromIndex = 0;
        while ((start = buf.indexOf("${", fromIndex)) > -1)
        {
            String key = buf.substring(start, buf.indexOf("}", start) + 1);
            String toReplace = null;
            if (key.startsWith("${F"))
            {
                PropertyBind bind = (PropertyBind) this.localProperties.get(key);
                if (bind == null)
                {
                    throw new IllegalStateException("PropertyBind não encontrado para a chave '" + key + "'.");
                }
                toReplace = this.rootDAO.getEntity().getName() + "->" + bind.getField().getDescription();
            }
            else if (key.startsWith("${R"))
            {
                ReferenceField refField = (ReferenceField) this.referenceProperties.get(key);
                if (refField == null)
                {
                    throw new IllegalStateException("ReferenceField não encontrado para a chave '" + key + "'.");
                }
                toReplace = refField.node.dao.getEntity().getName() + "->" + getField(refField).getDescription();
            }
            else
            {
                // Not a field key, for example ${BSHn}: step past it so the loop does not find it
                // again.
                fromIndex = start + key.length();
            }
            if (toReplace != null)
            {
                buf.replace(start, start + key.length(), toReplace);
                // Resume scanning right after the inserted text.
                fromIndex = start + toReplace.length();
            }
        }
        return new CriteriaParameter(buf.toString(), lastField);
    }

    /**
     * Collects every parameter marker and records the descriptors in text order. Each typed kind
     * is cut out in turn and replaced by a short marker: bsh[...]bsh by {b}, ctx[...] by {x},
     * inCollection[...] by {c}, and bare dd/dd/dddd dates by {d}. Like literals containing '?' are
     * replaced by {l}.
     */
    private void buildCriteriaParameters(StringBuffer buf)
    {
        int placeHolderStart = 0;
        Map paramsByIndex = new TreeMap();
        // Scripts are parked under ${BSHn} keys while plain '?' markers are collected, so a '?'
        // inside a script is not taken as a parameter. They are restored before the bsh pass cuts
        // them out.
        Map bshTokens = removeBshExpressions(buf);
        Collection comParams = extractCommonParameters(buf);
        rollbackBshExpressions(buf, bshTokens);
        Collection bshParams = extractTypedParameters(buf, "bsh\\[.*?\\]bsh", "(?<=bsh\\[).*?(?=\\]bsh)", "{b}", new ParameterExtractingHandler()
        {
            public void parameterExtracted(CriteriaParameter p, Matcher subMatcher)
            {
                // Script text gets its quoted strings restored, since it is evaluated later and
                // needs its real literals.
                p.setType(4);
                StringBuffer buf = new StringBuffer(subMatcher.group());
                CriteriaCompiler.this.replaceLiteralStrings(buf);
                p.setLiteral(buf.toString());
            }
        });
        Collection ctxParams = extractTypedParameters(buf, "ctx\\[.*?\\]", "(?<=ctx\\[).*?(?=\\])", "{x}", new ParameterExtractingHandler()
        {
            public void parameterExtracted(CriteriaParameter p, Matcher subMatcher)
            {
                p.setType(1);
                p.setLiteral(subMatcher.group());
            }
        });
        Collection inCParams = extractTypedParameters(buf, "inCollection\\[.*?\\]", "(?<=inCollection\\[).*?(?=\\])", "{c}", new ParameterExtractingHandler()
        {
            public void parameterExtracted(CriteriaParameter p, Matcher subMatcher)
            {
                p.setType(2);
                // An empty inCollection[] leaves the literal null, so buildFinder skips the index
                // check for it.
                if (subMatcher.start() < subMatcher.end())
                {
                    p.setLiteral(subMatcher.group().trim());
                }
            }
        });
        Collection dtlParams = extractTypedParameters(buf, "([\\d]{2}/[\\d]{2}/[\\d]{4})", "([\\d]{2}/[\\d]{2}/[\\d]{4})", "{d}", new ParameterExtractingHandler()
        {
            public void parameterExtracted(CriteriaParameter p, Matcher subMatcher)
            {
                p.setType(3);
                p.setLiteral(subMatcher.group());
            }
        });
        Collection literalParams = new ArrayList();
        Iterator it = this.stringLiterals.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            String literalValue = (String) entry.getValue();
            // Only literals holding '?' are candidates; the others stay as tokens and are restored
            // by buildFinalExpression.
            if (literalValue.indexOf('?') > -1)
            {
                // The token's position marks where the compared expression ends; that expression
                // starts after the last where, and or or before it.
                placeHolderStart = buf.indexOf((String) entry.getKey());
                int expStart = getParameterExpressionStartIndex(buf.substring(0, placeHolderStart));
                String paramExpression = buf.substring(expStart, placeHolderStart).trim();
                // The literal becomes a parameter only when the text before it contains "like",
                // e.g. ${F0} like '%?%'. Its token is replaced by {l}, and the template %?% is
                // stored without the quotes.
                if (paramExpression.toLowerCase().indexOf("like") > -1)
                {
                    StringBuffer litBuf = new StringBuffer(literalValue);
                    // A ?:{...} definition inside the literal is parsed and removed from the
                    // template, and the stored literal is updated to match.
                    ParameterDefinition pdef = getParameterDefinition(litBuf, litBuf.indexOf("?"));
                    if (pdef != null)
                    {
                        literalValue = litBuf.toString();
                        entry.setValue(literalValue);
                    }
                    CriteriaParameter p = buildCriteriaParameter(paramExpression);
                    p.setLiteral(literalValue.substring(1, literalValue.length() - 1));
                    p.setType(0);
                    if (pdef != null)
                    {
                        p.setDataType(pdef.type);
                        if (pdef.description != null)p.setRelatedExpression(pdef.description);
                    }
                    String key = (String)entry.getKey();
                    int start = buf.indexOf(key);
                    buf.replace(start, start + key.length(), "{l}");
                    literalParams.add(p);
                }
            }
        }
        // Positions are looked up only now, after all rewriting, so every key of paramsByIndex
        // refers to the same final text. Each '?' still present is paired, left to right, with the
        // next common parameter; the typed blocks are already markers without '?'.
        if (!comParams.isEmpty())
        {
            Iterator it1 = comParams.iterator();
            placeHolderStart = 0;
            while ((placeHolderStart = buf.indexOf("?", placeHolderStart)) > -1)
            {
                paramsByIndex.put(new Integer(placeHolderStart), it1.next());
                placeHolderStart++;
            }
        }
        if (!bshParams.isEmpty())
        {
            final Iterator it1 = bshParams.iterator();
            RegexUtils.groupIterate("\\{b\\}", buf, new RegexUtils.GroupIterator()
            {
                public void next(String group, int start, int end)
                {
                    paramsByIndex.put(new Integer(start), it1.next());
                }
            });
        }
        if (!ctxParams.isEmpty())
        {
            final Iterator it1 = ctxParams.iterator();
            RegexUtils.groupIterate("\\{x\\}", buf, new RegexUtils.GroupIterator()
            {
                public void next(String group, int start, int end)
                {
                    paramsByIndex.put(new Integer(start), it1.next());
                }
            });
        }
        if (!inCParams.isEmpty())
        {
            final Iterator it1 = inCParams.iterator();
            RegexUtils.groupIterate("\\{c\\}", buf, new RegexUtils.GroupIterator()
            {
                public void next(String group, int start, int end)
                {
                    paramsByIndex.put(new Integer(start), it1.next());
                }
            });
        }
        if (!dtlParams.isEmpty())
        {
            final Iterator it1 = dtlParams.iterator();
            RegexUtils.groupIterate("\\{d\\}", buf, new RegexUtils.GroupIterator()
            {
                public void next(String group, int start, int end)
                {
                    paramsByIndex.put(new Integer(start), it1.next());
                }
            });
        }
        if (!literalParams.isEmpty())
        {
            final Iterator it1 = literalParams.iterator();
            RegexUtils.groupIterate("\\{l\\}", buf, new RegexUtils.GroupIterator()
            {
                public void next(String group, int start, int end)
                {
                    paramsByIndex.put(new Integer(start), it1.next());
                }
            });
        }
        // {c} is not replaced here; buildFinder expands it on each call to as many '?' as the
        // collection has elements.
        String s = Pattern.compile("\\{b\\}|\\{x\\}|\\{d\\}|\\{l\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(buf).replaceAll("?");
        buf.delete(0, buf.length());
        buf.append(s);
        // A TreeMap iterates by ascending position, so the descriptors end up in the order of
        // their markers in the text.
        this.criteriaParams = new ArrayList(paramsByIndex.values());
    }

    /**
     * Keys become columns first: ${Fn} becomes the bound column and ${Rn} becomes alias.column.
     * Literals are restored last, so text inside quotes never went through any key or name
     * replacement.
     */
    private void buildFinalExpression(StringBuffer buf)
    {
        replaceLocalFields(buf);
        replaceReferenceFields(buf);
        replaceLiteralStrings(buf);
        this.compiledExpression = buf.toString();
    }

    /**
     * Tracks nesting depth. A ')' with no open '(' fails at once, and any '(' left open fails at
     * the end. Quoted text is already tokenized, so parentheses inside literals are not counted.
     */
    private void checkParenthesis(StringBuffer buf)
    {
        if (buf == null)
        {
            return;
        }
        int openedParenthesis = 0;
        for (int i = 0; i < buf.length(); ++i)
        {
            char c = buf.charAt(i);
            if (c == '(')
            {
                ++openedParenthesis;
            }
            else if (c == ')')
            {
                --openedParenthesis;
                if (openedParenthesis < 0)
                {
                    throw new IllegalStateException("Expressão inválida. Abertura de parênteses ausente.");
                }
            }
        }
        if (openedParenthesis > 0)
        {
            throw new IllegalStateException("Expressão inválida. Fechamento de parênteses ausente.");
        }
    }

    /**
     * Builds the join condition linking one node to its source, either the parent node or, for a
     * first segment, the root entity, and stores it in node.linkExpression. Nodes with a manual
     * alias are skipped and keep a null link. The parts are joined with " and " and the whole is
     * wrapped in parentheses. A node that yields no part fails with IllegalStateException.
     */
    private void buildLinkExpression(ReferenceNode node) throws Exception
    {
        if (this.manualAliases.containsKey(node.name))
        {
            return;
        }
        StringBuffer buf = new StringBuffer(200);
        EntityDAO sourceDAO = node.parent == null ? this.rootDAO : node.parent.dao;
        boolean sourceIsRoot = node.parent == null;
        EntityReference ref = node.relationshipManager.getReference();
        Collection refLinks = ref.getMembers();
        // Without a link.expression parameter, each ReferenceLink adds one comparison. When the
        // link has no local field, the target column is compared with a literal; otherwise the
        // source column is compared with the target column.
        if (ref.getParameter("link.expression") == null)
        {
            Map sourceFields = sourceDAO.getSQLProvider().getPersistentFieldsByName();
            Map targetFields = node.dao.getSQLProvider().getPersistentFieldsByName();
            Iterator it = refLinks.iterator();
            while (it.hasNext())
            {
                ReferenceLink refLink = (ReferenceLink) it.next();
                EntityPropertyDescriptor targetField = (EntityPropertyDescriptor) targetFields.get(refLink.getTargetField());
                if (targetField == null)
                {
                    throw new IllegalArgumentException("'" + sourceDAO.getEntity().getName() + "->" + node.name + "' está ligada por uma propriedade inexistente no destino: " + refLink.getTargetField());
                }
                if (buf.length() > 0)
                {
                    buf.append(" and ");
                }
                if (refLink.getLocalField() == null)
                {
                    buf.append(node.alias).append('.').append(targetField.getField().getColumn());
                    buf.append(" = ");
                    Object value = refLink.getLiteralLocalValue();
                    // String literal values are quoted; other values are appended through their
                    // string form.
                    if (value instanceof String)
                    {
                        buf.append('\'').append(value).append('\'');
                    }
                    else
                    {
                        buf.append(value);
                    }
                }
                else
                {
                    EntityPropertyDescriptor sourceField = (EntityPropertyDescriptor) sourceFields.get(refLink.getLocalField());
                    String alias = null;
                    // For the root, the column is qualified by its table when the field belongs to
                    // the main object, otherwise by the object's name. Deeper nodes use the
                    // parent's generated or manual alias.
                    if (sourceIsRoot)
                    {
                        EntityObject obj = sourceField.getField().getParentObject();
                        if (obj.getName().equals(sourceDAO.getEntity().getMainObject()))
                        {
                            alias = obj.getTable();
                        }
                        else
                        {
                            alias = obj.getName();
                        }
                    }
                    else
                    {
                        alias = node.parent.alias;
                    }
                    // Picks the join operator. Inner joins use a plain =. Otherwise the outer-join
                    // form is *= when the database type is 1, or (+) after the target column for
                    // any other type; both keep source rows that have no match.
                    if (this.useInnerJoin)
                    {
                        buf.append(alias).append('.').append(sourceField.getField().getColumn());
                        buf.append(" = ").append(node.alias).append('.').append(targetField.getField().getColumn());
                    }
                    else if (this.rootDAO.getDatabaseType() == 1)
                    {
                        buf.append(alias).append('.').append(sourceField.getField().getColumn());
                        buf.append(" *= ").append(node.alias).append('.').append(targetField.getField().getColumn());
                    }
                    else
                    {
                        buf.append(alias).append('.').append(sourceField.getField().getColumn());
                        buf.append(" = ").append(node.alias).append('.').append(targetField.getField().getColumn()).append("(+)");
                    }
                }
            }
        }
        // For relation type 1, the target entity's own criteria, compiled against this node's
        // alias, is added as a filter.
        if (ref.getRelationType() == 1)
        {
            EntityCriteria entityCriteria = node.dao.getEntity().getEntityCriteria();
            if (entityCriteria != null)
            {
                if (buf.length() > 0)
                {
                    buf.append(" and ");
                }
                buf.append('(').append(node.dao.getSQLProvider().compileClientFilter(entityCriteria.getExpression(), node.alias)).append(')');
            }
        }
        // The reference's criteria and its link.expression, when present, are compiled against the
        // node's alias and appended. When link.expression is set, the column-by-column comparison
        // above is not built at all.
        if (ref.getCriteria() != null)
        {
            if (buf.length() > 0)
            {
                buf.append(" and ");
            }
            buf.append('(').append(node.dao.getSQLProvider().compileClientFilter(ref.getCriteria(), node.alias)).append(')');
        }
        if (ref.getParameter("link.expression") != null)
        {
            if (buf.length() > 0)
            {
                buf.append(" and ");
            }
            buf.append('(').append(node.dao.getSQLProvider().compileClientFilter((String) ref.getParameter("link.expression"), node.alias)).append(')');
        }
        if (buf.length() == 0)
        {
            throw new IllegalStateException("'" + sourceDAO.getEntity().getName() + "->" + node.name + "' não foi resolvida.");
        }
        else
        {
            // E.g. a single link gives (ORDERS.CUSTOMER_ID = R0_customer.ID).
            buf.insert(0, '(');
            buf.append(')');
            node.linkExpression = buf.toString();
        }
    }

    /**
     * Replaces each bound property name with a ${Fn} key. A match counts only when the next
     * character is the end of the text or not a letter or digit, so a property is not matched
     * inside a longer name. A match must also not follow an identifier character, so it cannot
     * start in the middle of a longer name. bsh[...]bsh and ctx[...] blocks are left as they are. The counter
     * grows twice per match, so keys are ${F0}, ${F2}, ...
     */
    private void buildLocalReferences(StringBuffer buf)
    {
        this.localProperties = new HashMap();
        // The blocks are parked under ${BSHn} keys during the scan and put back by
        // rollbackBshExpressions at the end.
        Map blocks = removeBshExpressions(buf, "bsh\\[.*?\\]bsh|ctx\\[.*?\\]");
        Map propBinds = this.rootDAO.getSQLProvider().getPropertyBinds();
        int startIndex = 0;
        int fromIndex = 0;
        int fieldCount = 0;
        String search;
        char c;
        Iterator it = propBinds.entrySet().iterator();
        while (it.hasNext())
        {
            PropertyBind bind = (PropertyBind) ((Map.Entry) it.next()).getValue();
            startIndex = 0;
            fromIndex = 0;
            search = bind.getProperty();
            while ((startIndex = buf.indexOf(search, fromIndex)) > -1)
            {
                int end = startIndex + search.length();
                c = '\0';
                // Example with property code: in "x_code" the match is skipped because '_'
                // precedes it, and in "code2" because '2' follows it. "code = ?" becomes "${F0} =
                // ?".
                boolean prevIdent = (startIndex > 0) && Character.isJavaIdentifierPart(buf.charAt(startIndex - 1));
                if (!prevIdent && ((end == buf.length()) || ((c = buf.charAt(end)) == ' ') || !Character.isLetterOrDigit(c)))
                {
                    String key = new StringBuffer().append("${F").append(fieldCount++).append('}').toString();
                    buf.replace(startIndex, end, key);
                    fromIndex += key.length();
                    ++fieldCount;
                    this.localProperties.put(key, bind);
                }
                else
                {
                    fromIndex += search.length();
                }
            }
        }
        rollbackBshExpressions(buf, blocks);
    }

    /**
     * Splits a path on "->": every segment but the last is a relationship hop, and the last is the
     * field. Each hop is keyed by the MD5 of its colon-joined prefix. For cliente->cidade->nome
     * the keys hash cliente and cliente:cidade, so any other path starting with cliente->cidade
     * reuses both nodes and adds no second join. Returns the last hop's node with the field name.
     */
    private ReferenceField buildReferenceField(String fieldPath) throws Exception
    {
        List nodes = new ArrayList(StringUtils.buildTokens(fieldPath, PATH_SEPARATOR, new StringUtils.TokenBuilder()
        {

            public Object buildToken(String token)
            {
                return token;
            }
        }));
        int nodeCount = nodes.size() - 1;
        String fieldName = (String) nodes.get(nodeCount);
        StringBuffer buf = new StringBuffer();
        String nodeID;
        String nodeName;
        ReferenceNode node;
        ReferenceNode parentNode = null;
        for (int i = 0; i < nodeCount; ++i)
        {
            if (buf.length() > 0)
            {
                buf.append(':');
            }
            nodeName = (String) nodes.get(i);
            buf.append(nodeName);
            nodeID = StringUtils.toHexString(this.md5Impl.digest(buf.toString().getBytes()));
            node = (ReferenceNode) this.pathNodesByID.get(nodeID);
            if (node == null)
            {
                // Constructing a node resolves its relationship, so an unknown relationship fails
                // here.
                node = new ReferenceNode(parentNode, nodeID, nodeName);
                this.pathNodesByID.put(nodeID, node);
                // Recorded only when this call creates a node; the final entry maps the field path
                // to the newest node this call created.
                this.referenceNodeByPath.put(fieldPath, node);
            }
            parentNode = node;
        }
        return new ReferenceField(parentNode, fieldName);
    }

    /**
     * Finds "->" with an identifier character on both sides and widens it to the whole path. The
     * path runs from the start of the identifier before the separator through all following
     * identifier characters and separators. It is replaced with a ${Rn} key, numbered 0, 1, 2 in
     * order of appearance and mapped to its ReferenceField; e.g. "a->b->c = ?" becomes "${R0} =
     * ?".
     */
    private void buildReferenceProperties(StringBuffer inBuf) throws Exception
    {
        int fromIndex = 0;
        int matchIndex = 0;
        int refIndex = 0;
        this.referenceProperties = new HashMap();
        while ((matchIndex = inBuf.indexOf(PATH_SEPARATOR, fromIndex)) > -1)
        {
            char previousChar = (matchIndex > 0) ? inBuf.charAt(matchIndex - 1) : '\0';
            char nextChar = (matchIndex + PATH_SEPARATOR.length() < (inBuf.length() - 1)) ? inBuf.charAt(matchIndex + PATH_SEPARATOR.length()) : '\0';
            if (Character.isJavaIdentifierPart(previousChar) && Character.isJavaIdentifierPart(nextChar))
            {
                // Walk back past identifier characters; the loop stops one position before the
                // identifier starts, hence the increment that follows.
                while ((--matchIndex > -1) && Character.isJavaIdentifierPart(inBuf.charAt(matchIndex)))
                {
                    ;
                }
                ++matchIndex;
                int start = matchIndex;
                StringBuffer pathBuf = new StringBuffer();
                char c;
                // Consumes identifier characters and separators until another character ends the
                // path.
                while (true)
                {
                    c = inBuf.charAt(matchIndex);
                    if (Character.isJavaIdentifierPart(c))
                    {
                        pathBuf.append(c);
                        ++matchIndex;
                    }
                    else if (inBuf.indexOf(PATH_SEPARATOR, matchIndex) == matchIndex)
                    {
                        pathBuf.append(PATH_SEPARATOR);
                        matchIndex += PATH_SEPARATOR.length();
                    }
                    else
                    {
                        break;
                    }
                }
                String refKey = "${R" + refIndex + "}";
                ++refIndex;
                this.referenceProperties.put(refKey, buildReferenceField(pathBuf.toString()));
                inBuf.replace(start, matchIndex, refKey);
                // Scanning resumes after the inserted key, so its text is not searched again.
                fromIndex = start + refKey.length();
            }
            else
            {
                // not a path between identifiers: continue searching after this separator
                fromIndex = matchIndex + PATH_SEPARATOR.length();
            }
        }
    }

    /**
     * Creates a type 0 descriptor for each '?' left in the text, left to right. The compared
     * expression runs from the previous '?' (or the start) to this one, cut after the last where,
     * and or or; e.g. "${F0} = ? and ${F2} > ?" gives "${F0} =" and "${F2} >". A ?:{...}
     * definition right after the '?' is parsed and removed, which changes only text after the
     * current '?'.
     */
    private Collection extractCommonParameters(StringBuffer buf)
    {
        Collection result = new ArrayList();
        int placeHolderStart = 0;
        int fromIndex = 0;
        while ((placeHolderStart = buf.indexOf("?", fromIndex)) > -1)
        {
            ParameterDefinition pdef = getParameterDefinition(buf, placeHolderStart);
            int expStart = fromIndex + getParameterExpressionStartIndex(buf.substring(fromIndex, placeHolderStart));
            String paramExpression = buf.substring(expStart, placeHolderStart).trim();
            CriteriaParameter p = buildCriteriaParameter(paramExpression);
            p.setType(0);
            if (pdef != null)
            {
                if (pdef.description != null)p.setRelatedExpression(pdef.description);
                p.setDataType(pdef.type);
                // When both entidade and campo options are given, that entity's field is attached.
                // Any failure in the lookup is ignored and leaves the descriptor as built.
                String entity = StringUtils.getEmptyAsNull(pdef.paramOptions.get("entidade"));
                String campo = StringUtils.getEmptyAsNull(pdef.paramOptions.get("campo"));
                if (entity != null && campo != null)try
                {
                    EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(rootDAO.getEntity().getMetaDataProvider().getName(), entity);
                    if (dao != null)
                    {
                        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(campo);
                        p.setField(epd.getField());
                    }
                }
                catch (Throwable ignored)
                {}
            }
            result.add(p);
            fromIndex = placeHolderStart + 1;
        }
        return result;
    }

    private ParameterDefinition getParameterDefinition(StringBuffer buf, int placeHolderIndex)
    {
        ParameterDefinition def = null;
        if (buf.substring(placeHolderIndex).startsWith("?:{"))
        {
            int fechaChave = buf.indexOf("}", placeHolderIndex);
            if (fechaChave == -1)
            {
                throw new IllegalStateException("Definição de parâmetro inválido. Delimitadores desbalanceados '}'");
            }
            String body = buf.substring(placeHolderIndex + 3, fechaChave).trim();
            if (body.isEmpty())
            {
                throw new IllegalStateException("Definição de parâmetro inválido. Corpo da definição está vazio.");
            }
            StringTokenizer tok = new StringTokenizer(body, ";");
            def = new ParameterDefinition();
            def.paramOptions = new HashMap();
            while (tok.hasMoreTokens())
            {
                String token = tok.nextToken().trim();
                int attribIndex = token.indexOf("=");
                if (attribIndex < 0)
                {
                    throw new IllegalStateException("Definição de parâmetro inválido. Corpo da definição fora do padrão. Use ?:{desc=XXXX;tipo=YYYY}");
                }
                String pName = token.substring(0, attribIndex).trim().toLowerCase();
                String pValue = token.substring(attribIndex + 1).trim();
                def.paramOptions.put(pName, pValue);
                if ("desc".equals(pName))
                {
                    def.description = pValue;
                }
                if ("tipo".equals(pName))
                {
                    def.type = pValue.toUpperCase();
                }
            }
            // A type is required only when a description is given. It must be found inside
            // "I-F-S-D", whose codes the error message lists as integer, decimal, text and date.
            if (StringUtils.getEmptyAsNull(def.description) != null)
            {
                if (def.type == null)
                {
                    throw new IllegalStateException("Definição de parâmetro inválido. Tipo não informado.");
                }
                else if ("I-F-S-D".indexOf(def.type) == -1)
                {
                    throw new IllegalStateException("Definição de parâmetro inválido. Tipo inválido: '" + def.type + "'." + "Use um dos seguintes tipos: I: Inteiro, F: Decimal, S: Texto, D: Data");
                }
            }
            // Removes ":{...}" but keeps the '?', so positions before it stay valid for the
            // caller.
            buf.replace(placeHolderIndex + 1, fechaChave + 1, "");
        }
        return def;
    }

    /**
     * Generic pass for one typed kind. For each match of mainRegex, it builds a descriptor from
     * the text between the previous match (or the start) and this one, cut after the last where,
     * and or or. The handler then sets type and literal from the subRegex match inside the block.
     * Finally all matches are replaced by the placeholder. The buffer is rewritten only after the
     * loop, so every match position refers to the same text.
     */
    private Collection extractTypedParameters(StringBuffer buf, String mainRegex, String subRegex, String placeHolder, ParameterExtractingHandler hnd)
    {
        Collection result = new ArrayList();
        Matcher mainMatcher = Pattern.compile(mainRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(buf);
        if (mainMatcher.find())
        {
            Pattern subPattern = Pattern.compile(subRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            int fromIndex = 0;
            do
            {
                int placeHolderStart = mainMatcher.start();
                int expStart = fromIndex + getParameterExpressionStartIndex(buf.substring(fromIndex, placeHolderStart));
                String paramExpression = buf.substring(expStart, placeHolderStart).trim();
                CriteriaParameter p = buildCriteriaParameter(paramExpression);
                Matcher subMatcher = subPattern.matcher(mainMatcher.group());
                // For an empty block such as inCollection[], the lookaround pattern still matches,
                // with an empty group.
                subMatcher.find();
                hnd.parameterExtracted(p, subMatcher);
                result.add(p);
                fromIndex = mainMatcher.end();
            }
            while (mainMatcher.find());
            String s = mainMatcher.replaceAll(placeHolder);
            buf.delete(0, buf.length());
            buf.append(s);
        }
        return result;
    }

    /**
     * Resolves the named field among the persistent fields of the node's target entity; an unknown
     * name fails with IllegalArgumentException.
     */
    private EntityField getField(ReferenceField f)
    {
        EntityPropertyDescriptor fd = (EntityPropertyDescriptor)f.node.dao.getSQLProvider().getPersistentFieldsByName().get(f.fieldName);
        if (fd == null)
        {
            throw new IllegalArgumentException("Propriedade '" + f.node.dao.getEntity().getName() + "->" + f.fieldName + "' não encontrada na definição da entidade.");
        }
        return fd.getField();
    }

    /**
     * Returns the index just past the last standalone where, and or or in exp, compared
     * case-insensitively, or 0 when none is found. For each keyword it searches backward for an
     * occurrence touching no letter or digit. Keywords are tried in the order where, and, or; each
     * moves the start only if it begins beyond the current start. E.g. "a = 1 or b =" gives 8, the
     * index right after "or".
     */
    private int getParameterExpressionStartIndex(String exp)
    {
        String[] expStarters = new String[] { "where", "and", "or" };
        char previousChar;
        char nextChar;
        int lastIndex;
        int starterLen;
        exp = exp.toLowerCase();
        int expStart = 0;
        for (int i = 0; i < expStarters.length; ++i)
        {
            int fromIndex = exp.length();
            lastIndex = 0;
            starterLen = expStarters[i].length();
            while ((lastIndex = exp.lastIndexOf(expStarters[i], fromIndex)) > -1)
            {
                previousChar = (lastIndex > 0) ? exp.charAt(lastIndex - 1) : '\0';
                nextChar = (lastIndex + starterLen < exp.length()) ? exp.charAt(lastIndex + starterLen) : '\0';
                if (!Character.isLetterOrDigit(previousChar) && !Character.isLetterOrDigit(nextChar))
                {
                    break;
                }
                fromIndex = lastIndex - 1;
            }
            if (lastIndex > expStart)
            {
                expStart = lastIndex + starterLen;
            }
        }
        return expStart;
    }

    /**
     * Expands the first {c} in buf into IN(?,?,...), with one '?' per element; an empty collection
     * yields IN(). If buf holds a $IN{column}IN$ marker, the first one becomes "(column", and
     * every 1000 elements start a new OR column IN( group, closed by an extra ')'. E.g. 2500
     * elements give (column IN(1000 ?) OR column IN(1000 ?) OR column IN(500 ?)). Without a
     * marker, more than 1000 elements fail. Each call consumes one {c} and at most one marker, so
     * repeated calls fill them left to right.
     */
    private void injectInCollectionPlaceHolders(StringBuffer buf, Collection c)
    {
        int splitStart = buf.indexOf(IN_SPLIT_START_HOLDER);
        int splitEnd = buf.indexOf(IN_SPLIT_END_HOLDER);
        if ((c.size() > IN_COLLECTION_MAX_PARAMS) && ((splitStart < 0) || (splitEnd <= 0)))
        {
            throw new IllegalArgumentException("Número máximo de expressões para a cláusula IN excedido.");
        }
        String splitField = null;
        if ((splitStart >= 0) && (splitEnd > 0))
        {
            splitField = buf.substring(splitStart + IN_SPLIT_START_HOLDER.length(), splitEnd);
            buf.replace(splitStart, splitEnd + IN_SPLIT_END_HOLDER.length(), "(" + splitField);
        }
        StringBuffer holdersBuf = new StringBuffer("IN(");
        int start = buf.indexOf(IN_COLLECTION_HOLDER);
        int end = start + IN_COLLECTION_HOLDER.length();
        for (int i = 0, size = c.size(); i < size;)
        {
            holdersBuf.append('?');
            if (++i < size)
            {
                if ((splitField != null) && (i > IN_COLLECTION_MAX_PARAMS - 1) && (i % IN_COLLECTION_MAX_PARAMS == 0))
                {
                    holdersBuf.append(") OR ").append(splitField).append(" IN(");
                }
                else
                {
                    holdersBuf.append(',');
                }
            }
        }
        holdersBuf.append(")");
        if (splitField != null)
        {
            holdersBuf.append(')');
        }
        buf.replace(start, end, holdersBuf.toString());
    }

    /**
     * Hides only bsh[...]bsh blocks.
     */
    private Map removeBshExpressions(StringBuffer expression)
    {
        return removeBshExpressions(expression, "bsh\\[.*?\\]bsh");
    }

    /**
     * Replaces each regex match with ${BSH0}, ${BSH1} and so on, and returns a map from key to
     * original text for rollbackBshExpressions. The matcher is reset after each replacement
     * because the buffer it reads has changed. The keys themselves do not match the patterns used,
     * so the loop ends once no block is left.
     */
    private Map removeBshExpressions(StringBuffer expression, String regex)
    {
        Map expressions = new HashMap();
        String bshExpression;
        String key;
        int indice = 0;
        Matcher bshMatcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(expression);
        while (bshMatcher.find())
        {
            bshExpression = bshMatcher.group();
            key = "${BSH" + indice + "}";
            StringUtils.replaceString(bshExpression, key, expression, false);
            expressions.put(key, bshExpression);
            bshMatcher.reset();
            indice++;
        }
        return expressions;
    }

    /**
     * Restores every tokenized literal into buf; also used by the bsh handler to restore literals
     * inside script text.
     */
    public void replaceLiteralStrings(StringBuffer buf)
    {
        StringUtils.rollbackTokens(buf, this.stringLiterals, "S");
    }

    /**
     * Each ${Fn} key was inserted once, so replacing its first occurrence with the bound column is
     * enough.
     */
    private void replaceLocalFields(StringBuffer buf)
    {
        String key;
        int start;
        Iterator it = this.localProperties.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            PropertyBind bind = (PropertyBind) entry.getValue();
            key = (String) entry.getKey();
            start = buf.indexOf(key);
            buf.replace(start, start + key.length(), bind.getColumn());
        }
    }

    /**
     * Replaces each ${Rn} key with the node's alias and the field's column, e.g. R0_cidade.NOME;
     * resolveReferences has set the aliases earlier in compile().
     */
    private void replaceReferenceFields(StringBuffer buf)
    {
        int start;
        EntityField field;
        String nameToReplace;
        String key;
        Iterator it = this.referenceProperties.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            ReferenceField rfield = (ReferenceField) entry.getValue();
            key = (String) entry.getKey();
            start = buf.indexOf(key);
            field = getField(rfield);
            nameToReplace = new StringBuffer(rfield.node.alias).append('.').append(field.getColumn()).toString();
            buf.replace(start, start + key.length(), nameToReplace);
        }
    }

    /**
     * Makes three passes over all nodes. The first gives each node an alias: the manual alias for
     * its name, or R<n>_<name>, recording the target's main table and any add.tables entries
     * ("TABLE ALIAS", comma-separated) in aditionalTables. Links are built only in the second
     * pass, because a node's link reads its parent's alias and HashMap order does not put parents
     * first. The third joins all links with and, then prepends them, e.g. "(link1 and link2) and "
     * before the criterion.
     */
    private void resolveReferences(StringBuffer buf) throws Exception
    {
        int aliasCount = 0;
        this.aditionalTables = new HashMap();
        StringBuffer linkBuf;
        Iterator it = this.pathNodesByID.entrySet().iterator();
        while (it.hasNext())
        {
            ReferenceNode node = (ReferenceNode) ((Map.Entry) it.next()).getValue();
            EntityReference ref = node.relationshipManager.getReference();
            if (this.manualAliases.containsKey(node.name))
            {
                node.alias = (String) this.manualAliases.get(node.name);
            }
            else
            {
                node.alias = "R" + aliasCount + "_" + node.name;
                EntityMetaData entity = node.dao.getEntity();
                EntityObject obj = entity.getEntityObject(entity.getMainObject());
                this.aditionalTables.put(node.alias, obj.getTable());
                ++aliasCount;
                if (ref.getParameter("add.tables") != null)
                {
                    StringTokenizer tokenizer = new StringTokenizer((String) ref.getParameter("add.tables"), ",");
                    while (tokenizer.hasMoreTokens())
                    {
                        String token = tokenizer.nextToken();
                        int aliasIndex = token.indexOf(' ');
                        if (aliasIndex < 0)
                        {
                            throw new IllegalStateException("Parâmetro de referencia 'add.tables' com formato inválido. Deve ser 'NOME_TABELA ALIAS': " + token);
                        }
                        String tableName = token.substring(0, aliasIndex).trim();
                        String alias = token.substring(aliasIndex + 1).trim();
                        this.aditionalTables.put(alias, tableName);
                    }
                }
            }
        }
        Iterator it1 = this.pathNodesByID.entrySet().iterator();
        while (it1.hasNext())
        {
            ReferenceNode node = (ReferenceNode) ((Map.Entry) it1.next()).getValue();
            buildLinkExpression(node);
        }
        linkBuf = new StringBuffer(1024);
        Iterator it2 = this.pathNodesByID.entrySet().iterator();
        while (it2.hasNext())
        {
            ReferenceNode node = (ReferenceNode) ((Map.Entry) it2.next()).getValue();
            if (node.linkExpression != null)
            {
                if (linkBuf.length() > 0)
                {
                    linkBuf.append(" and ");
                }
                linkBuf.append(node.linkExpression);
            }
        }
        if (linkBuf.length() > 0)
        {
            linkBuf.insert(0, '(');
            linkBuf.append(") and ");
            buf.insert(0, linkBuf.toString());
        }
    }

    /**
     * Puts each parked block back in place of its ${BSHn} key.
     */
    private void rollbackBshExpressions(StringBuffer expression, Map bshExpressions)
    {
        String key;
        String bshExpression;
        Iterator it = bshExpressions.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            bshExpression = (String) entry.getValue();
            StringUtils.replaceString(key, bshExpression, expression, false);
        }
    }

    /**
     * Result of parsing a ?:{...} definition: type is uppercased, and paramOptions holds every
     * entry by its lowercased name.
     */
    private class ParameterDefinition
    {
        String description;
        String type;
        Map<String, String> paramOptions;
    }

    /**
     * A field reached through a chain of nodes: node is the last hop, and fieldName is the
     * property on that node's target entity.
     */
    private class ReferenceField implements Serializable
    {
        CriteriaCompiler.ReferenceNode node;
        String fieldName;

        public ReferenceField(CriteriaCompiler.ReferenceNode node, String fieldName)
        {
            this.node = node;
            this.fieldName = fieldName;
        }

        public String toString()
        {
            return this.node.name + "->" + this.fieldName;
        }
    }

    /**
     * One relationship hop in a path, shared by every path with the same prefix. It holds the
     * target DAO, the alias set by resolveReferences and the join condition set by
     * buildLinkExpression.
     */
    public class ReferenceNode implements Serializable
    {
        private EntityDAO dao;
        private CriteriaCompiler.ReferenceNode parent;
        private RelationshipManager relationshipManager;
        private String alias;
        private String id;
        private String linkExpression;
        private String name;

        /**
         * Resolves the relationship by name on the parent's target entity, or on the root for a
         * first hop. Unknown names fail at once, so a bad path is reported while the criterion is
         * being compiled.
         */
        public ReferenceNode(CriteriaCompiler.ReferenceNode parent, String id, String name) throws Exception
        {
            this.parent = parent;
            this.id = id;
            this.name = name;
            EntityDAO sourceDAO = (parent == null) ? CriteriaCompiler.this.rootDAO : parent.dao;
            this.relationshipManager = sourceDAO.getRelationshipManager(name);
            if (this.relationshipManager == null)
            {
                throw new IllegalArgumentException("Referência não encontrada: '" + sourceDAO.getEntity().getName() + "->" + name + "'.");
            }
            this.dao = this.relationshipManager.getTargetEntityDAO();
        }

        public String toString()
        {
            return "alias=" + this.alias + ",name=" + this.name + ",id=" + this.id;
        }

        public String getAlias()
        {
            return this.alias;
        }
    }

    /**
     * Callback for extractTypedParameters that sets a descriptor's type and literal from the
     * block's inner match.
     */
    private interface ParameterExtractingHandler
    {
        public void parameterExtracted(CriteriaParameter p, Matcher subMatcher);
    }

    /**
     * Filled during compile(), with one entry per field path that created at least one node.
     */
    public Map getReferenceNodeByPath()
    {
        return this.referenceNodeByPath;
    }
}
