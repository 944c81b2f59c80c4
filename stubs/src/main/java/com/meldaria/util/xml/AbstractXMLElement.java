// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An element built by SimpleSAXParser. It knows its tag, its parent (the nearest registered
 * ancestor) and its registered children in document order.
 */
public abstract class AbstractXMLElement {

	private String tagName;
	private AbstractXMLElement parent;
	private final List<AbstractXMLElement> children = new ArrayList<AbstractXMLElement>();

	public abstract String getIdentifier();

	/**
	 * Called at the start tag, with the enclosing element (null for a root without one).
	 */
	public abstract void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException;

	/**
	 * Called at the end tag, after all children have been parsed.
	 */
	public void endElement() {
	}

	public AbstractXMLElement getParent() {
		return parent;
	}

	/**
	 * The children with that tag, in document order; empty when there are none.
	 */
	public Collection<AbstractXMLElement> getChildByName(String tagName) {
		List<AbstractXMLElement> result = new ArrayList<AbstractXMLElement>();
		for (int i = 0; i < children.size(); i++) {
			AbstractXMLElement child = children.get(i);
			if (tagName.equals(child.tagName))
				result.add(child);
		}
		return result;
	}

	/**
	 * The first child with that tag whose identifier equals identifier, or null.
	 */
	public AbstractXMLElement getChildByName(String tagName, String identifier) {
		for (int i = 0; i < children.size(); i++) {
			AbstractXMLElement child = children.get(i);
			if (tagName.equals(child.tagName) && identifier.equals(child.getIdentifier()))
				return child;
		}
		return null;
	}

	void attach(String tagName, AbstractXMLElement parent) {
		this.tagName = tagName;
		this.parent = parent;
	}

	void addChild(AbstractXMLElement child) {
		children.add(child);
	}
}
