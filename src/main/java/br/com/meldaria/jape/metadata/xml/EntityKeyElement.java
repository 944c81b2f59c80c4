/*
 * Represents an <entity-key> element. Its members are the key-member children, fetched on the
 * first getMembers call and then cached. Its generator is supplied from outside, by
 * EntityElement's prepareMetaData.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import com.meldaria.util.xml.AbstractXMLElement;

import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityKeyElement extends AbstractXMLElement implements EntityKey {

	private Collection members;
	private EntityKeyGenerator generator;

	public String getIdentifier() {
		return "entity-key";
	}

	public EntityKeyGenerator getKeyGenerator() {
		return generator;
	}

	/**
	 * The cache is filled once, so key-member children added after the first call are not
	 * reflected.
	 */
	public Collection getMembers() {
		if (members == null)
			members = getChildByName("key-member");
		return members;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {
		
		// Only the parent is checked; this element reads no attributes of its own.
		if (!(parent instanceof EntityElement))
			throw new SAXException("Estrutura de descritor inválida. <entity-key> deve ser filho direto de <entity>.");
	}

	public void setEntityKeyGenerator(EntityKeyGenerator generator) {
		this.generator = generator;
	}
	
	/**
	 * Calls getMembers, so printing the key before its children exist would cache the members too
	 * early.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("[EntityKeyImpl-> \n");
		buf.append(generator);
		buf.append("\n");
		Iterator ite = getMembers().iterator();
		while(ite.hasNext()) {
			buf.append(ite.next());
			buf.append("\n");
		}
		buf.append("]");
		return buf.toString();
	}
	
}
