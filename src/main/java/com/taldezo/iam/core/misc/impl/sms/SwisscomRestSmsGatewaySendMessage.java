/*
 * Builds one Swisscom REST submit request per SMS for the HTTP workflow. buildHttpRequest creates
 * a POST to the account's submit_sm URL, carrying an HTTP Basic header made from systemId and
 * password and a JSON body that Jackson serializes from the nested SubmitSmRequest. verifyMessage
 * performs no checks on the response, and extractMessageId always returns null.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class SwisscomRestSmsGatewaySendMessage implements HttpSmsGatewayMessage {
    /**
     * A fresh ObjectMapper is created for each instance and used only to serialize the request
     * body.
     */
    private final ObjectMapper objectMapper;
    private final String serviceUri;
    private final String accountId;
    private final String systemId;
    private final String password;
    private final String originator;
    private final String phoneNr;
    private final String message;
    private final int sourceAddrTon;
    private final int sourceAddrNpi;

    public SwisscomRestSmsGatewaySendMessage(String serviceUri, String accountId, String systemId, String password, String originator,
        String phoneNr, String message, int sourceAddrTon, int sourceAddrNpi) {
        this.serviceUri = serviceUri;
        this.accountId = accountId;
        this.systemId = systemId;
        this.password = password;
        this.originator = originator;
        this.phoneNr = phoneNr;
        this.message = message;
        this.sourceAddrTon = sourceAddrTon;
        this.sourceAddrNpi = sourceAddrNpi;
        objectMapper = new ObjectMapper();
    }

    @Override
    public HttpUriRequest buildHttpRequest() {
        HttpPost postRequest = new HttpPost(URI.create(serviceUri + "/").resolve("submit_sm/" + accountId));
        postRequest.setHeader(HttpHeaders.AUTHORIZATION, createBasicAuthHeader());
        postRequest.setEntity(createMessage());
        return postRequest;
    }

    private StringEntity createMessage() {
        try {
            return new StringEntity(
                objectMapper.writeValueAsString(new SubmitSmRequest(
                    originator,
                    sourceAddrTon,
                    sourceAddrNpi,
                    phoneNr,
                    message
                )),
                ContentType.APPLICATION_JSON
            );
        } catch (JsonProcessingException e) {
            // Jackson failures surface as an unchecked FailureException rather than a
            // SmsGatewayException.
            throw new FailureException("Could not create message.", e);
        }
    }

    private String createBasicAuthHeader() {
        // Example: systemId "sys" and password "pw" give the UTF-8 bytes of "sys:pw", which are
        // Base64-encoded after the "Basic " prefix.
        return "Basic " + Base64.encodeBase64String(
            String.format("%s:%s", systemId, password).getBytes(StandardCharsets.UTF_8)
        );
    }

    @Override
    public void verifyMessage(String response) {
        // no implementation needed
    }

    @Override
    public String extractMessageId(String response) {
        //Swisscom REST gateway doesn't provide any message id information
        return null;
    }

    @AllArgsConstructor(access = AccessLevel.PUBLIC)
    @SuppressWarnings("unused")
    private static class SubmitSmRequest {
        @JsonProperty("source_addr")
        private final String sourceAddr;

        @JsonProperty("source_addr_ton")
        private final int sourceAddrTon;

        @JsonProperty("source_addr_npi")
        private final int sourceAddrNpi;

        @JsonProperty("destination_addr")
        private final String destinationAddr;

        @JsonProperty("short_message")
        private final String shortMessage;
    }
}
