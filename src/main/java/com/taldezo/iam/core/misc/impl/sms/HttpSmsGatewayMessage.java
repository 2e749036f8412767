package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

/**
 * HttpSmsGatewayWorkflow calls these in order: build the request, verify the response body, then
 * extract the id.
 */
public interface HttpSmsGatewayMessage {
    HttpUriRequest buildHttpRequest() throws SmsGatewayException;

    void verifyMessage(String response) throws SmsGatewayException;

    /**
     * Extract the message id from the response, if it is supported
     * by the gateway otherwise return null
     *
     * @param response The response of the provider
     * @return The message id or null
     */
    String extractMessageId(String response);
}
