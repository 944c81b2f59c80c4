/*
 * removeVars replaces the variables in an SQL string, the $N{…}, $T{…} and $D{…} expressions and
 * the :name or :alias.field parameters, with numbered quoted placeholders and records each one.
 * insertVars later puts the recorded originals back. Each removeVars call resets the map and the
 * counter, so insertVars can restore only the latest call's variables.
 */
package br.com.meldaria.jape.querybuilder;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Esta classe insere/remove Place holders para variaveis do jape dentro de 
 * expressoes.
 *
 */
public class ExpressionVarPlaceHolder {
	private Map vars;
	private int index;
	
	public String insertVars(String xml){
		// Decoding &apos; first lets the quoted placeholders match the pattern below.
		xml = StringUtils.replaceString(xml, "&apos;", "'");
		String xmlStr = new String(xml);
		Pattern pattern = Pattern.compile("'((\\?(N|T|D)\\{.+?\\}[0-9]+)|((:\\b\\w+(\\.\\w+)?\\b)))'" , Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xml);
        while (matcher.find()) {
        	 String placeHolder = (String) vars.get(matcher.group());
        	 if (placeHolder != null) {
                 xmlStr = StringUtils.replaceString(xmlStr, matcher.group(), placeHolder);
        	 }
         }
        return xmlStr;
	}
	
    
    public String removeVars(String sql) {
       index = 0;
       vars = new HashMap();
       StringBuffer validSql = new StringBuffer(); 
       // The lookarounds skip variables already wrapped in quotes, optionally with %, such as
       // '%:name%'.
       Pattern pattern = Pattern.compile("(?<!'%?)((\\$(N|T|D)\\{.+?\\})|(:\\b\\w+(\\.\\w+)?\\b))(?!%?')" , Pattern.CASE_INSENSITIVE);
       Matcher matcher = pattern.matcher(sql);
       
       while (matcher.find()) {
    	   String var = matcher.group();
    	   String placeHolder = nextPlaceHolder(var);
    	   vars.put(placeHolder, var);
    	   matcher.appendReplacement(validSql, Matcher.quoteReplacement(placeHolder));
       }
       matcher.appendTail(validSql);
       return validSql.toString();
    } 
    
    private String nextPlaceHolder(String var){
    	StringBuffer placeHolder = new StringBuffer();
    	placeHolder.append("'");
    	// For example, "$N{x}" taken as the first variable becomes "'?N{x}0'".
    	placeHolder.append(var.replace('$', '?'));
    	placeHolder.append(index);
    	placeHolder.append("'");
    	index++;
    	return placeHolder.toString();
    }
}
