/*
 * Turns a JDOM query tree into SQL text. process walks the tree through processParts, which treats
 * query and union elements as containers and every other element as one SELECT, joining the
 * SELECTs with UNION. Each SELECT element goes to processSelectElement, which copies its select
 * items, from items with their joins, and its where and having expressions into a new
 * SelectBuilder, then returns that builder's buildSQL text. SelectBuilder keeps each clause as a
 * list or a string and formats it only at build time, one item per line indented by eight spaces.
 * The recursion shares only the output StringBuffer passed down through it.
 */
package br.com.meldaria.jape.querybuilder;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class XMLtoSQLProcessor
{
	public String process(Element query)
	{
		StringBuffer sql = new StringBuffer();
		
		processParts(query, sql);
		
		// The header is inserted only after all parts are built because processParts checks
		// whether the buffer is empty to decide on a UNION prefix; adding the header first would
		// make the first SELECT start with UNION.
		sql.insert(0, "/* Gerada pelo MeldariaW QueryBuilder */\n");
		
		return sql.toString();
	}
	
	public void processParts(Element part, StringBuffer sql)
	{
		// Elements named query or union are descended recursively in document order, so nested
		// unions flatten into one UNION chain; an element with any other name is read as a single
		// SELECT.
		if (!"query".equals(part.getName()) && !"union".equals(part.getName()))
		{
			// faz o select
			if (sql.length() > 0)
				sql.append("\n\nUNION\n\n");
			
			sql.append(processSelectElement(part)); 
		} 
		else
		{
			Collection selects = part.getChildren();

			Iterator iterator = selects.iterator();

			while (iterator.hasNext())
			{

				Element select = (Element) iterator.next();
				
				processParts(select, sql);
			}
		}
	}
	
	/**
	 * Returns the text value of the named child, or null when the child is absent, which lets
	 * callers tell a missing tag from an empty one.
	 */
	private String getElementChildValueAsString(Element parent, String childName)
	{			
		Element child = parent.getChild(childName);
		
		if (child == null)
			return null;
		
		return child.getValue();		
	}
	
	
	private boolean hasAggregate(Collection metadata)
	{
		Iterator iterator = metadata.iterator();
		while (iterator.hasNext())
		{
			Element selectMetadata = (Element) iterator.next();

			String aggregate = getElementChildValueAsString(selectMetadata, "aggregate");

			// An aggregate counts only when it is present and non-empty, so an empty aggregate tag
			// behaves like no tag at all.
			if (aggregate != null && !aggregate.equals(""))
				return true;
		}
		
		return false;
	}
	
	private String processSelectElement(Element selectElement)
	{
		SelectBuilder selectBuilder = new SelectBuilder();
		
		// The select element must have selectItems and fromItems children, and every from item
		// must have a joins child; if one is missing, getChildren runs on null and throws
		// NullPointerException.
		Collection metadata = selectElement.getChild("selectItems").getChildren();
		
		// This is computed over all items before the loop so that a plain column listed before the
		// first aggregate still goes into GROUP BY.
		boolean hasAggregate = hasAggregate(metadata);
		
		Iterator iterator = metadata.iterator();
		while (iterator.hasNext())
		{
			Element selectMetadata = (Element) iterator.next();
			
			String exp = getElementChildValueAsString(selectMetadata, "expression");
			String aggregate = getElementChildValueAsString(selectMetadata, "aggregate");
			String alias = getElementChildValueAsString(selectMetadata, "alias");
			
			selectBuilder.addSelectItem(exp, aggregate, alias);
			
			// colunas sem agregacao entram no GROUP BY, exceto subconsultas
			if (hasAggregate && (aggregate == null || aggregate.equals("")) && !exp.matches("(?i)\\(\\w*SELECT.*"))
			{
				selectBuilder.addGroupBy(exp);
			}
			
			String sortType = getElementChildValueAsString(selectMetadata, "sortType");
			
			if (sortType != null)
			{
				String sortOrder = getElementChildValueAsString(selectMetadata, "sortOrder");
				
				int order;
				// A sort with no sortOrder gets position 1; a non-numeric sortOrder makes parseInt
				// throw NumberFormatException.
				if(sortOrder!=null){
					order = Integer.parseInt(sortOrder);
				}else{
					order = 1;
				}
				
				selectBuilder.addOrderBy(exp, sortType, order);
			}
		}
		
		Collection objects = selectElement.getChild("fromItems").getChildren();
		iterator = objects.iterator();
		while (iterator.hasNext())
		{
			Element dbObject = (Element) iterator.next();
			Collection joins = dbObject.getChild("joins").getChildren();
			// A from item with no join elements goes into the comma-separated FROM list; one with
			// joins stays out of that list and appears only as join lines after it.
			if (joins.size() == 0)
			{
				String name = getElementChildValueAsString(dbObject, "name");
				String alias = getElementChildValueAsString(dbObject, "alias");
				selectBuilder.addFromItem(name, alias);
				continue;
			}

			// aplica joins
			String name = getElementChildValueAsString(dbObject, "name");
			String alias = getElementChildValueAsString(dbObject, "alias");

			// Each join element yields its own line that repeats this object's name and alias, so
			// two join elements on one object produce two lines naming the same table.
			Iterator iterator2 = joins.iterator();
			while (iterator2.hasNext())
			{
				Element join = (Element) iterator2.next();

				String joinType = XMLUtils.getAttributeAsString(join, "type");
				String joinOn = XMLUtils.getAttributeAsString(join, "on");

				selectBuilder.addJoin(name, alias, joinType, joinOn);
			}
		}

		// WHERE
		Element whereElement = selectElement.getChild("whereCriteria");

		if (whereElement != null)
		{
			// The where and having text is read from the expression child with
			// XMLUtils.getContentAsString and passed on as is; of the two, only the where text is
			// reformatted in buildSQL.
			String where = XMLUtils.getContentAsString(whereElement.getChild("expression"));
			selectBuilder.setWhere(where);
		}

		// HAVING
		Element havingElement = selectElement.getChild("havingCriteria");
		
		if (havingElement != null)
 		{
			String having = XMLUtils.getContentAsString(havingElement.getChild("expression"));

			selectBuilder.setHaving(having);
		}		
		
		return selectBuilder.buildSQL();
	}
		
	
	/**
	 * Collects clauses in any order of calls and renders them in SQL order in buildSQL;
	 * processSelectElement makes a new builder for each SELECT.
	 */
	public class SelectBuilder
	{
		private ArrayList fromItems;

		private ArrayList joins;

		private ArrayList selectItems = new ArrayList();

		private String having;

		private ArrayList groupBy;

		private String where;

		private ArrayList orderBy;

		public SelectBuilder()
		{
			fromItems = new ArrayList();
			joins = new ArrayList();
			groupBy = new ArrayList();
			orderBy = new ArrayList();
		}

		public void addFromItem(String dbObject, String alias)
		{
			StringBuffer buff = new StringBuffer();

			buff.append(dbObject);

			if (alias != null)
			{
				buff.append(" ");
				buff.append(alias);
			}

			fromItems.add(buff.toString());
		}

		public void addGroupBy(String column)
		{
			groupBy.add(column);
		}

		public void addJoin(String table, String alias, String joinType, String joinOn)
		{
			// For example type LEFT, table T, alias a and on a.id = b.id give LEFT JOIN T a ON
			// (a.id = b.id); with a null type the same input gives , T a ON (a.id = b.id).
			StringBuffer buff = new StringBuffer();

			// A join with no type was a comma-separated table.
			if (joinType == null)
			{
				buff.append(", ");
			}
			else
			{
				buff.append(joinType);
				buff.append(" JOIN ");
			}
			buff.append(table);

			if (alias != null)
			{
				buff.append(" ");
				buff.append(alias);
			}

			if (joinOn != null)
			{
				buff.append(" ON (");
				buff.append(joinOn);
				buff.append(")");
			}

			joins.add(buff.toString());
		}

		public void addOrderBy(String col, String orderType, int order)
		{
			// os itens chegam na ordem do select; cada coluna entra na posicao que sortOrder indica
			int i = 0;
			// Skips every entry whose order is lower or equal, so ties keep their arrival order:
			// with orders [1, 3], adding 2 stops at index 1 and gives [1, 2, 3], and adding
			// another 1 lands after the existing 1.
			while (i < orderBy.size() && ((OrderByCol) orderBy.get(i)).order <= order)
			{
				i++;
			}
			OrderByCol orderByCol = new OrderByCol(col, orderType);
			orderByCol.order = order;
			orderBy.add(i, orderByCol);
		}

		public void addSelectItem(String expression, String aggregate, String alias)
		{
			StringBuffer buff = new StringBuffer();

			buff.append(expression);

			// An alias that is null, empty or only spaces is left out, so the item renders as the
			// bare expression.
			if (alias != null && !"".equals(alias.trim()))
			{
				buff.append(" AS ");

				buff.append(alias);
			}

			selectItems.add(buff.toString());
		}

		public String buildSQL()
		{
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT \n");

			// ########################Campos (Select)###############################
			if (selectItems.size() == 0)
			{
				// With no select items the query selects every column.
				sql.append("        *");
			} 
			else
			{
				sql.append(buildCSV(selectItems));

			}

			// ########################Recursos(From)###############################
			sql.append(" \nFROM \n");

			sql.append(buildCSV(fromItems));

			if (joins.size() > 0)
			{
				sql.append("\n        ");

				// Join lines follow the last FROM item on new lines, indented like the list and
				// with no comma added here; a join with no type supplies its own leading comma.
				sql.append(buildStringSV(joins, "\n        "));
			}

			// ########################Criterios(Where)#############################
			if (where != null && where.length() > 0)
			{
				// Each whole-word, upper-case AND or OR starts a new indented line, so a=1 AND b=2
				// becomes a=1 followed by a line with AND b=2; the word boundaries leave words
				// such as BRAND alone.
				sql.append(" \nWHERE ");
				
				where = where.replaceAll("\\bAND\\b","\n        AND");
				
				where = where.replaceAll("\\bOR\\b","\n        OR");
				
				sql.append(where);
			}

			// ########################agrupamento(Group By)########################
			if (groupBy.size() > 0)
			{
				sql.append(" \nGROUP BY \n");

				sql.append(buildCSV(groupBy));
			}

			// ################Criterios de agrupamento(Having)#################
			if (having != null && having.length() > 0)
			{
				sql.append(" \nHAVING \n");

				sql.append(having);
			}

			// ########################ordenacao (Order By)##################
			if (orderBy.size() > 0)
			{
				// Entries are already in position order from addOrderBy, so this only converts
				// them to text.
				ArrayList orderByStr = new ArrayList();
				Iterator iterator = orderBy.iterator();
				while (iterator.hasNext())
				{
					OrderByCol orderByElement = (OrderByCol) iterator.next();
					
					orderByStr.add(orderByElement.toString());
				}

				sql.append(" \nORDER BY \n");
				
				sql.append(buildCSV(orderByStr));
			}
			
			return sql.toString();
		}

		public void setHaving(String having)
		{
			this.having = having;
		}

		public void setWhere(String where)
		{
			this.where = where;
		}

		/**
		 * Separates items with a comma and a newline and indents each by eight spaces; null or
		 * empty input gives an empty string.
		 */
		private String buildCSV(Collection collection)
		{
			if (collection == null || collection.size() == 0)
				return "";

			boolean isFirst = true;

			StringBuffer buff = new StringBuffer();

			Iterator iterator = collection.iterator();
			while (iterator.hasNext())
			{

				String string = (String) iterator.next();

				if (isFirst)
				{
					isFirst = false;
				} else
				{
					buff.append(", \n");
				}

				buff.append("        ");

				buff.append(string);

			}

			return buff.toString();
		}

		
		/**
		 * Works like buildCSV but takes the separator from the caller and adds no indentation, so
		 * the caller must indent the first item itself.
		 */
		private String buildStringSV(Collection collection,String separator)
		{
			if (collection == null || collection.size() == 0)
				return "";

			boolean isFirst = true;

			StringBuffer buff = new StringBuffer();

			Iterator iterator = collection.iterator();
			while (iterator.hasNext())
			{

				String string = (String) iterator.next();

				if (isFirst)
				{
					isFirst = false;
				} else
				{
					buff.append(separator);
				}

				buff.append(string);

			}

			return buff.toString();
		}
		
		public class OrderByCol
		{
			private String col;

			private String orderType;

			private int order;

			public OrderByCol(String col, String orderType)
			{
				this.col = col;

				this.orderType = orderType;
			}

			public String getCol()
			{
				return col;
			}

			public String getOrderType()
			{
				return orderType;
			}

			public void setCol(String col)
			{
				this.col = col;
			}

			public void setOderType(String orderType)
			{
				this.orderType = orderType;
			}

			public String toString()
			{
				// Only an exact, case-sensitive DESC is written out; any other sort type,
				// including ASC or lowercase desc, renders as the bare column, which SQL sorts
				// ascending by default.
				if ("DESC".equals(orderType))
				{
					StringBuffer buff = new StringBuffer();

					buff.append(col);

					buff.append(" ");

					buff.append(orderType);

					return buff.toString();
				}

				return col;
			}
		}
	}
}
