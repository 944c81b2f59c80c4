/*
 * Holds the generator class name and the key member named by a <key-generator> element inside
 * <entity-key>. handleElement rejects any other parent and fills both values from the element's
 * attributes.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class KeyGeneratorElement extends AbstractXMLElement implements EntityKeyGenerator
{
	private String className;
	private String keyMember;

	public String getGeneratorClass()
	{
		return this.className;
	}

	public KeyGenerator getGeneratorInstance()
	{
		return null;
	}

	public String getIdentifier()
	{
		// Constant identifier equal to the element's tag name.
		return "key-generator";
	}

	public String getKeyMember()
	{
		return this.keyMember;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityKeyElement))
			throw new SAXException("Estrutura de descritor inválida. <key-generator> deve ser filho direto de <entity-key>.");
		XMLAttributeValidator.validate(atts, "key-generator", "class,key-member");
		this.className = atts.getValue("class");
		this.keyMember = atts.getValue("key-member");
	}

	@Override
	public String toString()
	{
		return "[EntityKeyGenerator-> generatorClass=" + this.className + ",keyMember=" + this.keyMember + "]";
	}
}
