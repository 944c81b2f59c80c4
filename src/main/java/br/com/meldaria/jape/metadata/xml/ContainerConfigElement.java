/*
 * Turns the attributes of a <container-config> element into cache and refresh settings, which
 * callers read through the ContainerConfig getters. handleElement must run before the getters are
 * used; until then every value is 0. The idle time and the commit type D refresh rate are given in
 * seconds and stored in milliseconds. The element is accepted only under an entity or a metadata
 * provider, and EntityElement falls back to its provider's config when it has none of its own.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContainerConfigElement extends AbstractXMLElement implements ContainerConfig {
    
    /**
     * Milliseconds. It is 60000 when the helper returns null for the attribute, and otherwise the
     * attribute value times 1000.
     */
    private int commitTypeDRefreshRate;
    /**
     * Milliseconds, converted from the seconds given in the descriptor.
     */
    private int entityCacheMaxIdle;
    private int entityCacheMaxSize;
    private int instanceCacheMaxSize;
    
    /* (non-Javadoc)
     * @see br.com.meldaria.jape.metadata.ContainerConfig#getCommitTypeDRefreshRate()
     */
    public int getCommitTypeDRefreshRate() {
        return commitTypeDRefreshRate;
    }
    
    /* (non-Javadoc)
     * @see br.com.meldaria.jape.metadata.ContainerConfig#getEntityCacheMaxIdle()
     */
    public int getEntityCacheMaxIdle() {
        return entityCacheMaxIdle;
    }
    
    /* (non-Javadoc)
     * @see br.com.meldaria.jape.metadata.ContainerConfig#getEntityCacheMaxSize()
     */
    public int getEntityCacheMaxSize() {
        return entityCacheMaxSize;
    }
    
    /* (non-Javadoc)
     * @see com.meldaria.util.xml.AbstractXMLElement#getIdentifier()
     */
    public String getIdentifier() {
        return "container-config";
    }
    
    /* (non-Javadoc)
     * @see br.com.meldaria.jape.metadata.ContainerConfig#getInstanceCacheMaxSize()
     */
    public int getInstanceCacheMaxSize() {
        return instanceCacheMaxSize;
    }
    
    /* (non-Javadoc)
     * @see com.meldaria.util.xml.AbstractXMLElement#handleElement(org.xml.sax.Attributes, com.meldaria.util.xml.AbstractXMLElement)
     */
    public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
        // A parent that is neither an entity nor a metadata provider fails the parse with a
        // SAXException before any attribute is read.
        if (!(parent instanceof EntityMetaData) && !(parent instanceof MetaDataProvider)) {
            throw new SAXException("Estrutura de descritor inválida. <container-config> deve ser filho direto de <entity> ou <metadata-provider>.");
        }
        // Seconds become milliseconds, so "30" gives 30000. A missing or non-numeric attribute
        // makes Integer.parseInt throw NumberFormatException.
        entityCacheMaxIdle = Integer.parseInt(atts.getValue("entity-cache-max-idle")) * 1000;
        entityCacheMaxSize = Integer.parseInt(atts.getValue("entity-cache-max-size"));
        instanceCacheMaxSize = Integer.parseInt(atts.getValue("instance-cache-max-size"));
        String commitTypeDRefreshRateAsString = StringUtils.getEmptyAsNull(atts.getValue("commit-type-d-refresh-rate"));
        if (commitTypeDRefreshRateAsString == null) {
            commitTypeDRefreshRate = 60000;
        } else {
            // A value of "5" gives 5000 ms.
            commitTypeDRefreshRate = Integer.parseInt(commitTypeDRefreshRateAsString) * 1000;
        }
        instanceCacheMaxSize = Integer.parseInt(atts.getValue("instance-cache-max-size"));
    }
    
    /**
     * Shows three of the four settings; the commit type D refresh rate is left out.
     */
    public String toString() {
        return "[ContainerConfig-> entityCacheMaxIdle=" 
                + entityCacheMaxIdle + ",entityCacheMaxSize=" 
                + entityCacheMaxSize + ",instanceCacheMaxSize=" + instanceCacheMaxSize + "]";
    }
    
    
}
