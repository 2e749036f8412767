/*
 * Sends one OpenID Connect back-channel logout by POSTing a logout token as the form-encoded
 * logout_token parameter to the relying party's logout URI. call() gets a fresh HTTP client from
 * the supplier, executes the request, and hands the response to checkStatusCode. Only a 200 or 204
 * status returns a success message. Any other status, and any I/O failure, comes out as an
 * IOException naming the OP, the RP and the URI. Instances can only be made through the Lombok
 * builder, because the all-args constructor is private.
 */
package com.taldezo.iam.oauth2.infrastructure.logoutaction;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogout;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.abbreviate;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BackchannelLogoutImpl implements BackchannelLogout {

    private static final ELogger LOG = ELoggerFactory.getLogger(BackchannelLogoutImpl.class);

    @Getter
    private final AuthorizationServerId openIdProvider;
    @Getter
    private final OAuth2ClientId relyingParty;
    @Getter
    private final URI backchannelLogoutUri;
    /**
     * The raw signed token; it is written to the log only through tokenRepresentation, never
     * verbatim.
     */
    private final String logoutToken;
    /**
     * Invoked once per call(); the client it returns is closed by the try-with-resources, so each
     * logout uses its own client.
     */
    private final Supplier<CloseableHttpClient> httpClientSupplier;
    private final OAuth2TokenRepresentation tokenRepresentation;

    @Override
    public String call() throws IOException {
        try (CloseableHttpClient httpClient = httpClientSupplier.get()) {
            LOG.debug("Execute OpenID Connect Back-Channel Logout using token: " + quote(tokenRepresentation.apply(logoutToken)));
            // The response handler form lets the client consume and release the response; the
            // handler's return value becomes the result of call().
            return httpClient.execute(createBackchannelLogoutRequest(logoutToken), this::checkStatusCode);
        } catch (IOException e) {
            throw new IOException(format("OP %s failed to perform OIDC back-channel logout for RP %s at %s: %s",
                    logSafeQuote(openIdProvider), logSafeQuote(relyingParty),
                    logSafeQuote(backchannelLogoutUri), e.getMessage()), e);
        }
    }

    /**
     * Maps the status to a result. 200 and 204 return a message, 400 throws with the body, and
     * every other code throws with just the number.
     */
    private String checkStatusCode(ClassicHttpResponse response) throws IOException, ParseException {
        int statusCode = response.getCode();
        if (isOk(statusCode)) {
            return format("OP %s successfully performed back-channel logout for RP %s at %s.",
                    logSafeQuote(openIdProvider),
                    logSafeQuote(relyingParty),
                    logSafeQuote(backchannelLogoutUri));
        } else if (statusCode == 400) {
            // The body is cut with abbreviate to 200 characters, so a 500-character error body
            // becomes its first 197 characters plus "...".
            throw new IOException("RP returned status 400 with body " + logSafeQuote(abbreviate(responseBody(response),
                    200)));
        } else {
            throw new IOException(format("RP returned status %d", statusCode));
        }
    }

    private static String responseBody(ClassicHttpResponse response) throws IOException, ParseException {
        // A response with no entity gives an empty string instead of failing in EntityUtils.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    }

    /**
     * The boxed Integer parameter is unboxed by each == against an int literal, so the comparisons
     * are by value.
     */
    private static boolean isOk(Integer statusCode) {
        return statusCode == 200 || statusCode == 204;
    }

    private HttpPost createBackchannelLogoutRequest(String logoutToken) {
        // The URI is passed through IamUriBuilder to get the request target rather than being
        // handed to HttpPost directly.
        HttpPost request = new HttpPost(IamUriBuilder.fromUri(backchannelLogoutUri).build());
        request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("logout_token", logoutToken));
        request.setEntity(new UrlEncodedFormEntity(urlParameters));
        return request;
    }
}
