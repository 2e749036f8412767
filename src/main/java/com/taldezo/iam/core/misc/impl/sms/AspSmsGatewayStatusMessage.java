/*
 * Builds the delivery-status inquiry for a message sent earlier, posting its transfer reference
 * with the account credentials to the same service URI as sends. It does no checking of its own:
 * verifyMessage accepts any response and extractMessageId hands back the body unchanged. All
 * interpretation is left to AspSmsGateway.getDeliveryStatus.
 */
package com.taldezo.iam.core.misc.impl.sms;

import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class AspSmsGatewayStatusMessage implements HttpSmsGatewayMessage {

    /**
     * Must be the reference the send request generated, since it is echoed as TransRefNumber.
     */
    private final String messageId;
    private final AspSmsGateway smsGateway;

    public AspSmsGatewayStatusMessage(AspSmsGateway smsGateway, String messageId) {
        this.smsGateway = smsGateway;
        this.messageId = messageId;
    }

    @Override
    public HttpUriRequest buildHttpRequest() {
        HttpPost postRequest = new HttpPost(smsGateway.getServiceUri());
        postRequest.setHeader("Content-Type", "text/xml");
        postRequest.setEntity(new StringEntity(createXmlGetDeliveryStatusRequest(), StandardCharsets.ISO_8859_1));

        return postRequest;
    }

    private String createXmlGetDeliveryStatusRequest() {
        // Unlike the send body, this one has no Recipient or message data, only credentials, the
        // reference and the inquiry action.
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" +
                "<aspsms>\r\n" +
                "  <Userkey>" + smsGateway.getAccountUsername() + "</Userkey>\r\n" +
                "  <Password>" + smsGateway.getAccountPassword() + "</Password>\r\n" +
                "  <TransRefNumber>" + messageId + "</TransRefNumber>\r\n" +
                "  <Action>InquireDeliveryNotifications</Action>\r\n" +
                "</aspsms>\r\n";
    }

    @Override
    public String extractMessageId(String response) {
        return response;
    }

    @Override
    public void verifyMessage(String response) {
    }
}
