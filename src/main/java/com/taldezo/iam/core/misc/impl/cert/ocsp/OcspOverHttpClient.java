package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP Client implementation that performs OCSP requests over the HTTP protocol.
 */
// @formatter:off
@NoArgsConstructor
@Plugin(
        displayName = "OCSP Over HTTP Client",
        description = "An OCSP Client implementation that performs OCSP requests over the HTTP protocol."
)
// @formatter:on
public class OcspOverHttpClient implements OcspClient {

    private static final ELogger LOG = ELoggerFactory.getLogger(OcspOverHttpClient.class);

    private static final ContentType OCSP_REQUEST_HTTP_CONTENT_TYPE = ContentType.create("application/ocsp-request");

    /**
     * Part of the plugin configuration.
     */
    @PluginProperty(
            displayName = "HTTP Client",
            description = "Configuration of the HTTP-Client which is used to perform the OCSP requests.",
            optional = false)
    private HttpClientConfig httpClientConfig;


    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR") // Field is in fact initialized, but in another lifecycle hook.
    private HttpClient httpClient;


    /**
     * Only the configuration is set here. httpClient stays null until initializeHttpClient has
     * run.
     */
    @Builder
    public OcspOverHttpClient(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }

    @AfterConfigActivation
    void initializeHttpClient() throws InitializeException {
        try {
            // Key-material or I/O errors while building the client become InitializeException, so
            // configuration activation fails.
            httpClient = httpClientConfig.createHttpClient();
        } catch (GeneralSecurityException | IOException e) {
            throw new InitializeException(e);
        }
    }

    @Override
    public OCSPResp execute(OCSPReq request, URI uri) throws OcspRequestFailedException {
        try {
            HttpUriRequest httpRequest = createHttpPostRequestFromOcspRequest(request, uri);

            LOG.debug("Performing OCSP request over HTTP to the OCSP responder with URI: " + uri.toString());
            // The body is parsed inside the handler because the response is closed after the
            // handler returns. A non-200 status becomes a failure Result instead of an exception
            // thrown from inside the handler.
            Result<OCSPResp, OcspRequestFailedException> result = httpClient.execute(httpRequest, response -> {
                LOG.debug("Extracting OCSP response from HTTP response.");
                int statusCode = response.getCode();
                // Only 200 is accepted. A non-200 body is not parsed at all.
                if (statusCode != HttpStatus.SC_OK) {
                    return Result.failure(new OcspRequestFailedException(
                            "Expected HTTP response with status \"200\" (OK), but was \"" + statusCode + "\". URI: " + uri.toASCIIString()));
                }
                // A malformed or truncated body makes this constructor throw IOException, which is
                // wrapped by the catch below.
                return Result.result(new OCSPResp(response.getEntity().getContent()));
            });

            return result.orElseThrow(OcspRequestFailedException::new);
        } catch (IOException e) {
            // The URI is rendered in ASCII form so that non-ASCII characters stay readable in the
            // message.
            throw new OcspRequestFailedException("Failed to perform the OCSP request to the OCSP responder with URI: " + uri.toASCIIString(), e);
        }
    }

    /**
     * Creates a HTTP Post request from the given OCSP request. Set the URI to the given URI. The content type of the request is set to
     * {@code application/ocsp-request}.
     *
     * @return A HTTP Post request from the given OCSP request.
     */
    private static HttpUriRequest createHttpPostRequestFromOcspRequest(OCSPReq request, URI uri) throws IOException {
        HttpPost postRequest = new HttpPost(uri);
        // The body is the DER-encoded request, sent with the application/ocsp-request content
        // type.
        ByteArrayEntity ocspEntity = new ByteArrayEntity(request.getEncoded(), OCSP_REQUEST_HTTP_CONTENT_TYPE);
        postRequest.setEntity(ocspEntity);
        return postRequest;
    }
}
