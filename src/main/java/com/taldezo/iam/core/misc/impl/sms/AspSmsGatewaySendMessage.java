/*
 * Builds and checks one outgoing send request. The constructor draws a random long as the transfer
 * reference. buildHttpRequest posts an ISO-8859-1 XML body with the gateway's credentials to its
 * service URI, and verifyMessage accepts only a response carrying ErrorCode 1. extractMessageId
 * returns that same reference, which a status request later sends back as TransRefNumber. An
 * instance is bound to a single message and all its fields are final.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class AspSmsGatewaySendMessage implements HttpSmsGatewayMessage {
    private static final ELogger LOG = ELoggerFactory.getLogger(AspSmsGatewaySendMessage.class);
    /**
     * Shared by all instances; references come from a seeded secure generator, so concurrent sends
     * are unlikely to pick the same one.
     */
    private static final Random RANDOM = SeededSecureRandom.getInstance();

    /**
     * Fixed at construction, so building the request again on the same instance reuses the
     * reference.
     */
    private final String messageId;

    private final AspSmsGateway smsGateway;
    private final String phoneNr;
    private final String message;
    private final boolean isFlashMsg;
    private final String originator;


    public AspSmsGatewaySendMessage(AspSmsGateway smsGateway, String originator, String phoneNr, String message, boolean isFlashMsg) {
        this.smsGateway = smsGateway;
        this.originator = originator;
        this.phoneNr = phoneNr;
        this.message = message;
        this.isFlashMsg = isFlashMsg;
        // Long.toString can yield a negative value such as "-7341", so the reference is not always
        // all digits.
        messageId = Long.toString(RANDOM.nextLong());
    }

    @Override
    public HttpUriRequest buildHttpRequest() {
        HttpPost postRequest = new HttpPost(smsGateway.getServiceUri());
        postRequest.setHeader("Content-Type", "text/xml");
        // The entity charset matches the encoding named in the XML declaration, and
        // aspEncodeMessage reduces the message text to ASCII before it is inserted.
        postRequest.setEntity(new StringEntity(createXmlSendRequest(), StandardCharsets.ISO_8859_1));

        return postRequest;
    }

    private String createXmlSendRequest() {
        // The flash flag is written as 1 or 0, and the Recipient block carries the transfer
        // reference that status inquiries send back.
        return  "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" +
                "<aspsms>\r\n" +
                "  <Userkey>" + smsGateway.getAccountUsername() + "</Userkey>\r\n" +
                "  <Password>" + smsGateway.getAccountPassword() + "</Password>\r\n" +
                "  <Originator>" + originator + "</Originator>\r\n" +
                "  <Recipient>\r\n" +
                "    <PhoneNumber>" + phoneNr + "</PhoneNumber>\r\n" +
                "    <TransRefNumber>" + messageId + "</TransRefNumber>\r\n" +
                "  </Recipient>\r\n" +
                "  <MessageData>" + aspEncodeMessage(message) + "</MessageData>\r\n" +
                "  <FlashingSMS>" + (isFlashMsg ? 1 : 0) + "</FlashingSMS>\r\n" +
                "  <Action>SendTextSMS</Action>\r\n" +
                "</aspsms>\r\n";
    }

    /*
     * Encodes '&', '<', '>' and all non-ASCII characters as numeric character references.
     */
    private String aspEncodeMessage(String msg) {
        StringBuilder res = new StringBuilder();
        // Works per UTF-16 char: 'é' becomes "&#233;" and '&' becomes "&#38;". A character outside
        // the BMP yields two references, one per surrogate. A null msg throws.
        for (char c : msg.toCharArray()) {
            if (c == '&' || c == '<' || c == '>' || c > 127) {
                res.append("&#");
                res.append(Character.toString(c).codePointAt(0));
                res.append(';');
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }

    @Override
    public String extractMessageId(String response) {
        // The response is ignored: the id is the locally generated reference, not one issued by
        // the service.
        return messageId;
    }

    @Override
    public void verifyMessage(String response) throws SmsGatewayException {
        // Only a response containing "<ErrorCode>1</ErrorCode>" counts as success; any other text,
        // including a different error code, raises SmsGatewayException quoting the raw response.
        if (response.contains("<ErrorCode>" + 1 + "</ErrorCode>")) {
            LOG.info(LogTypes.SERVER_INFO_SYS, "Sent SMS message to " + maskPhoneNumberDigits(phoneNr) + ". Message ID is " + messageId);
            return;
        } else {
            throw new SmsGatewayException("Could not send SMS to recipient number \"" +
                    maskPhoneNumberDigits(phoneNr) + "\". " + "Answer from ASPSMS is \"" + response + "\"");
        }
    }

    private String maskPhoneNumberDigits(String s) {
        // The number of digits left visible comes from the gateway's visiblePhoneNumberDigitsInLog
        // setting, applied to both the log line and the exception text.
        return PhoneUtils.maskPhoneNumber(s, smsGateway.getVisiblePhoneNumberDigitsInLog());
    }
}
