/*
 * Builds the XML replies for the Digipass mobile application and writes them to the servlet
 * response. Each reply is a DP4Mobile root element with a retCode attribute and, when the text is
 * not blank, a message attribute. Transaction lists add a PendingTransactions element with one
 * Transaction child per entry. Activation replies add an InstanceActivation child that carries the
 * challenge. The DOM tree is turned into text with the shared XML transformer, and parser or
 * transformer errors come back as IOException. The body is written with HTTP 200 and text/xml in
 * UTF-8, and it is also returned to the caller.
 */
package com.taldezo.iam.login.app.misc.cronto.application;

import com.taldezo.iam.common.infrastructure.ResponseBodyWriter;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.util.xml.XmlTransformerFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Formatter for the responses sent to the mobile application of Digipass.
 */
public final class DigipassResponseFormatter implements CrontoApplicationResponseFormatter {

    /**
     * Attribute names on the DP4Mobile root element.
     */
    private static final String RET_CODE_ATTRIBUTE = "retCode";
    private static final String MESSAGE_ATTRIBUTE = "message";

    private static final String SUCCESS_MESSAGE = "Operation Successful";

    /**
     * Element and attribute names of the reply tree; the mobile app reads the reply by these exact
     * names.
     */
    private static final String DP4MOBILE_ELEMENT = "DP4Mobile";
    private static final String ELEM_PENDINGTRANSACTIONS = "PendingTransactions";
    private static final String ELEM_INSTANCE_ACTIVATION = "InstanceActivation";
    private static final String ELEM_TRANSACTION = "Transaction";

    private static final String ATTR_IDENTIFIER = "identifier";
    private static final String ATTR_INSTANCE_ACTIVATION_MESSAGE = "instanceActivationMessage";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_SECURECHANNELMESSAGE = "secureChannelMessage";

    /**
     * Package-private, so code outside this package reaches this formatter only through the
     * factory or other classes in the package.
     */
    DigipassResponseFormatter() {

    }

    @Override
    public String formatErrorResponse(HttpServletResponse servletResponse, String errorMessage) throws IOException {
        // Uses return code 1 when no code is given; for example, an error message "bad" gives
        // retCode="1" message="bad" and no child elements.
        return formatErrorResponse(servletResponse, 1, errorMessage);
    }

    @Override
    public String formatErrorResponse(HttpServletResponse servletResponse, int errorCode, String errorMessage)
            throws IOException {
        String responseBody = createResponseBody(errorCode, errorMessage);
        writeResponseBodyTo(servletResponse, responseBody);
        return responseBody;
    }

    @Override
    public String formatSuccessResponse(HttpServletResponse servletResponse) throws IOException {
        // Return code 0 means success in every Digipass reply built here.
        String responseBody = createResponseBody(0, SUCCESS_MESSAGE);
        writeResponseBodyTo(servletResponse, responseBody);
        return responseBody;
    }

    @Override
    public String formatSuccessResponseWithoutMessage(HttpServletResponse servletResponse) throws IOException {
        // A null message is blank, so this reply has only retCode="0" on the root element.
        String responseBody = createResponseBody(0, null);
        writeResponseBodyTo(servletResponse, responseBody);
        return responseBody;
    }

    /**
     * Form response containing challenge and corresponding message ID.
     *
     * @param servletResponse to be formatted
     * @param rawChallenge:   challenge used in device activation
     * @return formatted response
     * @throws IOException if there's an problem with XML rendering
     */
    public String formatInstanceActivationResponse(HttpServletResponse servletResponse, String rawChallenge)
            throws IOException {
        // Goes through the String overload, so the reply holds an InstanceActivation child instead
        // of a transaction list.
        String responseBody = createResponseBody(0, SUCCESS_MESSAGE, rawChallenge);
        writeResponseBodyTo(servletResponse, responseBody);
        return responseBody;
    }

    /**
     * Format response to a list of pending transactions.
     *
     * @param servletResponse:      to be formatted
     * @param pendingTransactions:  used to create appropriate response
     * @return formatted response
     * @throws IOException if there is an problem with XML rendering
     */
    @Override
    public String formatTransactionListResponse(HttpServletResponse servletResponse,
                                                List<PendingCrontoTransaction> pendingTransactions) throws IOException {
        String responseBody = createResponseBody(0, SUCCESS_MESSAGE, pendingTransactions);
        writeResponseBodyTo(servletResponse, responseBody);
        return responseBody;
    }

    /**
     * Collections.emptyList() resolves to the List overload, not the String overload. An empty
     * list adds no PendingTransactions element, so error and plain success replies hold only root
     * attributes.
     */
    private String createResponseBody(int retCode, String message) throws IOException {
        return createResponseBody(retCode, message, Collections.emptyList());
    }

    private String createResponseBody(int retCode, String message, String rawChallenge) throws IOException {
        return createDP4MobileXmlResponse(retCode, message, rawChallenge);
    }

    /**
     * Builds the activation reply: the root with retCode and an optional message, then one
     * InstanceActivation child whose instanceActivationMessage attribute holds the challenge as
     * given.
     */
    private String createDP4MobileXmlResponse(int retCode, String message, String rawChallenge) throws IOException {
        try {
            Document doc = createDocument();

            Element rootElement = doc.createElement(DP4MOBILE_ELEMENT);
            doc.appendChild(rootElement);

            addAttributeToElement(String.valueOf(retCode), RET_CODE_ATTRIBUTE, doc, rootElement);

            // isNotBlank leaves the attribute out for null, empty or whitespace-only text such as
            // "  ", so the app never gets an empty message attribute.
            if (StringUtils.isNotBlank(message)) {
                addAttributeToElement(message, MESSAGE_ATTRIBUTE, doc, rootElement);
            }

            Element instanceActivationElem = addElementToElement(ELEM_INSTANCE_ACTIVATION, rootElement, doc);
            addAttributeToElement(rawChallenge, ATTR_INSTANCE_ACTIVATION_MESSAGE, doc, instanceActivationElem);

            return convertToString(doc);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Error while creating XML response", e);
        }
    }

    private String createResponseBody(int retCode, String message, List<PendingCrontoTransaction> pendingTransactions)
            throws IOException {
        return createDP4MobileXmlResponse(retCode, message, pendingTransactions);
    }

    /**
     * Builds the transaction-list reply. With two pending transactions, the root gets one
     * PendingTransactions child that holds two Transaction elements in list order.
     */
    private String createDP4MobileXmlResponse(int retCode, String message,
                                              List<PendingCrontoTransaction> pendingTransactions) throws IOException {
        try {
            Document doc = createDocument();

            Element rootElement = doc.createElement(DP4MOBILE_ELEMENT);
            doc.appendChild(rootElement);

            addAttributeToElement(String.valueOf(retCode), RET_CODE_ATTRIBUTE, doc, rootElement);

            if (StringUtils.isNotBlank(message)) {
                addAttributeToElement(message, MESSAGE_ATTRIBUTE, doc, rootElement);
            }

            // An empty list leaves out the PendingTransactions element completely instead of
            // writing an empty one; a null list throws here.
            if (!pendingTransactions.isEmpty()) {
                Element pendingTransactionsElem = addElementToElement(ELEM_PENDINGTRANSACTIONS, rootElement, doc);
                for (PendingCrontoTransaction t : pendingTransactions) {
                    Element transactionElem = addElementToElement(ELEM_TRANSACTION, pendingTransactionsElem, doc);
                    addAttributeToElement(t.getIdentifier(), ATTR_IDENTIFIER, doc, transactionElem);
                    addAttributeToElement(t.getName(), ATTR_NAME, doc, transactionElem);
                    // Each transaction must have a non-null message object, because its text is
                    // read through getMessage().
                    addAttributeToElement(t.getMessage().getMessage(), ATTR_SECURECHANNELMESSAGE, doc,
                            transactionElem);
                }
            }

            return convertToString(doc);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Error while creating XML response", e);
        }
    }

    /**
     * Creates the element inside the given document and appends it as the last child, so children
     * appear in call order.
     */
    private Element addElementToElement(String elementName, Element parentElement, Document doc) {
        Element transactionElem = doc.createElement(elementName);
        parentElement.appendChild(transactionElem);
        return transactionElem;
    }

    /**
     * A fresh builder and document are made for each reply, so no DOM state is shared between
     * calls.
     */
    private Document createDocument() throws ParserConfigurationException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return docBuilder.newDocument();
    }

    /**
     * setAttributeNode replaces any attribute of the same name already on the element, so a second
     * call with one name keeps only the last value.
     */
    private void addAttributeToElement(String attributeValue, String attributeName, Document doc,
                                       Element parentElement) {
        Attr messageAttr = doc.createAttribute(attributeName);
        messageAttr.setValue(attributeValue);
        parentElement.setAttributeNode(messageAttr);
    }

    /**
     * Serializes the whole document into memory with the shared transformer; the reply is written
     * only after the full text exists.
     */
    private String convertToString(Document doc) throws TransformerFactoryConfigurationError, TransformerException {
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        Transformer transformer = XmlTransformerFactory.secureXmlTransformer();
        transformer.transform(new DOMSource(doc), result);

        return writer.toString();
    }

    /**
     * Errors are also sent with HTTP 200; the app tells the outcome from retCode, and the header
     * declares UTF-8 for the XML text.
     */
    private void writeResponseBodyTo(HttpServletResponse servletResponse, String responseBody) throws IOException {
        servletResponse.setStatus(HttpServletResponse.SC_OK);
        servletResponse.setContentType("text/xml");
        servletResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
        ResponseBodyWriter.writeBodyWithoutCommittingResponse(responseBody, servletResponse);
    }
}
