/*
 * Holds the name and location attributes of a <descriptor> element, both read once in
 * handleElement; the name also serves as the element's identifier.
 */
package br.com.meldaria.jape.metadata.xml;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DescriptorElement extends AbstractXMLElement {

    private String location;
    private String name;

    /**
     * The identifier changes with each instance's name attribute and stays null until
     * handleElement runs.
     */
    public String getIdentifier() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public void handleElement(Attributes atts, AbstractXMLElement parent)
            throws SAXException {

        // Hands the element name and the comma-separated attribute names to the validator before
        // either value is read.
        XMLAttributeValidator.validate(atts, "descriptor", "name,location");
        name = atts.getValue("name");
        location = atts.getValue("location");
    }

    public String toString() {
        return "[name=" + name + ",location=" + location + "]";
    }

}
