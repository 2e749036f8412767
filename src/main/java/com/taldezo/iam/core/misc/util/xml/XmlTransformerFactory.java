/*
 * Returns a new identity Transformer with JAXP secure processing enabled and external DTD and
 * stylesheet access restricted.
 */
package com.taldezo.iam.core.misc.util.xml;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Creates XML transformers that do not access external DTDs or stylesheets (no XXE).
 */
public final class XmlTransformerFactory {

    private XmlTransformerFactory() {
    }

    /**
     * @return a new identity transformer with secure processing and without access to external resources
     * @throws TransformerConfigurationException if such a transformer cannot be created
     */
    public static Transformer secureXmlTransformer() throws TransformerConfigurationException {
        // Uses the standard JAXP lookup. An implementation that does not recognize an attribute
        // makes setAttribute throw IllegalArgumentException.
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // A new factory and transformer are made per call; Transformer instances are not thread
        // safe, so callers should not share one across threads.
        return factory.newTransformer();
    }
}
