// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLAttributeValidator {

	/**
	 * Fails when any attribute of the comma-separated list is missing from atts.
	 */
	public static void validate(Attributes atts, String elementName, String requiredAttrsCsv) throws SAXException {
		String[] names = requiredAttrsCsv.split(",");
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if (name.length() > 0 && atts.getValue(name) == null)
				throw new SAXException("Elemento '" + elementName + "' sem o atributo obrigatório '" + name + "'.");
		}
	}
}
