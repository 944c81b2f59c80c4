/*
 * Pairs a local field with a target column for one member of an <object-link> join, parsed from a
 * <link-member> element.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.LinkMember;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkMemberElement extends AbstractXMLElement implements LinkMember
{
	private String localField;
	private String targetColumn;

	public String getIdentifier()
	{
		return "link-member";
	}

	public String getLocalField()
	{
		return this.localField;
	}

	public String getTargetColumn()
	{
		return this.targetColumn;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof ObjectLinkElement))
			throw new SAXException("Estrutura de descritor inválida. <link-member> deve ser filho direto de <object-link>.");
		XMLAttributeValidator.validate(atts, "link-member", "local-field");
		this.localField = atts.getValue("local-field");
		// target-column is not passed to the validator, so it is null when omitted.
		this.targetColumn = atts.getValue("target-column");
	}
}
