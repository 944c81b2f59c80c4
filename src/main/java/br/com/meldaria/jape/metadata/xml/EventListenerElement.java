/*
 * Reads an <event-listener> element: a required class name and an optional comma-separated list of
 * methods to include or to exclude. Each list becomes a map whose keys are the method names and
 * whose values are all null. The listener instance is not created here; it is stored later through
 * setListenerInstance.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EventListener;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventListenerElement extends AbstractXMLElement implements EventListener {

	private PersistenceEventListener listener;
	private String className;
	
	/**
	 * Null unless exclude-methods is given and include-methods is not.
	 */
	Map excludeMethods;
	
	/**
	 * Null unless include-methods is given.
	 */
	Map includeMethods;
	
	public String getClassName() {
		return className;
	}
	
	public Map getExcludeMethods() {
	    return excludeMethods;
	}
	
	public String getIdentifier() {
		return "event-listener";
	}

	public Map getIncludeMethods() {
	    return includeMethods;
	}

	public PersistenceEventListener getListenerInstance() {
		return listener;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {
		
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <event-listener> deve ser filho direto de <entity>.");
		
		XMLAttributeValidator.validate(atts, "event-listener", "class");
		className = atts.getValue("class");
		
		String excludeMethodsList = StringUtils.getEmptyAsNull(atts.getValue("exclude-methods"));
		String includeMethodsList = StringUtils.getEmptyAsNull(atts.getValue("include-methods"));
		
		// An include list takes precedence. When both lists are given, the exclude list is ignored
		// and excludeMethods stays null.
		if (includeMethodsList != null) {
		    includeMethods = buildMethodsMap(includeMethodsList);
		} else if (excludeMethodsList != null) {
		    excludeMethods = buildMethodsMap(excludeMethodsList);
		}
	}
	
	public void setListenerInstance(PersistenceEventListener l) {
		listener = l;
	}
	
	/**
	 * "insert,update" gives {insert=null, update=null}. Empty tokens are skipped, duplicates
	 * collapse, and tokens are not trimmed, so " update" keeps its space.
	 */
	private Map buildMethodsMap(String methodsList) {
	    StringTokenizer tokenizer = new StringTokenizer(methodsList, ",");
	    Map result = new HashMap();
	    while (tokenizer.hasMoreTokens()) {
	        result.put(tokenizer.nextToken(), null);
	    }
	    return result;
	}

}
