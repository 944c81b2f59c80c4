/*
 * Turns a SQL SELECT into a JDOM tree that pairs a navigable outline with a structured description
 * of the query. process parses the text with QueryParser and sends each plain select of a union
 * through processSelectSQL, which fills a QBSelect from the select, from, where, group by, having,
 * order by and join parts. Each sub-select found on the way is rendered back to SQL, parsed again
 * and stored in its parent's subSelects, and generated ids in refId fields and QBReference lists
 * link the two. The processor itself is then serialized with XStream, read back as a JDOM
 * document, stripped of XStream bookkeeping and wrapped with an outline built from it. The union
 * field is shared state that each process call resets and then fills.
 */
package br.com.meldaria.jape.querybuilder;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SQLtoXMLProcessor {
	/**
	 * Top-level QBSelect objects, one per plain select, in parse order; it is serialized as a
	 * union element or, with at most one select, flattened directly under the query element.
	 */
	private Collection union;
	/**
	 * Its removeVars output is the text that gets parsed, and insertVars is applied to the
	 * serialized XML; the field itself is omitted from the XML.
	 */
	private ExpressionVarPlaceHolder placeHolder = new ExpressionVarPlaceHolder();
	/**
	 * Raw input as given to process, written as an attribute of the query element.
	 */
	private String sql;

	public SQLtoXMLProcessor() {
		super();
	}

	/**
	 * @return Returns the SQL.
	 */
	public String getSQL() {
		return sql;
	}

	/**
	 * Sample run: converts a query with an IN sub-select and prints the resulting tree.
	 */
	public static void main(String[] args) {
		String sql = "Select MAX(o.OrderID) From Orders o Where o.CustomerID In (Select c.CustomerId From Customers c Where c.CustomerId = 1)";
		try {
			SQLtoXMLProcessor sql2xml = new SQLtoXMLProcessor();
			Element select = sql2xml.process(sql.toString());
			XMLUtils.printFromDebug(select);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the union and fills it anew, so one instance handles one query at a time and a second
	 * call replaces the previous result. The union field must be ready before processSelectSQL
	 * runs, because a top-level select is appended to it only once all of its sub-selects are
	 * finished. Exceptions from parsing or processing propagate unchanged.
	 */
	public Element process(String sql) throws Exception {

		this.sql = sql;

		String validSQL = placeHolder.removeVars(this.sql);
		
		union = new ArrayList();
		QueryParser qParser = new QueryParser();
		qParser.eval(validSQL);
		// This local collection holds the parser's PlainSelect objects for a UNION and hides the
		// field of the same name, which receives the QBSelect results; null means the statement is
		// a single select.
		Collection union = qParser.getUnion();

		if(union == null) {
			processSelectSQL(validSQL, null);
		} else {
			for (Iterator iterator = union.iterator(); iterator.hasNext();) {
				PlainSelect plainSelect = (PlainSelect) iterator.next();
				// Each branch is rendered back to text and parsed again on its own, so it lands in
				// the union field as a separate top-level select.
				processSelectSQL(plainSelect.toString(), null);
			}	
		}
		return buildXML();		
	}
	
	/**
	 * The index is the list size before the add, giving 0-based positions: the first sub-select
	 * found gets index 0, the second 1.
	 */
	private void addReference(String refId, Collection refs) {
		QBReference ref = new QBReference();
		ref.setRefId(refId);
		ref.setIndex(refs.size());
		refs.add(ref);
	}

	/**
	 * Mirrors the query element as outline nodes: a union becomes a node labelled União holding
	 * its branches, each select becomes a Consulta node carrying its id with nested nodes for its
	 * sub-selects, and the query root adds no node of its own but passes its children through.
	 * Elements with any other name are skipped, so only the select hierarchy shows.
	 */
	private void buildOutline(Element outline, Element query) {
		String name = query.getName();
		if (name.equalsIgnoreCase("union")) {
			//Nó para união
			Element union = new Element("node");
			union.setAttribute("label", "União");
			outline.addContent(union);
			Collection children = query.getChildren();
			for (Iterator iterator = children.iterator(); iterator.hasNext();) {
				Element child = (Element) iterator.next();
				buildOutline(union, child);
			}				
		} else if (name.equalsIgnoreCase("select")) {
			Element select = new Element("node");
			select.setAttribute("label", "Consulta");
			String id = XMLUtils.getAttributeAsString(query, "id");
			select.setAttribute("id", id);
			outline.addContent(select);
			// Recursion follows only subSelects, which holds the children from every clause of the
			// select; the list is created empty in the QBSelect constructor, so XStream writes it
			// for every select.
			Element subSelects = query.getChild("subSelects");
			Collection children = subSelects.getChildren();
			if(children != null) {
				for (Iterator iterator = children.iterator(); iterator.hasNext();) {
					Element child = (Element) iterator.next();
					buildOutline(select, child);
				}
			}
		} else if (name.equalsIgnoreCase("query")) {
			//Nó raiz
			Collection children = query.getChildren();
			if(children != null) {
				for (Iterator iterator = children.iterator(); iterator.hasNext();) {
					Element child = (Element) iterator.next();
					buildOutline(outline, child);
				}
			}
		}
	}

	/**
	 * Serializes this processor to XML text, puts variables back with insertVars, and reparses the
	 * text into JDOM so it can be cleaned and walked. The result is a queryData element with the
	 * outline first and a copy of the query description second.
	 */
	private Element buildXML() throws JDOMException, IOException {
		XStream xstream = new XStream(new DomDriver());
		processXStream(xstream);
		// With zero or one select the union list is made implicit, so the select element sits
		// directly under query and buildOutline sees no union node; with two or more, the selects
		// are wrapped in a union element.
		if(union.size() <= 1) {
			xstream.addImplicitCollection(SQLtoXMLProcessor.class,"union");			
		}

		// Each non-null field of the processor and its nested objects becomes an element or, where
		// registered in processXStream, an attribute.
		String xml = xstream.toXML(this);
		xml = placeHolder.insertVars(xml);
		// false turns off DTD validation, so the generated text only has to be well formed.
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(new StringReader(xml));
		Element query = doc.getRootElement();
		clearXML(query);
		
		//Outline
		Element outline = new Element("outline");
		buildOutline(outline, query);
		
		// The query element is cloned before being added, because it still belongs to the parsed
		// document and a JDOM element can have only one parent.
		Element root = new Element("queryData");
		root.addContent(outline);
		
		//ConsulteData
		root.addContent((Element)query.clone());
		return root;
	}
	
	/**
	 * Walks the tree depth-first, dropping every class attribute and every element that carries a
	 * reference attribute, which XStream writes for an object it has already serialized. Matching
	 * children are only renamed to delete inside the loop and are removed afterwards in one call,
	 * so the live child list is not changed while it is being iterated.
	 */
	private void clearXML(Element element) {
		Collection children = element.getChildren();
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Element elementChildren = (Element) iterator.next();
			Attribute attributeClass = elementChildren.getAttribute("class");
			if(attributeClass != null)
				elementChildren.removeAttribute(attributeClass);
			Attribute attributeReference = elementChildren.getAttribute("reference");
			if(attributeReference != null) {
				elementChildren.setName("delete");	
			}
			clearXML(elementChildren);
		}
		element.removeChildren("delete");
	}

	/**
	 * Returns the name of an aggregate function found at the top of the call or nested in its
	 * arguments, otherwise null. The check is case-sensitive, so only the upper-case names AVG,
	 * COUNT, MAX, MIN and SUM match.
	 */
	private String findAggregateFunction(Function function) {
		String funcName = function.getName();
		if (!funcName.equals("AVG") && !funcName.equals("COUNT")
				&& !funcName.equals("MAX") && !funcName.equals("MIN")
				&& !funcName.equals("SUM")) {
			// For any other function the arguments are searched. Each function argument must
			// itself resolve to an aggregate or the whole result is null, and arguments that are
			// not functions are skipped. When several qualify the last wins: ROUND(SUM(x), 2)
			// gives SUM, COALESCE(MAX(a), MIN(b)) gives MIN, and UPPER(LOWER(x)) or ROUND(x) gives
			// null.
			funcName = null;
			// A non-aggregate function parsed with no parameter list has no arguments to search.
			List expList = function.getParameters() == null ? Collections.EMPTY_LIST
					: function.getParameters().getExpressions();
			for (Iterator iterator = expList.iterator(); iterator.hasNext();) {
				Expression expression = (Expression) iterator.next();
				if (expression instanceof Function) {
					funcName = findAggregateFunction((Function) expression);
					if (funcName == null
							|| !(funcName.equals("AVG")
									|| funcName.equals("COUNT")
									|| funcName.equals("MAX")
									|| funcName.equals("MIN") || funcName
										.equals("SUM"))) {
						return null;// Se houver uma função não agregada dentro
										// da expressão, retorna null.
					}
				}
			}
		}
		return funcName;
	}

	/**
	 * Matches a GROUP BY or ORDER BY term to an existing select item. A term of digits is a
	 * 1-based position, so 2 picks the second item, while 0 or a position past the end gives null;
	 * a digit string too large for an int makes parseInt throw. Any other term must equal an
	 * item's expression text exactly, and the first such item is returned.
	 */
	private QBSelectItem findExpression(String exp, QBSelect select) {
		Collection selectItems = select.getSelectItems();
//		Index pode ser enviado como um inteiro,  testa usando regexp
		if(exp.matches("\\d+")) {
			int index = Integer.parseInt(exp) - 1;
			if(index > -1 && index < selectItems.size()) {
				return (QBSelectItem) selectItems.toArray()[index];
			}
		} else {
			for (Iterator iterator = selectItems.iterator(); iterator
					.hasNext();) {
				QBSelectItem item = (QBSelectItem) iterator.next();
				if (exp.equals(item.getExpression()))
					return item;
			}			
		}
		return null;
	}

	/**
	 * Walks a where or having condition, processes each sub-select it reaches as a child of
	 * select, and adds one reference per sub-select to refIds. Left sides are visited before right
	 * sides, so reference indexes follow the order the sub-selects appear in the text. Expression
	 * kinds not tested here, such as functions, are not searched.
	 */
	private void findSubSelectsInCriteria(Expression criteria,
			Collection refIds, QBSelect select) throws Exception {
		// jsqlparser models comparisons and the AND and OR connectives as binary expressions, so a
		// whole condition tree is reached through this branch.
		if (criteria instanceof BinaryExpression) {
			BinaryExpression binExp = (BinaryExpression) criteria;
			Expression lExp = binExp.getLeftExpression();
			Expression rExp = binExp.getRightExpression();
			if (lExp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) lExp, select);
				addReference(refId, refIds);
			} else {
				findSubSelectsInCriteria(lExp, refIds, select);
			}

			if (rExp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) rExp, select);
				addReference(refId, refIds);
			} else {
				findSubSelectsInCriteria(rExp, refIds, select);
			}
		} else if (criteria instanceof InExpression) {
			InExpression inExp = (InExpression) criteria;
			Expression lExp = inExp.getLeftExpression();
			// Left Expression
			if (lExp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) lExp, select);
				addReference(refId, refIds);
			} else {
				findSubSelectsInCriteria(lExp, refIds, select);
			}
			// Right Expression
			ItemsList itemsList = inExp.getItemsList();
			// The right side is only checked for a sub-select; a plain value list holds nothing to
			// search.
			if (itemsList instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) itemsList, select);
				addReference(refId, refIds);
			}
		} else if (criteria instanceof IsNullExpression) {
			// Only a direct sub-select on the left is handled; deeper expressions under IS NULL
			// are not searched.
			IsNullExpression isNullExp = (IsNullExpression) criteria;
			Expression lExp = isNullExp.getLeftExpression();
			if (lExp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) lExp, select);
				addReference(refId, refIds);
			}
		} else if (criteria instanceof Parenthesis) {
			Expression exp = ((Parenthesis) criteria).getExpression();
			if (exp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) exp, select);
				addReference(refId, refIds);
			} else {
				findSubSelectsInCriteria(exp, refIds, select);
			}
		} else if (criteria instanceof ExistsExpression) {
			Expression exp = ((ExistsExpression) criteria).getRightExpression();
			if (exp instanceof SubSelect) {
				String refId = processSubSelect((SubSelect) exp, select);
				addReference(refId, refIds);
			} else {
				findSubSelectsInCriteria(exp, refIds, select);
			}
		}
	}
	
	/**
	 * A null collection adds nothing.
	 */
	private void processFrom(Collection fromItens, QBSelect select) throws Exception {
		if(fromItens != null) {
			for (Iterator iterator = fromItens.iterator(); iterator
					.hasNext();) {
				FromItem fromItem = (FromItem) iterator.next();
				processFromItem(fromItem, select);
			}
		}
	}

	
	/**
	 * Adds exactly one from item per call. A table gets a fresh id, its name and its alias. A
	 * sub-select is first processed as a child of select, then linked through refId and named by
	 * its SQL text in parentheses, such as (SELECT ...). Any other item kind is still added, with
	 * every field left empty.
	 */
	private void processFromItem(FromItem fromItem, QBSelect select) throws Exception {
		QBFromItem obj = new QBFromItem();
		if(fromItem instanceof Table) {
			Table table = (Table)fromItem;
			obj.setId(UIDGenerator.getNextID());
			obj.setName(table.getName());
			obj.setAlias(table.getAlias());
		} else if(fromItem instanceof SubSelect) {
			SubSelect subSelect = (SubSelect)fromItem;
			String refId = processSubSelect(subSelect, select);
			obj.setRefId(refId);
			obj.setId(UIDGenerator.getNextID());
			obj.setName("(" + subSelect.getSelectBody().toString() + ")");
			obj.setAlias(subSelect.getAlias());
		}
		select.getFromItems().add(obj);

	}
	
	/**
	 * A grouped column that matches no select item by text or position is appended as a plain
	 * select item, so grouping on an unselected column still shows in the select list. Every
	 * element is cast to Column, so a grouping term of another kind throws ClassCastException.
	 */
	private void processGroupBy(Collection groupBy, QBSelect select) {
		if(groupBy != null)  {
			for (Iterator iterator = groupBy.iterator(); iterator.hasNext();) {
				Column column = (Column) iterator.next();
				String exp = column.toString();
				QBSelectItem qMetadata = findExpression(exp, select);
				if (qMetadata == null) {
					qMetadata = new QBSelectItem();
					qMetadata.setExpression(exp);
					select.getSelectItems().add(qMetadata);
				}				
			}
		}
	}
	
	/**
	 * A null having clause leaves havingCriteria unset. Otherwise the full text is kept, and
	 * sub-selects inside it become children of select, referenced in order.
	 */
	private void processHaving(Expression having, QBSelect select) throws Exception {
		if(having != null) {
			QBCriteria havingCriteria = new QBCriteria();
			havingCriteria.setExpression(having.toString());
			Collection refIds = new ArrayList();
			findSubSelectsInCriteria(having, refIds, select);
			havingCriteria.setSubSelectsRefs(refIds);
			select.setHavingCriteria(havingCriteria);
		}
		
	}
	
	/**
	 * Turns each joined table into its own from item, appended after those from processFrom and
	 * carrying one QBJoin with the type and ON text. A join whose right side is not a table adds
	 * nothing.
	 */
	private void processJoin(Collection joins, QBSelect selectObj) {
		if(joins != null) {
			for (Iterator iterator = joins.iterator(); iterator.hasNext();) {
				Join join = (Join) iterator.next();
				FromItem rItem = join.getRightItem();
				
				if(rItem instanceof Table) {
					//Obtem Tabela
					Table table = (Table)rItem;
					QBFromItem dbObject = new QBFromItem();
					dbObject.setId(UIDGenerator.getNextID());
					dbObject.setName(table.getName());
					dbObject.setAlias(table.getAlias());
					
					//Obtem tipo de Join
					String joinString = join.toString();
					QBJoin joinObj = new QBJoin();
					// The join type is the text before the first space of the rendered join, such
					// as "LEFT" or "INNER". A comma-separated join has no type keyword and keeps no type.
					if(!join.isSimple()) {
						joinObj.setType(joinString.substring(0, joinString.indexOf(" ")));
					}
					
					//Expressão On
					Expression onExpression = join.getOnExpression();
					// Redundant parentheses around the ON condition are stripped so the stored
					// text is the bare condition. A join with no ON clause keeps no ON text.
					while(onExpression instanceof Parenthesis) {
						// ON ((a.id = b.id)) is stored as a.id = b.id.
						onExpression = ((Parenthesis)onExpression).getExpression();
					}
					if(onExpression != null) {
						joinObj.setOn(onExpression.toString());
					}
					dbObject.addJoin(joinObj);
					selectObj.getFromItems().add(dbObject);
				}
			}
		}
	}

	/**
	 * Marks each ordered term on its matching select item, appending a new item when none matches.
	 * sortOrder counts from 1 in ORDER BY sequence, and sortType follows the ASC or DESC flag. For
	 * ORDER BY 2 DESC, name the second select item gets DESC with order 1, and the item whose text
	 * is name, found or appended, gets ASC with order 2. A term given twice is written to the same
	 * item, and the later position wins.
	 */
	private void processOrderBy(Collection orderBy, QBSelect select) {
		if(orderBy != null)  {
			int i = 1;
			for (Iterator iterator = orderBy.iterator(); iterator.hasNext();) {
				OrderByElement orderByElement = (OrderByElement) iterator.next();
				String col = orderByElement.getExpression().toString();
				QBSelectItem qMetadata = findExpression(col, select);
				if (qMetadata == null) {
					qMetadata = new QBSelectItem();
					qMetadata.setExpression(col);
					select.getSelectItems().add(qMetadata);
				}
				if (orderByElement.isAsc()) {
					qMetadata.setSortType(QBSelectItem.SORT_ASC);
				} else {
					qMetadata.setSortType(QBSelectItem.SORT_DESC);
				}
				qMetadata.setSortOrder(i);
				i++;		
			}
		}
	}
	
	/**
	 * A null list adds nothing; items are handled in written order, which fixes the positions used
	 * by numeric GROUP BY and ORDER BY terms.
	 */
	private void processSelect(Collection selectItens, QBSelect selectObj) throws Exception {
		if(selectItens != null) {
			for (Iterator iterator = selectItens.iterator(); iterator
					.hasNext();) {
				SelectItem selectItem = (SelectItem) iterator.next();
				processSelectItem(selectItem, selectObj);
			}
		}
	}
	
	/**
	 * Builds one select item from a parsed one. t.* records table t, and * records only its text.
	 * An expression records its text and alias plus, by kind, an aggregate name for functions, a
	 * refId to a newly processed child select for sub-selects, or the qualifier written before a
	 * column, such as o for o.OrderID. Item kinds outside these three add nothing.
	 */
	private void processSelectItem(SelectItem selectItem, QBSelect select) throws Exception {
		QBSelectItem selectMetadata = new QBSelectItem();
		if(selectItem instanceof AllTableColumns) {
			selectMetadata.setTable(((AllTableColumns) selectItem).getTable().getName());
			select.getSelectItems().add(selectMetadata);
			selectMetadata.setExpression(selectItem.toString());
		} else if(selectItem instanceof AllColumns) {
			select.getSelectItems().add(selectMetadata);
			selectMetadata.setExpression(selectItem.toString());
		} else if(selectItem instanceof SelectExpressionItem) {
			SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
			selectMetadata.setAlias(selectExpressionItem.getAlias());
			Expression exp = selectExpressionItem.getExpression();
			selectMetadata.setExpression(exp.toString());
			if (exp instanceof Function) {
				Function function = (Function) exp;
				String aggFunc = findAggregateFunction(function);
				if (aggFunc != null) {
					selectMetadata.setAggregate(aggFunc.toUpperCase());
				} 
			} else if (exp instanceof SubSelect) {
				String linkId = processSubSelect((SubSelect) exp, select);
				selectMetadata.setRefId(linkId);
			} else if(exp instanceof Column) {
				selectMetadata.setTable(((Column)exp).getTable().getName());
			}
			selectMetadata.setAlias(selectExpressionItem.getAlias());
			select.getSelectItems().add(selectMetadata);
		}
	}
	
	/**
	 * Parses one select and fills a new QBSelect in a fixed order: select items come before group
	 * by and order by so those clauses can match them by text or position, and plain from items
	 * come before joined tables. Sub-selects found in any clause are processed depth-first and
	 * filed under this select before it is stored itself, in selectCollection if given, otherwise
	 * in the top-level union. Returns the generated id, which callers use as a refId.
	 */
	private String processSelectSQL(String sql, Collection selectCollection) throws Exception {
		//Processamento dos itens do Select
		QBSelect select = new QBSelect();
		// The id is drawn before any sub-select is processed, so a parent always takes its id
		// before its children.
		String id = UIDGenerator.getNextID();
		select.setId(id);
		QueryParser qParser = new QueryParser();
		qParser.eval(sql);
		Collection selectItens = qParser.getSelectItens();
		processSelect(selectItens, select);
		
		//Processamento dos itens do From
		Collection fromItens = qParser.getFromItens();
		processFrom(fromItens, select);
		
		//Processamento dos itens do Where
		Expression where = qParser.getWhere();
		processWhere(where, select);

		//Processamento dos itens do group by
		Collection groupBy = qParser.getGroupBy();
		processGroupBy(groupBy, select);
			
		//Processamento dos itens do having
		Expression having = qParser.getHaving();
		processHaving(having, select);
		
		//Processamento dos itens do order by
		Collection orderBy = qParser.getOrderBy();
		processOrderBy(orderBy, select);
		
		//Processamento dos Joins
		Collection joins = qParser.getJoins();
		processJoin(joins, select);
		
		// A null collection marks a top-level select; sub-selects always pass their parent's
		// subSelects list.
		if(selectCollection == null) {
			this.union.add(select);
		} else {
			selectCollection.add(select);
		}
		return id;
	}
	
	/**
	 * Renders the sub-select's body back to SQL and parses it again as a full select nested under
	 * selectObj, returning the new select's id for the caller to link.
	 */
	private String processSubSelect(SubSelect subSelect, QBSelect selectObj) throws Exception {
		String sql = subSelect.getSelectBody().toString();
		String id = processSelectSQL(sql, selectObj.getSubSelects());
		return id;
	}

	
	/**
	 * Works as processHaving does, for the where clause: a null clause leaves whereCriteria unset.
	 */
	private void processWhere(Expression where, QBSelect select) throws Exception {
		if(where != null) {
			QBCriteria whereCriteria = new QBCriteria();
			whereCriteria.setExpression(where.toString());
			Collection refIds = new ArrayList();
			findSubSelectsInCriteria(where, refIds, select);
			whereCriteria.setSubSelectsRefs(refIds);
			select.setWhereCriteria(whereCriteria);
		}
	}

	/**
	 * Sets element names for the processor and its nested types, and moves ids, refIds, join type
	 * and ON text, reference index and the original SQL into attributes. Fields without an alias,
	 * such as union and subSelects, keep their field names, and buildOutline matches on those
	 * names.
	 */
	private void processXStream(XStream xstream) {
		xstream.alias("query", SQLtoXMLProcessor.class);
		xstream.alias("select", QBSelect.class);
		xstream.alias("selectItem", QBSelectItem.class);
		xstream.alias("fromItem", QBFromItem.class);
		xstream.alias("join", QBJoin.class);
		xstream.alias("criteria", QBCriteria.class);
		xstream.alias("ref", QBReference.class);
		xstream.useAttributeFor(SQLtoXMLProcessor.class, "sql");
		xstream.omitField(SQLtoXMLProcessor.class, "placeHolder");
		xstream.useAttributeFor(QBSelect.class, "id");
		xstream.useAttributeFor(QBSelectItem.class, "refId");
		xstream.useAttributeFor(QBFromItem.class, "id");
		xstream.useAttributeFor(QBFromItem.class, "refId");
		xstream.useAttributeFor(QBJoin.class, "type");
		xstream.useAttributeFor(QBJoin.class, "on");
		xstream.useAttributeFor(QBReference.class, "refId");
		xstream.useAttributeFor(QBReference.class, "index");
	}
	
	/**
	 * A where or having condition: its full text plus the ordered references to the sub-selects
	 * found in it.
	 */
	public class QBCriteria {
		private Collection subSelectsRefs;
		private String expression;

		
		/**
		 * @return Returns the expression.
		 */
		public String getExpression() {
			return expression;
		}
		/**
		 * @return Returns the subSelectsRefs.
		 */
		public Collection getSubSelectsRefs() {
			return subSelectsRefs;
		}

		
		/**
		 * @param expression
		 *            The expression to set.
		 */
		public void setExpression(String expression) {
			this.expression = expression;
		}

		/**
		 * @param subSelectsRefs
		 *            The subSelectsRefs to set.
		 */
		public void setSubSelectsRefs(Collection subSelectsRefs) {
			this.subSelectsRefs = subSelectsRefs;
		}
		
	}

	/**
	 * A table, a sub-select in FROM, or a joined table. refId is set only for a sub-select and
	 * points to its child select, and joins stays empty except on a joined table, where it holds
	 * that single join.
	 */
	public class QBFromItem {
		/**
		 * Starts empty rather than null, so addJoin can add to it at once.
		 */
		private Collection joins = new ArrayList();
		private String alias;
		private String id;
		private String name;
		private String refId;

		public QBFromItem() {
			super();
		}

		public void addJoin(QBJoin join) {
			this.joins.add(join);
		}

		/**
		 * @return Returns the alias.
		 */
		public String getAlias() {
			return alias;
		}

		/**
		 * @return Returns the id.
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return Returns the joins.
		 */
		public Collection getJoins() {
			return joins;
		}
		
		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return Returns the refId.
		 */
		public String getRefId() {
			return refId;
		}
		
		/**
		 * @param alias
		 *            The alias to set.
		 */
		public void setAlias(String alias) {
			this.alias = alias;
		}

		/**
		 * @param id
		 *            The id to set.
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @param joins
		 *            The joins to set.
		 */
		public void setJoins(Collection joins) {
			this.joins = joins;
		}

		/**
		 * @param name
		 *            The name to set.
		 */
		public void setName(String name) {
			this.name = name;
		}
		

		/**
		 * @param refId
		 *            The refId to set.
		 */
		public void setRefId(String refId) {
			this.refId = refId;
		}
	}

	/**
	 * Join type keyword, null for a comma join, and ON text, null when the join has no ON clause.
	 */
	public class QBJoin {
		private String on;
		private String type;
		/**
		 * @return Returns the on expression.
		 */
		public String getOn() {
			return on;
		}


		/**
		 * @return Returns the type.
		 */
		public String getType() {
			return type;
		}

		
		/**
		 * @param on
		 *            The on expression to set.
		 */
		public void setOn(String on) {
			this.on = on;
		}

		/**
		 * @param type
		 *            The type to set.
		 */
		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Link from a criterion to one of its sub-selects: refId is that select's id, and index is its
	 * 0-based position among the criterion's references.
	 */
	public class QBReference {
		private String refId;
		private int index;

		/**
		 * @return Returns the index.
		 */
		public int getIndex() {
			return index;
		}

		public String getRefId() {
			return this.refId;
		}

		/**
		 * @param index
		 *            The index to set.
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @param refId
		 *            The refId to set.
		 */
		public void setRefId(String refId) {
			this.refId = refId;
		}
	}

	/**
	 * One parsed select. Its three lists start empty so processing code can add to them at once,
	 * and the criteria stay null when their clause is absent.
	 */
	public class QBSelect {
		private Collection fromItems;
		private Collection selectItems;
		/**
		 * Child selects from every clause of this select, in the order they were found; refId
		 * values elsewhere point to their ids.
		 */
		private Collection subSelects;
		private QBCriteria havingCriteria;
		private QBCriteria whereCriteria;
		private String id;

		public QBSelect() {
			selectItems = new ArrayList();
			fromItems = new ArrayList();
			subSelects = new ArrayList();
		}

		/**
		 * @return Returns the fromItems.
		 */
		public Collection getFromItems() {
			return fromItems;
		}

		/**
		 * @return Returns the havingCriteria.
		 */
		public QBCriteria getHavingCriteria() {
			return havingCriteria;
		}

		/**
		 * @return Returns the id.
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return Returns the selectItems.
		 */
		public Collection getSelectItems() {
			return selectItems;
		}

		/**
		 * @return Returns the subSelects.
		 */
		public Collection getSubSelects() {
			return subSelects;
		}

		/**
		 * @return Returns the whereCriteria.
		 */
		public QBCriteria getWhereCriteria() {
			return whereCriteria;
		}

		/**
		 * @param fromItems
		 *            The fromItems to set.
		 */
		public void setFromItems(Collection fromItems) {
			this.fromItems = fromItems;
		}

		/**
		 * @param havingCriteria
		 *            The havingCriteria to set.
		 */
		public void setHavingCriteria(QBCriteria havingCriteria) {
			this.havingCriteria = havingCriteria;
		}

		/**
		 * @param id
		 *            The id to set.
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @param selectItems
		 *            The selectItems to set.
		 */
		public void setSelectItems(Collection selectItems) {
			this.selectItems = selectItems;
		}

		/**
		 * @param subSelects
		 *            The subSelects to set.
		 */
		public void setSubSelects(Collection subSelects) {
			this.subSelects = subSelects;
		}

		/**
		 * @param whereCriteria
		 *            The whereCriteria to set.
		 */
		public void setWhereCriteria(QBCriteria whereCriteria) {
			this.whereCriteria = whereCriteria;
		}
	}

	/**
	 * One column of the select list, or a grouped or ordered term appended to it.
	 */
	public class QBSelectItem {
		public static final String SORT_ASC = "ASC";
		public static final String SORT_DESC = "DESC";
		/**
		 * Boxed so it stays null, and out of the XML, for items that are not ordered.
		 */
		private Integer sortOrder;
		private String aggregate;
		private String alias;
		private String expression;
		private String refId;
		private String sortType;
		private String table;

		public QBSelectItem() {
			super();
		}

		/**
		 * @return Returns the aggregate.
		 */
		public String getAggregate() {
			return aggregate;
		}

		/**
		 * @return Returns the alias.
		 */
		public String getAlias() {
			return alias;
		}

		/**
		 * @return Returns the expression.
		 */
		public String getExpression() {
			return expression;
		}

		/**
		 * @return Returns the refId.
		 */
		public String getRefId() {
			return this.refId;
		}

		/**
		 * @return Returns the sortOrder.
		 */
		public int getSortOrder() {
			// Unboxes sortOrder, so it throws NullPointerException on an item that processOrderBy
			// never marked.
			return this.sortOrder.intValue();
		}

		/**
		 * @return Returns the sortType.
		 */
		public String getSortType() {
			return sortType;
		}

		/**
		 * @return Returns the table.
		 */
		public String getTable() {
			return table;
		}

		/**
		 * @param aggregate
		 *            The aggregate to set.
		 */
		public void setAggregate(String aggregate) {
			this.aggregate = aggregate;
		}

		/**
		 * @param alias
		 *            The alias to set.
		 */
		public void setAlias(String alias) {
			this.alias = alias;
		}

		/**
		 * @param expression
		 *            The expression to set.
		 */
		public void setExpression(String expression) {
			this.expression = expression;
		}

		/**
		 * @param refId
		 *            The refId to set.
		 */
		public void setRefId(String refId) {
			this.refId = refId;
		}

		/**
		 * @param sortOrder
		 *            The sortOrder to set.
		 */
		public void setSortOrder(int sortOrder) {
			this.sortOrder = new Integer(sortOrder);
		}

		/**
		 * @param sortType
		 *            The sortType to set.
		 */
		public void setSortType(String sortType) {
			this.sortType = sortType;
		}

		/**
		 * @param table
		 *            The table to set.
		 */
		public void setTable(String table) {
			this.table = table;
		}


	}

}
