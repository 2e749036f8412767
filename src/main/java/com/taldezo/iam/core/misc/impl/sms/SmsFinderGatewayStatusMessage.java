/*
 * Asks the SMSFinder gateway for the status of an earlier message, identified by messageId,
 * through an HTTP GET that carries the gateway's credentials. The response is passed back
 * unchanged as the message ID and is never checked.
 */
package com.taldezo.iam.core.misc.impl.sms;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;

/**
 * An implementation of the {@link HttpSmsGatewayMessage} interface which introspects the status of a given message on
 * the SMS gateway.
 */
public class SmsFinderGatewayStatusMessage implements HttpSmsGatewayMessage {

	private final SmsFinderGateway smsGateway;
	private final String messageId;

	public SmsFinderGatewayStatusMessage(SmsFinderGateway smsGateway, String messageId) {
		this.smsGateway = smsGateway;
		this.messageId = messageId;
	}

	@Override
	public HttpUriRequest buildHttpRequest() {
		List<NameValuePair> getParameters = new LinkedList<>();
		getParameters.add(new BasicNameValuePair("user", smsGateway.getUsername()));
		getParameters.add(new BasicNameValuePair("passwd", smsGateway.getPassword()));
		getParameters.add(new BasicNameValuePair("apimsgid", messageId));
		// Parameters are form-encoded in UTF-8, in the order they were added, and appended after
		// "?" to the service URL.
		String uri = smsGateway.getServiceUrl() + "?" + WWWFormCodec.format(getParameters, StandardCharsets.UTF_8);
		return new HttpGet(uri);
	}

	@Override
	public String extractMessageId(String response) {
		// The whole raw response is returned, not a token taken from it.
		return response;
	}

	@Override
	public void verifyMessage(String response) {
		// status responses are not verified
	}
}
