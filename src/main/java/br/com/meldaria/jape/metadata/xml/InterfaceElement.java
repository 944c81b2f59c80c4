/*
 * Records the EJB names for an entity: bean class, local JNDI name, local home and local
 * interface, plus an optional value-object name. The values come either from an <interface>
 * element nested in <entity>, via handleElement, or from an existing EJBEntityMetadata through the
 * second constructor.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EJBEntityMetadata;
import br.com.meldaria.jape.metadata.EntityInterface;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InterfaceElement extends AbstractXMLElement implements EntityInterface
{
	private String beanClassName;
	private String jndiName;
	private String localHomeName;
	private String localObjectName;
	private String valueObjectName;

	public InterfaceElement()
	{
	}

	/**
	 * Copies four names from the metadata; valueObjectName stays null on this path.
	 */
	public InterfaceElement(EJBEntityMetadata md)
	{
		this.beanClassName = md.getBeanClass();
		this.jndiName = md.getLocalJndiName();
		this.localHomeName = md.getLocalHome();
		this.localObjectName = md.getLocalInterface();
	}

	public String getBeanClassName()
	{
		return this.beanClassName;
	}

	public String getIdentifier()
	{
		// Fixed identifier, so every instance reports the tag name rather than a per-entity key.
		return "interface";
	}

	public String getJndiName()
	{
		return this.jndiName;
	}

	public String getLocalHomeName()
	{
		return this.localHomeName;
	}

	public String getLocalObjectName()
	{
		return this.localObjectName;
	}

	public String getValueObjectName()
	{
		return this.valueObjectName;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <interface> deve ser filho direto de <entity>.");
		XMLAttributeValidator.validate(atts, "interface", "local-interface,local-home,bean-class,jndi-name");
		// vo is read but not passed to the validator, so it is null when omitted.
		this.valueObjectName = atts.getValue("vo");
		this.localObjectName = atts.getValue("local-interface");
		this.localHomeName = atts.getValue("local-home");
		this.beanClassName = atts.getValue("bean-class");
		this.jndiName = atts.getValue("jndi-name");
	}

	@Override
	public String toString()
	{
		return "[EJBInterface-> valueObjectName=" + this.valueObjectName + ",localObjectName=" + this.localObjectName + ",localHomeName="
						+ this.localHomeName + "]";
	}
}
