// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of AbstractXMLElement from a document. Each registered tag gets an instance of
 * its class; its parent is the nearest registered ancestor. Unregistered tags are skipped, but
 * their registered descendants are still built.
 */
public class SimpleSAXParser {

	private final Map<String, Class<?>> classesByTag = new HashMap<String, Class<?>>();
	private final Set<String> requiredTags = new HashSet<String>();
	private AbstractXMLElement root;

	public void registryXMLElementClass(String tag, Class<?> cls) {
		registryXMLElementClass(tag, cls, false);
	}

	/**
	 * @param required when true, a parsed document must contain this tag at least once.
	 */
	public void registryXMLElementClass(String tag, Class<?> cls, boolean required) {
		classesByTag.put(tag, cls);
		if (required)
			requiredTags.add(tag);
		else
			requiredTags.remove(tag);
	}

	public void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parse(in, null);
	}

	/**
	 * Parses the document. Its top registered element gets parentOfRoot as parent and is added
	 * to its children.
	 */
	public void parse(InputStream in, AbstractXMLElement parentOfRoot) throws ParserConfigurationException, SAXException, IOException {
		root = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
			// a parser without these features reads the document as it is
		}
		Handler handler = new Handler(parentOfRoot);
		factory.newSAXParser().parse(in, handler);
		root = handler.root;
	}

	/**
	 * The top registered element of the last parse.
	 */
	public AbstractXMLElement getRoot() {
		return root;
	}

	private class Handler extends DefaultHandler {
		private final AbstractXMLElement parentOfRoot;
		private final List<AbstractXMLElement> open = new ArrayList<AbstractXMLElement>();
		private final Set<String> seen = new HashSet<String>();
		AbstractXMLElement root;

		Handler(AbstractXMLElement parentOfRoot) {
			this.parentOfRoot = parentOfRoot;
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			String tag = qName != null && qName.length() > 0 ? qName : localName;
			Class<?> cls = classesByTag.get(tag);
			if (cls == null) {
				open.add(null);
				return;
			}
			AbstractXMLElement element;
			try {
				element = (AbstractXMLElement) cls.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new SAXException("Não foi possível criar o elemento '" + tag + "' (" + cls.getName() + ").", e);
			}
			AbstractXMLElement parent = null;
			for (int i = open.size() - 1; i >= 0 && parent == null; i--)
				parent = open.get(i);
			boolean top = parent == null;
			if (top)
				parent = parentOfRoot;
			element.attach(tag, parent);
			element.handleElement(atts, parent);
			if (parent != null)
				parent.addChild(element);
			if (top && root == null)
				root = element;
			seen.add(tag);
			open.add(element);
		}

		public void endElement(String uri, String localName, String qName) {
			AbstractXMLElement element = open.remove(open.size() - 1);
			if (element != null)
				element.endElement();
		}

		public void endDocument() throws SAXException {
			for (Iterator<String> ite = requiredTags.iterator(); ite.hasNext();) {
				String tag = ite.next();
				if (!seen.contains(tag))
					throw new SAXException("Elemento obrigatório '" + tag + "' não encontrado.");
			}
		}
	}
}
