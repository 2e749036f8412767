/*
 * Builds the request that asks the Swissphone gateway for the status of the batch whose ID was
 * given to the constructor. Each call chooses a portal and assembles the URI from that portal's
 * scheme, host and path plus the portal's own port. The query string carries the credentials, the
 * GetBatchStatus function name, the connect timeout in milliseconds and the batch ID, and the POST
 * has no body.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.utils.URIUtils;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class SwissphoneSmsGatewayStatusMessage implements HttpSmsGatewayMessage {
	
	private final SwissphoneSmsGateway smsGateway;
	private final String batchId;

	public SwissphoneSmsGatewayStatusMessage(SwissphoneSmsGateway smsGateway, String batchId) {
		this.smsGateway = smsGateway;
		this.batchId = batchId;
	}

	@Override
	public HttpUriRequest buildHttpRequest() throws SmsGatewayException {
		
		try {
			// choosePortal runs inside the try, but only a URISyntaxException from parsing the
			// portal URL or building the URI is turned into SmsGatewayException here.
			SwissphoneSmsGateway.Portal p = smsGateway.choosePortal();
			URI u = new URI(p.getUrl());
			HttpHost target = URIUtils.extractHost(u);
			target = new HttpHost(target.getSchemeName(), target.getHostName(), p.getPort());
			String path = u.getPath();
			
			List<NameValuePair> queryP = new ArrayList<>();
			queryP.add(new BasicNameValuePair("UserID", smsGateway.getUsername()));
			queryP.add(new BasicNameValuePair("Pwd", smsGateway.getPassword()));
			queryP.add(new BasicNameValuePair("portal.function.name", "GetBatchStatus"));
			queryP.add(new BasicNameValuePair("timeout", Long.toString(smsGateway.getConnectTimeout().toMillis())));
			queryP.add(new BasicNameValuePair("BatchID", batchId));
			
			URI uri=new URIBuilder()
	                .setScheme(target.getSchemeName())
	                .setHost(target.getHostName())
	                .setPort(target.getPort())
	                .setPath(path)
	                .setParameters(queryP)
	                .build();
			
			// No entity is set, so everything the server receives is in the query string.
			return new HttpPost(uri);

		} catch (URISyntaxException e) {
			throw new SmsGatewayException("Could not calculate request: ", e);
		}
	}
	
	/**
	 * Returns the response text unchanged, so callers get the raw server answer in place of an ID.
	 */
	@Override
	public String extractMessageId(String message) {
		// unable to convert HTTP responses to a message ID
		return message;
	}

	@Override
	public void verifyMessage(String message) {
		// nothing to verify
	}
}
