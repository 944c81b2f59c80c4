package br.com.meldaria.jape.querybuilder;

import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Lê um SELECT (ou uma UNION de SELECTs) e entrega as suas partes.
 */
public class QueryParser {

	private PlainSelect plainSelect;

	private Union union;

	public void eval(String sql) throws Exception {
		// Anything that parses to a statement other than a SELECT fails here with
		// ClassCastException.
		SelectBody body = ((Select) new CCJSqlParserManager().parse(new StringReader(sql))).getSelectBody();
		if (body instanceof Union) {
			union = (Union) body;
		} else {
			plainSelect = (PlainSelect) body;
		}
	}

	/**
	 * Os PlainSelects de uma UNION, ou null quando o comando não é uma UNION.
	 */
	public Collection getUnion() {
		return union == null ? null : union.getPlainSelects();
	}

	/**
	 * For a UNION only union is set, so this and the getters below throw NullPointerException
	 * then.
	 */
	public Collection getSelectItens() {
		return plainSelect.getSelectItems();
	}

	/**
	 * Só o item do FROM: as tabelas juntadas vêm de getJoins().
	 */
	public Collection getFromItens() {
		// Null when the SELECT has no FROM, not an empty list.
		return plainSelect.getFromItem() == null ? null : Collections.singletonList(plainSelect.getFromItem());
	}

	public Expression getWhere() {
		return plainSelect.getWhere();
	}

	public Collection getGroupBy() {
		return plainSelect.getGroupByColumnReferences();
	}

	public Expression getHaving() {
		return plainSelect.getHaving();
	}

	public Collection getOrderBy() {
		return plainSelect.getOrderByElements();
	}

	public Collection getJoins() {
		return plainSelect.getJoins();
	}
}
