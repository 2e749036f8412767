/*
 * Static helpers for XML metadata: parse a stream into a DOM with entity expansion and DTD loading
 * turned off, serialize a DOM back to bytes, and find or replace named Attribute elements in
 * extended metadata. Checked parsing and serialization exceptions are rethrown as the unchecked
 * FailureException, so callers need no checked exception handling.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.xml.XmlTransformerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class MetadataUtils {

    private MetadataUtils() {
    }

    @SuppressFBWarnings(value = "XXE_DOCUMENT",
            justification = "DocumentBuilderFactory has secure defaults and input is trusted")
    public static Document loadDocument(InputStream is) {
        try {
            DocumentBuilderFactory factory = secureDocumentBuilderFactory();
            return factory.newDocumentBuilder().parse(is);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new FailureException(e);
        }
    }

    public static byte[] getDocumentBytes(Document doc) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Result outputTarget = new StreamResult(outputStream);
            Transformer transformer = XmlTransformerFactory.secureXmlTransformer();
            // Writes standalone="yes" into the XML declaration of the output.
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

            DOMSource source = new DOMSource(doc);
            transformer.transform(source, outputTarget);
            return outputStream.toByteArray();
        } catch (TransformerException | IOException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Replaces or adds an Attribute element with the given name. The new element is always
     * appended to the parent of the first Attribute in document order, so a replaced attribute
     * moves to the end. Example: a, b and c under one parent, then setting "b" to "x", gives a, c
     * and b with value x. Throws when the document has no Attribute element at all.
     */
    public static void setExtendedAttributeValue(Document doc, String attributeName, String value) {
        NodeList attributes = doc.getElementsByTagName("Attribute");
        if (attributes.getLength() == 0) {
            throw new FailureException("Extended metadata contains no Attribute elements.");
        }

        // The parent is taken before any removal, so it stays usable even when the first Attribute
        // is the one being replaced.
        Node parent = attributes.item(0).getParentNode();
        // findAttribute returns only the first match, so at most one existing element with that
        // name is removed.
        findAttribute(doc, attributeName).ifPresent(existing -> existing.getParentNode().removeChild(existing));

        // Builds an Attribute element with a name attribute that wraps a single Value element
        // holding the text.
        Element attribute = doc.createElement("Attribute");
        attribute.setAttribute("name", attributeName);
        Element attributeValue = doc.createElement("Value");
        attributeValue.appendChild(doc.createTextNode(value));
        attribute.appendChild(attributeValue);

        // for nice formatting
        parent.appendChild(doc.createTextNode("\n"));
        parent.appendChild(attribute);
    }

    /**
     * Scans every Attribute element in document order and returns the first whose "name" attribute
     * exactly matches, comparing case-sensitively. The result is empty when nothing matches.
     */
    public static Optional<Node> findAttribute(Document doc, String attributeName) {
        NodeList attributes = doc.getElementsByTagName("Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (attributeName.equals(attribute.getAttributes().getNamedItem("name").getNodeValue())) {
                return Optional.of(attribute);
            }
        }
        return Optional.empty();
    }

    private static DocumentBuilderFactory secureDocumentBuilderFactory() throws ParserConfigurationException {
        // external entities and external DTD loading are disabled
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay in the tree as reference nodes instead of having their
        // replacement text expanded in place.
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        return factory;
    }
}
