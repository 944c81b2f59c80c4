/*
 * Describes a relation from an entity to another entity, parsed from a <reference> element
 * directly under <entity>. handleElement reads names and options, then turns the load-policy,
 * cascade and relation-type strings into numeric codes through the private builders. Link members
 * are read back from child elements named ref-link. After parsing, callers may attach named
 * parameters and replace the criteria.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReferenceElement extends AbstractXMLElement implements EntityReference
{
	/**
	 * Free-form values set through putParameter; parsing never fills it.
	 */
	private Map parameters = new HashMap();
	private String condition;
	private String criteria;
	private String elementName;
	private String entityName;
	private String mapKey;
	private String mapType;
	private String name;
	private String providerName;
	private String sortedBy;
	private String description;
	private String voName;
	private boolean forceOneToOneCardinality;
	private boolean lazyLoad;
	private boolean nullable;
	/**
	 * Bit set built by buildCascade: delete 1, update 2, insert 4.
	 */
	private int cascade;
	private int loadPeriod;
	/**
	 * once 0, always 1, cascade 2, periodicaly 3; loadPeriod is set only for 3.
	 */
	private int loadPolicy;
	/**
	 * one-to-one 0, one-to-many 1.
	 */
	private int relationType;

	public void addMember(ReferenceLink member)
	{
	}

	public int getCascade()
	{
		return this.cascade;
	}

	public String getCondition()
	{
		return this.condition;
	}

	public String getElementName()
	{
		return this.elementName;
	}

	public String getIdentifier()
	{
		return this.name;
	}

	public int getLoadPeriod()
	{
		return this.loadPeriod;
	}

	public int getLoadPolicy()
	{
		return this.loadPolicy;
	}

	public String getMapKey()
	{
		return this.mapKey;
	}

	public String getMapType()
	{
		return this.mapType;
	}

	public Collection getMembers()
	{
		// Reads the ref-link children kept by the base element, so members come from the XML
		// nesting.
		return super.getChildByName("ref-link");
	}

	public String getName()
	{
		return this.name;
	}

	public String getProviderName()
	{
		return this.providerName;
	}

	public int getRelationType()
	{
		return this.relationType;
	}

	public String getSortedBy()
	{
		return this.sortedBy;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getTargetEntity()
	{
		return this.entityName;
	}

	public String getValueObjectName()
	{
		return this.voName;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <reference> deve ser filho direto de <entity>.");

		XMLAttributeValidator.validate(atts, "reference", "name,entity-name,relation-type");
		this.name = atts.getValue("name");
		this.entityName = atts.getValue("entity-name");
		this.voName = atts.getValue("vo-name");
		this.providerName = atts.getValue("provider");
		this.elementName = atts.getValue("element-name");
		// Boolean.valueOf is true only for "true" in any letter case, so missing flags give false.
		this.lazyLoad = Boolean.valueOf(atts.getValue("lazy-load")).booleanValue();
		this.forceOneToOneCardinality = Boolean.valueOf(atts.getValue("force-one-to-one")).booleanValue();

		// Options
		this.sortedBy = StringUtils.getEmptyAsNull(atts.getValue("sorted-by"));
		this.description = StringUtils.getEmptyAsNull(atts.getValue("description"));
		this.criteria = StringUtils.getEmptyAsNull(atts.getValue("criteria"));
		this.mapKey = StringUtils.getEmptyAsNull(atts.getValue("map-key"));
		this.mapType = StringUtils.getEmptyAsNull(atts.getValue("map-type"));
		this.condition = StringUtils.getEmptyAsNull(atts.getValue("condition"));
		// Read now but checked last, so an invalid load-policy or cascade is reported before an
		// invalid relation-type.
		String strRelationType = atts.getValue("relation-type");
		this.nullable = new Boolean(atts.getValue("nullable")).booleanValue();
		// An absent load-policy arrives as null and becomes "always".
		buildLoadPolicy(atts.getValue("load-policy"));
		buildCascade(atts.getValue("cascade"));
		if (strRelationType.equals("one-to-one"))
			this.relationType = 0;
		else if (strRelationType.equals("one-to-many"))
			this.relationType = 1;
		else
			throw new SAXException("Elemento 'reference' com atributo 'relation-type' inválido (one-to-one|one-to-many): " + strRelationType);
	}

	public boolean isForceOneToOneCardinality()
	{
		return this.forceOneToOneCardinality;
	}

	public boolean isLazyLoad()
	{
		return lazyLoad;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public static void main(String[] args)
	{
		final ReferenceElement elem = new ReferenceElement();
		try
		{
			elem.buildCascade("insert");
			// Prints 100, the binary form of the insert bit 4.
			System.out.println(Integer.toBinaryString(elem.cascade));
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getCriteria()
	{
		return criteria;
	}

	public Object getParameter(String name)
	{
		return parameters.get(name);
	}

	public void putParameter(String name, Object value)
	{
		parameters.put(name, value);
	}

	public Map getParameters()
	{
		// Returns the field's own map, so changes made through it show up in getParameter.
		return parameters;
	}

	public void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	public String toString()
	{
		return "[EntityReference-> name=" + this.name + ",targetEntity=" + this.entityName + ",relationType=" + this.relationType + ",vo-name="
						+ this.voName + "]";
	}

	private void buildCascade(String strCascade) throws SAXException
	{
		if (strCascade == null || strCascade.length() == 0)
			return;
		// Tokens are not trimmed, and StringTokenizer skips empty tokens. "delete,update" gives 3
		// and "delete,,insert" gives 5, but "delete, insert" fails on " insert".
		final StringTokenizer tokenizer = new StringTokenizer(strCascade, ",");
		while (tokenizer.hasMoreTokens())
		{
			String cascadeType = tokenizer.nextToken();
			// Each match is ORed into the current value, which starts at 0 for a new element.
			if (cascadeType.equals("delete"))
				cascade |= 1;
			else if (cascadeType.equals("update"))
				cascade |= 2;
			else if (cascadeType.equals("insert"))
				cascade |= 4;
			else
				throw new SAXException("Tipo de cascade desconhecido (delete|update|insert): " + cascadeType);
		}
	}

	private void buildLoadPolicy(String policy) throws SAXException
	{
		// Null, empty or "always" all map to 1.
		if (policy == null || policy.length() == 0 || policy.equals("always"))
			loadPolicy = 1;
		else if (policy.equals("once"))
			loadPolicy = 0;
		else if (policy.equals("cascade"))
			loadPolicy = 2;
		else if (policy.startsWith("periodicaly:"))
		{
			loadPolicy = 3;
			try
			{
				// Parses the text after the first colon, so "periodicaly:30" gives loadPeriod 30.
				// "periodicaly:" or "periodicaly:x" is rethrown as a SAXException with the
				// NumberFormatException as its cause.
				loadPeriod = Integer.valueOf(policy.substring(policy.indexOf(':') + 1)).intValue();
			}
			catch (final NumberFormatException e)
			{
				final SAXException ex = new SAXException("Atributo load-policy com tipo inválido: " + policy);
				ex.initCause(e);
				throw ex;
			}
		}
		else
			throw new SAXException("Atributo load-policy com tipo inválido: " + policy);
	}
}
