/*
 * Names one field that makes up an entity key, read from the field attribute of a <key-member>
 * element placed directly under <entity-key>.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityKeyMember;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class KeyMemberElement extends AbstractXMLElement implements EntityKeyMember
{
	private String field;

	public String getFieldName()
	{
		return this.field;
	}

	public String getIdentifier()
	{
		// The field name doubles as the identifier, so two members naming the same field share one
		// identifier.
		return this.field;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityKeyElement))
			throw new SAXException("Estrutura de descritor inválida. <key-member> deve ser filho direto de <entity-key>.");
		XMLAttributeValidator.validate(atts, "key-member", "field");
		this.field = atts.getValue("field");
	}

	@Override
	public String toString()
	{
		return "[EntityKeyMember-> field=" + this.field + "]";
	}
}
