/*
 * Round-trips SQL through QueryObject: getXML parses a query into an element with a "query" child
 * and an "outline" tree, and getSQL formats the query child back into indented SQL after a header
 * comment. The last test checks that ExpressionVarPlaceHolder turns variables into quoted tokens
 * and back.
 */
package br.com.meldaria.jape.querybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

public class QueryObjectTest {

	@Test
	public void selectGoesToXmlAndBackToSql() throws Exception {
		QueryObject q = new QueryObject();
		Element xml = q.getXML("SELECT C.NOME, SUM(P.VLRTOT) AS TOTAL FROM CLIENTE C"
				+ " INNER JOIN PEDIDO P ON (P.CODCLI = C.CODCLI) LEFT JOIN NOTA N ON (N.NUPED = P.NUPED)"
				+ " WHERE C.CODCLI = :codcli AND P.DTPED > $D{inicio} AND P.NUPED IN (SELECT I.NUPED FROM ITEM I WHERE I.QTD > 1)"
				+ " GROUP BY C.NOME HAVING SUM(P.VLRTOT) > 100 ORDER BY C.NOME DESC, 2");
		// Each select, from and order item goes on its own line with eight spaces; the
		// sub-select's alias gains AS; and ORDER BY position 2 comes back as the second select
		// expression, SUM(P.VLRTOT).
		assertEquals("/* Gerada pelo MeldariaW QueryBuilder */\nSELECT \n        C.NOME, \n        SUM(P.VLRTOT) AS TOTAL \n"
				+ "FROM \n        CLIENTE C\n        INNER JOIN PEDIDO P ON (P.CODCLI = C.CODCLI)\n        LEFT JOIN NOTA N ON (N.NUPED = P.NUPED) \n"
				+ "WHERE C.CODCLI = :codcli \n        AND P.DTPED > $D{inicio} \n        AND P.NUPED IN (SELECT I.NUPED FROM ITEM AS I WHERE I.QTD > 1) \n"
				+ "GROUP BY \n        C.NOME \nHAVING \nSUM(P.VLRTOT) > 100 \nORDER BY \n        C.NOME DESC, \n        SUM(P.VLRTOT)",
				q.getSQL(xml.getChild("query")));
		xml = q.getXML("SELECT P.NUPED, P.CODCLI, P.VLRTOT FROM PEDIDO P ORDER BY P.VLRTOT DESC, P.NUPED DESC, P.CODCLI DESC");
		// Several ORDER BY items keep their order and their DESC.
		assertTrue(q.getSQL(xml.getChild("query")).endsWith("\nORDER BY \n        P.VLRTOT DESC, \n        P.NUPED DESC, \n        P.CODCLI DESC"));
		// A star may stand beside a named column.
		assertTrue(q.getSQL(q.getXML("SELECT *, P.NUPED FROM PEDIDO P").getChild("query")).endsWith("\nSELECT \n        *, \n        P.NUPED \nFROM \n        PEDIDO P"));
	}

	@Test
	public void commaJoinsAndFunctionsWithoutArgumentsComeBack() throws Exception {
		QueryObject q = new QueryObject();
		Element xml = q.getXML("SELECT A.X, count(*) FROM A, B B1 WHERE A.Y = B1.Y");
		// The comma-joined table comes back on its own line, led by the comma, and count(*) keeps
		// its star.
		assertTrue(q.getSQL(xml.getChild("query")).endsWith("\nSELECT \n        A.X, \n        count(*) \nFROM \n        A\n        , B B1 \n"
				+ "WHERE A.Y = B1.Y"));
	}

	@Test
	public void subSelectIsAChildSelectReferencedByItsCriteria() throws Exception {
		Element xml = new QueryObject().getXML("SELECT A.X FROM A WHERE A.Y IN (SELECT B.Y FROM B)");
		Element select = xml.getChild("query").getChild("select");
		String subId = select.getChild("subSelects").getChild("select").getAttributeValue("id");
		// One id links the child select, the where criteria's reference and the outline node
		// beneath the main select.
		assertEquals(subId, select.getChild("whereCriteria").getChild("subSelectsRefs").getChild("ref").getAttributeValue("refId"));
		assertEquals(subId, xml.getChild("outline").getChild("node").getChild("node").getAttributeValue("id"));
	}

	@Test
	public void unionKeepsEachSelectUnderAUnionNode() throws Exception {
		QueryObject q = new QueryObject();
		Element xml = q.getXML("SELECT A.X FROM A UNION SELECT B.X FROM B WHERE B.Z = :z");
		Element union = xml.getChild("outline").getChild("node");
		// The outline puts a union node over one node per select.
		assertEquals("União", union.getAttributeValue("label"));
		assertEquals(2, union.getChildren("node").size());
		// UNION sits between blank lines, and the second select keeps its :z parameter.
		assertTrue(q.getSQL(xml.getChild("query")).endsWith("\n        A\n\nUNION\n\nSELECT \n        B.X \nFROM \n        B \nWHERE B.Z = :z"));
	}

	@Test
	public void eachVariableGetsItsOwnPlaceHolderAndComesBack() {
		String sql = "A = :ab OR B = :a OR C = :a AND D = $N{x} AND E IN ($T{y}) AND F LIKE '%:z%'";
		ExpressionVarPlaceHolder holder = new ExpressionVarPlaceHolder();
		String valid = holder.removeVars(sql);
		// Each variable, ":name" or "$X{...}", becomes a quoted token with a running index from 0,
		// so the two ":a" get distinct tokens, and "$" turns into "?"; ":z" inside a string
		// literal is left alone.
		assertEquals("A = ':ab0' OR B = ':a1' OR C = ':a2' AND D = '?N{x}3' AND E IN ('?T{y}4') AND F LIKE '%:z%'", valid);
		// insertVars must restore the exact original text.
		assertEquals(sql, holder.insertVars(valid));
	}
}
