/*
 * Runs one SMS gateway HTTP exchange on a shared Apache HttpClient and turns its outcome into a
 * value or an SMS exception. A message strategy supplies the request. executeAndProcess sends it,
 * accepts only 2xx responses, feeds the optional body to a caller-supplied processor and releases
 * the body afterwards. executeToVerifiedMessage chains this with the strategy: the body as text
 * goes to verifyMessage and then to extractMessageId, whose result is returned.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpSmsGatewayWorkflow {
    private static final ELogger LOG = ELoggerFactory.getLogger(HttpSmsGatewayWorkflow.class);

    /**
     * Supplied by the caller; this class never closes it.
     */
    private final CloseableHttpClient httpClient;

    public HttpSmsGatewayWorkflow(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String executeToVerifiedMessage(HttpSmsGatewayMessage messageStrategy) throws SmsGatewayException {
        String response = executeAndProcess(messageStrategy, this::convertEntityToString);
        messageStrategy.verifyMessage(response);
        return messageStrategy.extractMessageId(response);
    }

    /**
     * A missing entity, such as a 2xx reply without a body, becomes an empty string, so
     * verifyMessage still runs.
     */
    private String convertEntityToString(Optional<HttpEntity> entity) {
        if (entity.isEmpty()) {
            return "";
        }

        try {
            String entityContent = EntityUtils.toString(entity.get());
            if (entityContent == null) {
                throw new FailureException("Empty entity.");
            }
            return entityContent;
        } catch (ParseException | IOException e) {
            throw new FailureException("Extracting entity failed: " + e.getMessage(), e);
        }
    }

    public <T> T executeAndProcess(HttpSmsGatewayMessage messageStrategy,
                                   Function<Optional<HttpEntity>, T> processor) throws SmsGatewayException {
        HttpUriRequest request = messageStrategy.buildHttpRequest();

        // The URI is resolved before sending so it can be logged and attached to an
        // SmsGatewayUnavailableException; a malformed URI fails here before any request is made.
        URI requestUri = requestUri(request);

        try {
            LOG.debug("sendSms() - HTTP " + request.getMethod() + " to " + requestUri);

            // The response handler cannot throw SmsGatewayException, so that exception is carried
            // out as a Result failure and rethrown by orElseThrow(Function.identity()) once the
            // client has finished with the response.
            return httpClient.<Result<T, SmsGatewayException>>execute(request, response -> {
                Optional<HttpEntity> entity = Optional.empty();
                try {
                    entity = extractEntity(response, requestUri);
                    return Result.result(processor.apply(entity));
                } catch (SmsGatewayException e) {
                    return Result.failure(e);
                } finally {
                    // Releases the body whether processing succeeded or threw; entity stays empty
                    // if extractEntity threw, since that method consumes the body itself.
                    entity.ifPresent(EntityUtils::consumeQuietly);
                }
            }).orElseThrow(Function.identity());
        } catch (IOException e) {
            // I/O failures while executing mean the gateway could not be reached, so they map to
            // the unavailable exception with the URI.
            throw new SmsGatewayUnavailableException("Failed to execute request to SMS gateway: " + e.getMessage(),
                    requestUri, e);
        }
    }

    private static URI requestUri(HttpUriRequest request) throws SmsGatewayException {
        try {
            return request.getUri();
        } catch (URISyntaxException e) {
            throw new SmsGatewayException("Exception while executing request: " + e.getMessage(), e);
        }
    }

    private Optional<HttpEntity> extractEntity(ClassicHttpResponse response,
                                               URI serviceUri) throws SmsGatewayException {
        if (isSuccessCode(response.getCode())) {
            return Optional.ofNullable(response.getEntity());
        }

        // Non-2xx bodies are discarded before throwing so the connection is released.
        EntityUtils.consumeQuietly(response.getEntity());

        // 5xx means the gateway is unavailable; any other non-2xx code, such as 400 or 302, gives
        // a plain SmsGatewayException.
        if (isServerError(response.getCode())) {
            throw new SmsGatewayUnavailableException("SMS could not be sent. HTTP response returned error code: " +
                    response.getCode(), serviceUri);
        }

        throw new SmsGatewayException("SMS could not be sent. HTTP response returned error code: " + response.getCode());
    }

    private static boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private static boolean isServerError(int statusCode) {
        return statusCode >= 500;
    }
}
