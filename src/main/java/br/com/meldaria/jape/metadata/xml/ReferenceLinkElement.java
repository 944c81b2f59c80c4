package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ReferenceLink;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.math.BigDecimal;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe que encapsula meta dados referentes a uma (i.e., relacionamento
 * de 1 para muitos ou muitos para 1) chave estrangeira em um relacionamento.
 * <br/>Se este vínculo for implementado  através de um campo literal (ou seja, <code>getLocalField</code>
 * no descritor é uma String iniciada por <tt>literal:</tt>)
 * a implementação também valida este literal e carrega o seu valor com o tipo declarado,
 * ou seja, se for um número este será carregado como <code>BigDecimal</code>,
 * uma string como <code>String</code>.
 *
 */
public class ReferenceLinkElement extends AbstractXMLElement implements ReferenceLink {
	/**
	 * Holds the parsed literal, a BigDecimal for "number" and a trimmed String for "string"; stays
	 * null when local-field is a plain field name.
	 */
	private Object literalLocalValue;
	private String localField;
	private String targetField;
	/**
	 * True unless the mandatory attribute is exactly "N", so an absent attribute or any other
	 * value counts as mandatory.
	 */
	private boolean mandatory;

	/**
	 * @see com.meldaria.util.xml.XMLElement#getIdentifier()
	 */
	public String getIdentifier() {
		return "ref-link";
	}

	/**
	 * @see br.com.meldaria.jape.metadata.ReferenceLink#getLiteralLocalValue()
	 */
	public Object getLiteralLocalValue() {
		return literalLocalValue;
	}

	/**
	 * Campo ou literal local pelo qual a entidade relaciona com a <i>entidade destino</i> através de seu campo alvo <code>getTargetField</code>
	 * @return String representando o campo ou literal local
	 * @see br.com.meldaria.jape.metadata.ReferenceLink#getLocalField()
	 */
	public String getLocalField() {
		return localField;
	}

	/**
	 * @return String identificando o campo da <i>entidade destino</i> que possui o conteudo correspondente
	 * a <code>getLocalField</code>
	 * @see br.com.meldaria.jape.metadata.ReferenceLink#getTargetField()
	 */
	public String getTargetField() {
		return targetField;
	}

	/**
	 * @see com.meldaria.util.xml.XMLElement#handleElement(Attributes, AbstractXMLElement)
	 */
	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof ReferenceElement)) {
			throw new SAXException("Estrutura de descritor inválida. <ref-link> deve ser filho direto de <reference>.");
		}

		XMLAttributeValidator.validate(atts, "ref-link", "local-field");

		localField = atts.getValue("local-field");
		targetField = atts.getValue("target-field");
		mandatory = !"N".equals(atts.getValue("mandatory"));

		boolean temTargetField = targetField != null && targetField.trim().length() > 0;

		// A literal must name its target explicitly, because after processLiteral localField is
		// null and could not serve as the default target.
		if (localField.startsWith("literal:")) {
			if (!temTargetField) {
				throw new SAXException("<ref-link>: Quando local-field for literal, target-field é obrigatório.");
			}
			processLiteral();
		}

		// Without a non-blank target-field the link joins on a field of the same name in the
		// target entity.
		if (!temTargetField) {
        	targetField = localField;
        }
	}

	/**
	 * @see br.com.meldaria.jape.metadata.ReferenceLink#isMandatory()
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Parses "literal:type:value", for example "literal:number:10" gives BigDecimal 10. The
	 * tokenizer splits on every colon, so any text after a third colon is dropped.
	 */
	private void processLiteral() throws SAXException {
		StringTokenizer tok = new StringTokenizer(localField, ":");

		if (tok.countTokens() < 3) {
			throw new SAXException("<ref-link>: Formato de local-field literal inválido: " + localField);
		}

		tok.nextToken();
		String literalType = tok.nextToken();
		String value = tok.nextToken();

		if (value == null || value.trim().length() == 0) {
			throw new SAXException("<ref-link>: local-field literal com valor nulo ou vazio.");
		}

		// Surrounding spaces are dropped before conversion, so " 10 " parses as a number.
		value = value.trim(); //Melhor não confiar no XML...

		if (literalType.equals("number")) {
			try {
				literalLocalValue = new BigDecimal(value);
			} catch (Exception e) {
				throw new SAXException("<ref-link>: local-field literal com valor incompatível com o tipo declarado: " + value);
			}
		} else if (literalType.equals("string")) {
			literalLocalValue = value;
		} else {
			throw new SAXException("<ref-link>: local-field literal com tipo desconhecido: " + literalType);
		}

		// Clearing localField marks the link as literal; callers must read getLiteralLocalValue
		// instead of the field name.
		localField = null;
	}

}
