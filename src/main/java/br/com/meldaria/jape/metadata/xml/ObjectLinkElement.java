/*
 * Describes a join from the enclosing entity to a target object, read from an <object-link>
 * element. The join kind is kept as a numeric code. The member column pairs are not stored in this
 * class; they are fetched from the base element's children named link-member.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.LinkMember;
import br.com.meldaria.jape.metadata.ObjectLink;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ObjectLinkElement extends AbstractXMLElement implements ObjectLink
{
	private String targetObject;
	private int type;

	public void addMember(LinkMember member)
	{
	}

	public String getIdentifier()
	{
		return this.targetObject;
	}

	public Collection getMembers()
	{
		// Returns the <link-member> children collected by the base element, so members exist only
		// when nested inside this element in the XML.
		return super.getChildByName("link-member");
	}

	public String getTargetObject()
	{
		return this.targetObject;
	}

	public int getType()
	{
		return this.type;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <object-link> deve ser filho direto de <entity>.");
		XMLAttributeValidator.validate(atts, "object-link", "target,type");
		this.targetObject = atts.getValue("target");
		String strType = atts.getValue("type");
		// "inner" maps to 0 and "left" to 1; any other value, including a different letter case,
		// fails parsing.
		if (strType.equals("inner"))
			this.type = 0;
		else if (strType.equals("left"))
			this.type = 1;
		else
			throw new SAXException("Elemento 'object-link' com atributo 'type' inválido (inner|left): " + strType);
	}
}
