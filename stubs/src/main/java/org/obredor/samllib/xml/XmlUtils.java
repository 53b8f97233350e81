/*
 * Replacement for the maker's SAML service-provider library: turns a DOM element (usually a
 * marshalled SAML message) into text, either compact or indented for display.
 */
package org.obredor.samllib.xml;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.w3c.dom.Element;

public final class XmlUtils {

    private XmlUtils() {
    }

    /** The element as it is, without added whitespace; what is stored and signed stays intact. */
    public static String serializeXml(Element element) {
        return SerializeSupport.nodeToString(element);
    }

    /** The element indented for reading, e.g. on a test result page. */
    public static String formatXml(Element element) {
        return SerializeSupport.prettyPrintXML(element);
    }
}
