package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;

/**
 * This class implements the logic to send an SMS message through a SMSFinder gateway.
 * The response consists of at least two whitespace-separated tokens:
 * - "ID:" followed by the message ID if the message was accepted,
 * - "Err:" followed by the error code if the message was NOT sent (see ERROR_CODES map).
 */
public class SmsFinderGatewaySendMessage implements HttpSmsGatewayMessage {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmsFinderGatewaySendMessage.class);
    /**
     * Matches the "passwd=" key and its value up to the next '&', so the value can be masked in
     * log output.
     */
    private static final Pattern PWD_PATTERN = Pattern.compile("(passwd=)[^&]*");

    // URL Parameter names and values
    private static final String PARAM_CATEGORY = "cat";
    private static final String PARAM_MODEM = "modem";
    private static final String PARAM_TO = "to";
    private static final String PARAM_TEXT = "text";

    private final SmsFinderGateway smsGateway;
    private final String phoneNr;
    private final String message;

    /**
     * Set only by buildHttpRequest; if verifyMessage runs before that, the log shows a placeholder
     * instead of a URI.
     */
    private String uri;

    public SmsFinderGatewaySendMessage(SmsFinderGateway smsGateway, String phoneNr, String message) {
        this.smsGateway = smsGateway;
        this.phoneNr = phoneNr;
        this.message = message;
    }

    @Override
    public HttpUriRequest buildHttpRequest() throws SmsGatewayException {
        List<NameValuePair> queryP = new LinkedList<>();
        queryP.add(new BasicNameValuePair("user", smsGateway.getUsername()));
        queryP.add(new BasicNameValuePair("passwd", smsGateway.getPassword()));
        queryP.add(new BasicNameValuePair(PARAM_CATEGORY, "1"));
        if (smsGateway.getModemIndex() != null) {
            queryP.add(new BasicNameValuePair(PARAM_MODEM, smsGateway.getModemIndex().toString()));
        }
        // The number is sent wrapped in double quotes, and the quotes are form-encoded along with
        // it.
        queryP.add(new BasicNameValuePair(PARAM_TO, "\"" + phoneNr + "\""));
        queryP.add(new BasicNameValuePair(PARAM_TEXT, message));

        // Names and values are form-encoded as UTF-8 and appended after a literal "?" on the
        // service URL.
        uri = smsGateway.getServiceUrl() + "?" + WWWFormCodec.format(queryP, StandardCharsets.UTF_8);

        return new HttpGet(uri);
    }

    /**
     * @param response  the HTTP response content
     * @throws SmsGatewayException if the response could not be parsed, or an error occurred and the code could not be
     * found in the list, or could not be silently ignored
     */
    @Override
    public void verifyMessage(String response) throws SmsGatewayException {
        String logUri = "Could not determine URI";
        if (uri != null) {
            // Only the first match is replaced and the "passwd=" group is kept, e.g.
            // "…&passwd=abc&cat=1" becomes "…&passwd=[secret]&cat=1".
            logUri = PWD_PATTERN.matcher(uri).replaceFirst("$1[secret]");
        }
        // Splits on whitespace; a null response gives null and a blank one gives an empty array,
        // and both are rejected below.
        String[] parts = StringUtils.split(response);
        if (parts == null || parts.length < 2) {
            throw new SmsGatewayException(
                    "Could not parse response from gateway. Expected the response to have two parts, but response was: \"" + response);
        }
        // The "ID:" check runs first, so a response such as "ID: 42" succeeds no matter which
        // tokens follow.
        if (StringUtils.isNotBlank(extractMessageId(response))) {
            // The full number and masked URI appear only at debug level; info logging shows the
            // number masked to the configured digit count.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sent SMS message to " + logUri + " with number: " + phoneNr + " (messageId: " + extractMessageId(response) + ")");
            } else {
                LOG.info(LogTypes.SMS_GATEWAY, "Sent SMS message to number: " + maskPhoneNumberDigits(phoneNr) + " (messageId: " + extractMessageId(response) + ")");
            }
        } else if (Strings.CI.equals(parts[0], "Err:")) {
            String errId = parts[1];
            String errMsg = SmsFinderGateway.ERROR_CODES.get(errId);
            if (errMsg != null) {
                // Only codes listed in ERROR_CODES can be silenced; an unknown code always throws
                // below.
                if (smsGateway.getSilentlyHandledErrorCodes().contains(errId)) {
                    LOG.warn(LogTypes.SMS_GATEWAY, "Error sending SMS message (" + errId + "). Error silently handled. " + errMsg);
                } else {
                    throw new SmsGatewayException("Error sending SMS message (" + errId + "): " + errMsg);
                }
            } else {
                throw new SmsGatewayException("Invalid error code in response: " + errId);
            }
        } else {
            // Any other first token, e.g. "OK 42", is treated as unparseable.
            throw new SmsGatewayException("Could not parse response from gateway: \"" + response);
        }
    }

    private String maskPhoneNumberDigits(String s) {
        return PhoneUtils.maskPhoneNumber(s, smsGateway.getVisiblePhoneNumberDigitsInLog());
    }

    @Override
    public String extractMessageId(String response) {
        // the message ID follows an "ID:" token; otherwise there is none
        String[] parts = StringUtils.split(response);
        String messageId = null;
        // "ID:" is compared case-insensitively and must be its own token, so "ID:42" with no space
        // yields no message ID.
        if (parts != null && parts.length >= 2 && Strings.CI.equals(parts[0], "ID:")) {
            messageId = parts[1];
        }
        return messageId;
    }

}
