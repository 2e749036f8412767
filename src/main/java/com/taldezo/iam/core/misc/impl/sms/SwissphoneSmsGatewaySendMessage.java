/*
 * Builds the HTTP request that submits one SMS to the Swissphone gateway, and reports the IDs that
 * identify it. The constructor fixes the text, recipient, originator and flash flag, and draws a
 * random batch ID and a random message ID once. buildHttpRequest renders these into a SendMsgBatch
 * XML document, logs it, and posts it as the XMLSTREAM form field to a portal picked by the
 * gateway, with the credentials, function name and timeout in the query string. extractMessageId
 * later returns the same two IDs whatever the response says, and verifyMessage accepts every
 * response.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.xml.XmlTransformerFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.utils.URIUtils;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SwissphoneSmsGatewaySendMessage implements HttpSmsGatewayMessage {

	private static final ELogger LOG = ELoggerFactory.getLogger(SwissphoneSmsGatewaySendMessage.class);

	/**
	 * Supplies the credentials, portal choice, connect timeout and priority; these are read
	 * through getters each time a request is built rather than copied into this object.
	 */
	private final SwissphoneSmsGateway smsGateway;

	private final String originator;
	private final String phoneNr;
	private final String message;
	private final boolean isFlashMsg;

	/**
	 * Random UUID strings set once per instance, so every request built from the same object
	 * carries the same batch and message IDs.
	 */
	private final String batchId;
	private final String messageId;

	
	public SwissphoneSmsGatewaySendMessage(
			SwissphoneSmsGateway gateway, String originator, String phoneNr, String message, boolean isFlashMsg) {
		smsGateway = gateway;
		this.originator = originator;
		this.phoneNr = phoneNr;
		this.message = message;
		this.isFlashMsg = isFlashMsg;
		batchId = UUID.randomUUID().toString();
		messageId = UUID.randomUUID().toString();
	}

	/**
	 * The XML is rendered before a portal is chosen, so a failure while building the document
	 * throws SmsGatewayException before choosePortal is called; the debug line logs the full
	 * document, including text and recipient.
	 */
	@Override
	public HttpUriRequest buildHttpRequest() throws SmsGatewayException { 
		String msg = buildSendMsgBatchParameter(batchId,  messageId);
		LOG.debug("sendSms() - sending command: " + msg);
		return buildHttpPost(msg, buildQueryParameters());
	}

	/**
	 * The timeout is the gateway's connect timeout in milliseconds, e.g. a five second Duration
	 * gives "5000"; the list order here is the order of the parameters in the final query string.
	 */
	private List<NameValuePair> buildQueryParameters() {
		List<NameValuePair> queryP = new ArrayList<>();
		queryP.add(new BasicNameValuePair("UserID", smsGateway.getUsername()));
		queryP.add(new BasicNameValuePair("Pwd", smsGateway.getPassword()));
		queryP.add(new BasicNameValuePair("portal.function.name", "SendBatch"));
		queryP.add(new BasicNameValuePair("timeout", Long.toString(smsGateway.getConnectTimeout().toMillis())));
		return queryP;
	}

	/**
	 * @param msg the message created by SwissphoneSmsGatewaySendMessage
	 * @param queryP The query parameters created by SwissphoneSmsGatewaySendMessage
	 * @return The HTTP POST object to send to the server
	 * @throws SmsGatewayException Error building the HTTP POST object
	 */
	private HttpPost buildHttpPost(String msg, List<NameValuePair> queryP) throws SmsGatewayException {

		// A portal is chosen once per request, and only the scheme, host and path of its URL are
		// kept. The portal's own port replaces any port in the URL, and any query in the URL is
		// dropped because the URI is built from scratch; e.g. an https URL with path /gw and
		// getPort 8443 becomes https on the same host, port 8443, path /gw, followed by the four
		// query parameters.
		SwissphoneSmsGateway.Portal p = smsGateway.choosePortal();
		try {
			URI u = new URI(p.getUrl());
			HttpHost target = URIUtils.extractHost(u);
			target = new HttpHost(target.getSchemeName(), target.getHostName(), p.getPort());
			String path = u.getPath();
			
			URI uri=new URIBuilder()
                    .setScheme(target.getSchemeName())
                    .setHost(target.getHostName())
                    .setPort(target.getPort())
                    .setPath(path)
                    .setParameters(queryP)
                    .build();
			
			HttpPost postMethod = new HttpPost(uri);

			// The XML travels in the body as a single url-encoded form field, encoded as
			// ISO-8859-1, the same charset the transformer declares in the XML header.
			List<NameValuePair> formParams = new ArrayList<>();
			formParams.add(new BasicNameValuePair("XMLSTREAM", msg));
			postMethod.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.ISO_8859_1));
			return postMethod;
			
		} catch (URISyntaxException e) {
			throw new SmsGatewayException("Error in building HTTP POST request to: " + p.getUrl(), e);
		}
	}

	/**
	 * Builds the specific input parameter for sending an SMS request to the
	 * Swissphone gateway: a <code>SendMsgBatch</code> XML document containing the batch ID,
	 * the text, the send date, the flash flag, the originator and the single message
	 * with its ID, address, type and priority.
	 * 
	 * @param batchIdentifier The ID of the batch
	 * @param messageIdentifier The ID of the message within the batch
	 * @return The specific parameter for executing the send message command
	 */
	@VisibleForTesting
	String buildSendMsgBatchParameter(
			String batchIdentifier, String messageIdentifier) throws SmsGatewayException {

		try {
			// setFeature throws ParserConfigurationException if the platform's factory does not
			// support secure processing or the DOCTYPE-rejection feature, and that case is
			// reported below as a parser configuration problem.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root element
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("SendMsgBatch");
			doc.appendChild(rootElement);
			Element el = doc.createElement("BatchID");
			el.appendChild(doc.createTextNode(batchIdentifier));
			rootElement.appendChild(el);
			el = doc.createElement("Text");
			// The text goes in a CDATA section, so characters such as < and & in the SMS are
			// written literally instead of as entity references.
			el.appendChild(doc.createCDATASection(message));
			rootElement.appendChild(el);
			el = doc.createElement("SendDate");
			// SendDate is a fixed constant, not the current time.
			el.appendChild(doc.createTextNode("01.01.2000 00:00:00"));
			rootElement.appendChild(el);
			el = doc.createElement("SMSFlash");
			// The flash flag is sent as 1 or 0.
			el.appendChild(doc.createTextNode(isFlashMsg ? "1" : "0"));
			rootElement.appendChild(el);
			// The batch holds exactly one originator and one message, both with MsgType Auto, so
			// each request addresses a single recipient.
			el = doc.createElement("Originators");
			Element el1 = doc.createElement("Originator");
			Element el2 = doc.createElement("OriginatorValue");
			el2.appendChild(doc.createTextNode(originator));
			el1.appendChild(el2);
			el2 = doc.createElement("MsgType");
			el2.appendChild(doc.createTextNode("Auto"));
			el1.appendChild(el2);
			el.appendChild(el1);
			rootElement.appendChild(el);
			el = doc.createElement("Messages");
			el1 = doc.createElement("Message");
			el2 = doc.createElement("MsgID");
			el2.appendChild(doc.createTextNode(messageIdentifier));
			el1.appendChild(el2);
			el2 = doc.createElement("Address");
			el2.appendChild(doc.createTextNode(phoneNr));
			el1.appendChild(el2);
			el2 = doc.createElement("MsgType");
			el2.appendChild(doc.createTextNode("Auto"));
			el1.appendChild(el2);
			el2 = doc.createElement("Priority");
			// The priority is sent as the toString form of the gateway's priority value.
			el2.appendChild(doc.createTextNode(smsGateway.getPriority().toString()));
			el1.appendChild(el2);
			el.appendChild(el1);
			rootElement.appendChild(el);
			// serializing/transforming the document to a String
			StringWriter sw = new StringWriter();
			// The ENCODING property only sets the charset named in the XML declaration; the
			// StringWriter holds Java characters, and the bytes are produced later by the form
			// entity's ISO-8859-1 encoding.
			Transformer transformer = XmlTransformerFactory.secureXmlTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			// Define the item you want to convert to xml
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);
			return sw.toString();
		}
		catch (ParserConfigurationException e) {
			LOG.debug("parser config exception", e);
			throw new SmsGatewayException("parser configuration problem", e);
		}
		catch (TransformerConfigurationException e) {
			// TransformerConfigurationException is a subclass of TransformerException, so this
			// catch has to precede the general one below; in the reverse order the compiler
			// rejects it as unreachable.
			LOG.debug("transformer config exception", e);
			throw new SmsGatewayException("transformer configuration problem", e);
		}
		catch (TransformerException e) {
			LOG.debug("transformer exception", e);
			throw new SmsGatewayException("transformer problem", e);
		}
	}

	/**
	 * Ignores the response and returns the IDs drawn at construction joined by one space, e.g.
	 * batch "a1" and message "b2" give "a1 b2"; the result is the same for any input, including
	 * null.
	 */
	@Override
	public String extractMessageId(String message) {
		// batch ID and message ID, separated by a space
		return batchId + ' ' + messageId;
	}

	@Override
	public void verifyMessage(String message) {
		// nothing to verify
	}
}
