/*
 * Builds one HTTP request to a configurable SMS gateway and checks its response, taking every
 * gateway-specific setting from the GenericHttpSmsGateway passed in. buildHttpRequest picks GET or
 * POST from the gateway's configured method. Both paths share one parameter list made of the
 * gateway's fixed parameters, an optional flash parameter, the message, the recipient and, if
 * configured, the originator. After the request has run, verifyMessage logs the masked number and
 * matches the body against the gateway's success pattern, while extractMessageId always yields
 * null.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;

public class GenericSmsGatewaySendMessage implements HttpSmsGatewayMessage {
    private static final ELogger LOG = ELoggerFactory.getLogger(GenericSmsGatewaySendMessage.class);
    private final GenericHttpSmsGateway smsGateway;
    private final String originator;
    private final String phoneNr;
    private final String message;
    private final boolean isFlash;
    /**
     * Charset used to encode query parameters for GET only; POST bodies are always encoded as
     * UTF-8.
     */
    private final Charset uriEncodingForGET;

    public GenericSmsGatewaySendMessage(GenericHttpSmsGateway smsGateway, String originator, String phoneNr, String message,
                                        boolean isFlashMsg, Charset uriEncodingForGET) {
        super();
        this.smsGateway = smsGateway;
        this.originator = originator;
        this.phoneNr = phoneNr;
        this.message = message;
        this.isFlash = isFlashMsg;
        this.uriEncodingForGET = uriEncodingForGET;
    }

    @Override
    public HttpUriRequest buildHttpRequest() {
        return processHttpMethod();
    }

    /**
     * Any method other than GET or POST ends in an IllegalStateException, not an
     * SmsGatewayException.
     */
    private HttpUriRequest processHttpMethod() {
        GenericHttpSmsGateway.HttpMethod httpMethod = smsGateway.getHttpMethod();
        if (httpMethod.equals(GenericHttpSmsGateway.HttpMethod.GET)) {
            return getHttpGet();
        }
        if (httpMethod.equals(GenericHttpSmsGateway.HttpMethod.POST)) {
            return getHttpPost();
        }
        throw new IllegalStateException("Unsupported HTTP method: " + httpMethod);
    }

    private HttpGet getHttpGet() {
        final List<? extends NameValuePair> parameterList = getParameterList(createRecipientAddress(), message);

        final String url = smsGateway.getServiceUri() + (smsGateway.getServiceUri().contains("?") ? "&" : "?") +
                WWWFormCodec.format(parameterList, uriEncodingForGET);

        return new HttpGet(url);
    }

    private HttpPost getHttpPost() {
        final HttpPost httpPost = new HttpPost(smsGateway.getServiceUri());

        final List<? extends NameValuePair> parameterList = getParameterList(createRecipientAddress(), message);
        httpPost.setEntity(new UrlEncodedFormEntity(parameterList, StandardCharsets.UTF_8));
        return httpPost;
    }

    private String createRecipientAddress() {
        String recipientAddress = phoneNr;
        // With truncation on, '+41791234567' is sent as '41791234567'; numbers without a leading
        // plus pass unchanged.
        if (smsGateway.isTruncatePlusSign() && phoneNr.startsWith("+")) {
            recipientAddress = StringUtils.substring(phoneNr, 1);
        }
        return recipientAddress;
    }

    /**
     * Parameter order is fixed: static gateway parameters, the flash parameter, message,
     * recipient, then originator. A flash flag without a configured flash attribute adds nothing.
     */
    private List<NameValuePair> getParameterList(String phone, String msg) {
        List<NameValuePair> parameters = smsGateway.getHttpParameters().stream()
                .map(p -> new BasicNameValuePair(p.getName(), p.getValue()))
                .collect(Collectors.toList());
        if (this.isFlash) {
            smsGateway.getFlashAttribute().ifPresent(parameters::add);
        }
        parameters.add(new BasicNameValuePair(smsGateway.getMessageParameter(), msg));
        parameters.add(new BasicNameValuePair(smsGateway.getRecipientParameter(), phone));
        // The originator is sent only when the gateway names a parameter for it; a null or empty
        // name skips it even if an originator was given.
        if (StringUtils.isNotEmpty(smsGateway.getOriginatorParameter())) {
            parameters.add(new BasicNameValuePair(smsGateway.getOriginatorParameter(), originator));
        }
        return parameters;
    }

    @Override
    public void verifyMessage(String response) throws SmsGatewayException {
        // Logging comes before the check, so a rejected response is still logged as sent.
        LOG.info(LogTypes.SERVER_INFO_SYS, "Sent SMS message to " + maskPhoneNumberDigits(phoneNr));
        Pattern successfulResponsePattern = smsGateway.getSuccessfulResponsePattern();
        // A null pattern accepts every body; otherwise find() needs a match anywhere in the body,
        // not across the whole body.
        if (successfulResponsePattern != null && !successfulResponsePattern.matcher(response).find()) {
            throw new SmsGatewayException("Response Body did not match successfulResponsePattern: " + response);
        }
    }

    private String maskPhoneNumberDigits(String s) {
        return PhoneUtils.maskPhoneNumber(s, smsGateway.getVisiblePhoneNumberDigitsInLog());
    }

    @Override
    public String extractMessageId(String response) {
        // Always null here, so executeToVerifiedMessage returns null for messages built by this
        // class.
        return null;
    }
}
