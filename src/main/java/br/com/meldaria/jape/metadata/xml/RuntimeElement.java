/*
 * Reads the max-results, timeout and load-on-find attributes of a runtime element into fields when
 * the parser hands it the element, and serves them through the EntityRuntime getters. Until
 * handleElement has run, the getters return the Java defaults 0, 0 and false.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityRuntime;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implementação padrão de <code>EntityRuntime</code> que representa
 * o elemento <code>runtime</code> do descritor xml.
 * 
 */
public class RuntimeElement extends AbstractXMLElement implements EntityRuntime {
    private boolean loadOnfind;
    private int maxResults;
    private int timeout;

    /**
     * @see com.meldaria.util.xml.XMLElement#getIdentifier()
     */
    public String getIdentifier() {
        return "runtime";
    }

    /**
     * @see br.com.meldaria.jape.metadata.EntityRuntime#getMaxResults()
     */
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * @see br.com.meldaria.jape.metadata.EntityRuntime#getTimeout()
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @see com.meldaria.util.xml.XMLElement#handleElement(Attributes, AbstractXMLElement)
     */
    public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
        // A runtime element is accepted only as a direct child of an entity element; any other
        // parent aborts the parse.
        if (!(parent instanceof EntityElement)) {
            throw new SAXException("Estrutura de descritor inv\u00e1lida. <runtime> deve ser filho direto de <entity>.");
        }

        XMLAttributeValidator.validate(atts, "runtime", "max-results,timeout,load-on-find");

        // A missing or non-numeric max-results or timeout makes Integer.parseInt throw, and the
        // error is rethrown wrapped in a SAXException. Fields after the failing one keep their
        // earlier values. Boolean.valueOf gives true only for the text true in any letter case, so
        // an absent load-on-find means false.
        try {
            maxResults = Integer.parseInt(atts.getValue("max-results"));
            timeout = Integer.parseInt(atts.getValue("timeout"));
            loadOnfind = Boolean.valueOf(atts.getValue("load-on-find")).booleanValue();
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * @see br.com.meldaria.jape.metadata.EntityRuntime#isLoadOnFind()
     */
    public boolean isLoadOnFind() {
        return loadOnfind;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Used for logging; the values print in the order loadOnFind, maxResults, timeout.
        return "[EntityRuntimeInfo-> loadOnFind=" + loadOnfind + ",maxResults=" + maxResults + ",timeout=" + timeout + "]";
    }
}
