package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ValueObjectMetaData;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe que encapsula o <code>value-object</code> do descritor xml e implementa a interface <code>ValueObjectMetaData</code>.
 * Representa uma entidade de objetos de valor.
 * 
 */
public class ValueObjectElement extends AbstractXMLElement implements ValueObjectMetaData {
	private String className;
	private String name;

	/**
	 * @see br.com.meldaria.jape.metadata.ValueObjectMetaData#getClassName()
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @see com.meldaria.util.xml.XMLElement#getIdentifier()
	 */
	public String getIdentifier() {
		// The identifier is the name attribute, so several value-object elements are told apart by
		// name rather than by the fixed tag.
		return name;
	}

	/**
	 * @see br.com.meldaria.jape.metadata.ValueObjectMetaData#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.meldaria.util.xml.XMLElement#handleElement(Attributes, AbstractXMLElement)
	 */
	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException("Estrutura de descritor inválida. <value-object> deve ser filho direto de <entity>.");
		}

		XMLAttributeValidator.validate(atts, "value-object", "name,class");

		name = atts.getValue("name");
		className = atts.getValue("class");
	}
}
