/*
 * Keeps the expression attribute of an <entity-criteria> element. EntityElement picks it up as the
 * entity's criteria when that element ends.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityCriteria;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityCriteriaElement extends AbstractXMLElement implements EntityCriteria {
	
	private String expression;
	
	public String getExpression() {
		return expression;
	}
	
	public String getIdentifier() {
		return "entity-criteria";
	}
	
	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {
		
		// The parent is checked before validation, so misplaced criteria fail without their
		// attributes being checked.
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <entity-criteria> deve ser filho direto de <entity>.");
		
		XMLAttributeValidator.validate(atts, "entity-criteria", "expression");
		expression = atts.getValue("expression");
	}

}
