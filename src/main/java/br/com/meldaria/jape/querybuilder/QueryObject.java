/*
 * Pairs an SQL-to-XML processor with an XML-to-SQL processor. getXML parses SQL text into a JDOM
 * element, and getSQL renders a query element back into SQL. main runs one such round trip on a
 * sample query and prints both the XML and the rebuilt SQL.
 */
package br.com.meldaria.jape.querybuilder;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class QueryObject {
	private SQLtoXMLProcessor toXMLHelper;
	private XMLtoSQLProcessor toSQLHelper;
	
	/**
	 * Both processors are created once and reused by every call on this instance.
	 */
	public QueryObject(){
		toXMLHelper = new SQLtoXMLProcessor();
		toSQLHelper = new XMLtoSQLProcessor();	
	}
	
	public String getSQL(Element queryElement){
		return toSQLHelper.process(queryElement);
	}
	
	public Element getXML(String sql) throws Exception{
		return toXMLHelper.process(sql);
	}
	
	public static void main(String[] args){
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("PAR.NOMEPARC AS PARC, ");
        sql.append("MAX(ITE.TEMPGASTO) ");
        sql.append("FROM  ");
        sql.append("TCSITE ITE  ");
        sql.append("INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
        sql.append("INNER JOIN TGFPAR PAR ON (PAR.CODPARC = OSE.CODPARC) ");
        sql.append("WHERE  ");
        sql.append("PAR.CODPARC = 647 ");
        sql.append("GROUP BY PAR.NOMEPARC ");
        sql.append("HAVING MAX(ITE.TEMPGASTO) > ? ");
        sql.append("ORDER BY PAR.NOMEPARC DESC, ITE.TEMPGASTO");

        QueryObject q = new QueryObject();
        try{
        Element qElement = q.getXML(sql.toString());
        XMLUtils.printFromDebug(qElement);
        System.out.println("\n\n");
        // getSQL is given the query child of the parsed result, not the root element that getXML
        // returned.
        System.out.println(q.getSQL(qElement.getChild("query")));
        }catch(Exception e){
            e.printStackTrace();
        }


    }

}
