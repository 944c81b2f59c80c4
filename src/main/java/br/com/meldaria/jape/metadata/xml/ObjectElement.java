package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe que representa um objeto de uma entidade 
 */
public class ObjectElement extends AbstractXMLElement implements EntityObject
{
	/**
	 * Keyed by field name; adding a second field with the same name replaces the first.
	 */
	private Map fields = new HashMap();
	private String name;
	private String table;
	private boolean isMain;

	/**
	 * Método para adicionar um campo a um objeto
	 * 
	 * @param EntityField field
	 */
	public void addField(EntityField field)
	{
		fields.put(field.getName(), field);
	}

	/**
	 * Método para retornar um campo do objeto pelo nome
	 * 
	 * @param String fieldName
	 */
	public EntityField getField(String fieldName)
	{
		return (EntityField) fields.get(fieldName);
	}

	/**
	 * Método para retornar um Map de campos de um objeto
	 * 
	 * @return Map
	 */
	public Map getFields()
	{
		return fields;
	}

	public String getIdentifier()
	{
		return name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Método para retornar um objeto pai do XML 
	 * 
	 * @return EntityMetaData
	 */
	public EntityMetaData getParentObject()
	{
		// The cast holds because handleElement accepts only an EntityElement as parent.
		return (EntityMetaData) getParent();
	}

	public String getTable()
	{
		return table;
	}

	/**
	 * Método responsável por trabalhar com os dados do XML
	 */
	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException
	{
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <object> deve ser filho direto de <entity>.");
		XMLAttributeValidator.validate(atts, "object", "name,table");
		this.name = atts.getValue("name");
		this.table = atts.getValue("table");
	}

	public boolean isMain()
	{
		return isMain;
	}

	public void setMain(boolean isMain)
	{
		this.isMain = isMain;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("[EntityObject-> ");
		buf.append("name=");
		buf.append(name);
		buf.append(",table=");
		buf.append(table);
		buf.append("\n");
		// HashMap order, so fields are printed in no particular order.
		for (Iterator ite = fields.entrySet().iterator(); ite.hasNext();)
		{
			buf.append(((Map.Entry) ite.next()).getValue());
			buf.append("\n");
		}
		buf.append("]");
		return buf.toString();
	}
}
