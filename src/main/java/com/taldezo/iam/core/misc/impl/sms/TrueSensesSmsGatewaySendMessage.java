/*
 * Builds a form-encoded HTTP POST that asks an HTTP SMS gateway to send one text message, and
 * checks the gateway's plain-text reply. The constructor only stores the message data.
 * buildHttpRequest reads the account credentials and service URI from the gateway object when it
 * builds the request. verifyMessage throws unless the reply starts with the expected success
 * marker. extractMessageId always yields null.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class TrueSensesSmsGatewaySendMessage implements HttpSmsGatewayMessage {

    /**
     * Source of the account username, password and service URI; they are read on every
     * buildHttpRequest call rather than captured in the constructor.
     */
    private final TrueSensesSmsGateway smsGateway;
    private final String originator;
    private final String phoneNr;
    private final String message;
    private final boolean isFlashMsg;

    public TrueSensesSmsGatewaySendMessage(TrueSensesSmsGateway smsGateway, String originator, String phoneNr, String message,
            boolean isFlashMsg) {
        this.smsGateway = smsGateway;
        this.originator = originator;
        this.phoneNr = phoneNr;
        this.message = message;
        this.isFlashMsg = isFlashMsg;
    }

    /* (non-Javadoc)
     * @see com.taldezo.iam.core.misc.impl.sms.HttpSmsGatewayMessage#buildHttpRequest()
     */
    @Override
    public HttpUriRequest buildHttpRequest() throws SmsGatewayException {
        // Pairs are encoded in insertion order. FLASH is added only for flash messages; for normal
        // messages it is left out entirely rather than sent with another value.
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("CMD", "SENDMESSAGE"));
        formParams.add(new BasicNameValuePair("ACCOUNT", smsGateway.getAccountUsername()));
        formParams.add(new BasicNameValuePair("PASSWORD", smsGateway.getAccountPassword()));
        formParams.add(new BasicNameValuePair("ORIGIN", originator));
        formParams.add(new BasicNameValuePair("NUMBER", phoneNr));
        formParams.add(new BasicNameValuePair("MESSAGE", message));
        if (isFlashMsg) {
            formParams.add(new BasicNameValuePair("FLASH", "ON"));
        }

        return buildHttpPost(formParams);
    }

    private HttpPost buildHttpPost(List<NameValuePair> formParams) {
        HttpPost post = new HttpPost(smsGateway.getServiceUri());
        // UTF-8 form encoding, so non-ASCII message text is sent as percent-encoded UTF-8 bytes.
        post.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));
        return post;
    }

    /* (non-Javadoc)
     * @see com.taldezo.iam.core.misc.impl.sms.HttpSmsGatewayMessage#verifyMessage(java.lang.String)
     */
    @Override
    public void verifyMessage(String response) throws SmsGatewayException {
        // This is a case-sensitive prefix test, so "01 SENT 42" passes, while null, an empty reply
        // or "02 ..." all reach the throw below.
        if (response != null && response.startsWith("01 SENT")) {
            return;
        }
        // A null response appears as the text "null" in the exception message.
        throw new SmsGatewayException("Sms could not be sent, truesenses response: " + response);
    }

    /* (non-Javadoc)
     * @see com.taldezo.iam.core.misc.impl.sms.HttpSmsGatewayMessage#extractMessageId(java.lang.String)
     */
    @Override
    public String extractMessageId(String response) {
        // no message-id is extracted from the truesenses response
        return null;
    }

}
