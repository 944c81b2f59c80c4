// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * JDOM element helpers.
 */
public class XMLUtils {

	/**
	 * The attribute's value, or null when e or the attribute is absent.
	 */
	public static String getAttributeAsString(Element e, String name) {
		return e == null ? null : e.getAttributeValue(name);
	}

	/**
	 * The element's text content, or null when e is null.
	 */
	public static String getContentAsString(Element e) {
		return e == null ? null : e.getValue();
	}

	/**
	 * Prints e as indented XML on standard output.
	 */
	public static void printFromDebug(Element e) throws IOException {
		new XMLOutputter(Format.getPrettyFormat()).output(e, System.out);
		System.out.flush();
	}
}
