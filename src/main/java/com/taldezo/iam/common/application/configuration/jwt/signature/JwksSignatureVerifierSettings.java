/*
 * Verifies JWT signatures with keys fetched from a configured JWKS URL. At configuration time, the
 * URL must be absolute and use the https scheme. On activation, an HTTP client is created from the
 * configured client settings and wrapped in an HttpClientRemoteJWKSetLoader whose refresh interval
 * is the configured number of minutes. That loader and the parsed URL then form a single
 * JwksSignatureValidator. Every isSignatureValid call wraps that shared validator in a fresh
 * JwtSignatureVerifierImpl, so all calls share one loader and whatever it caches.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.common.domain.service.jwt.signature.HttpClientRemoteJWKSetLoader;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Objects;

/**
 * Implements {@link JwtSignatureVerifier} for configurations based on keys provided in a JWKS. The keys are denoted by
 * URL and must be obtained from that location. Fetched keys are cached automatically.
 */
@Plugin(displayName = "JWKS Ticket Verifier Settings",
        description = "<p>JWT Signature verification based on fetching key information from a URL providing a JWKS\n"
            + "(see <a href=\"https://www.rfc-editor.org/rfc/rfc7517\" target=\"_blank\">RFC7517</a>).</p>\n")
@NoArgsConstructor
public final class JwksSignatureVerifierSettings implements JwtSignatureVerifier {

    /**
     * At activation this value is parsed with URI.create. The validator checks it first, so a
     * value that parses but is relative or not https is rejected earlier.
     */
    @StringProperty(displayName = JWKS_URL_DISPLAY_NAME,
            description = "<p>\n"
                + "The URL providing the JWKS. Must be an absolute URL with \"https\" scheme.\n"
                + "</p>",
            optional = false)
    private String url;

    /**
     * This must match the field name, because the URI validator reads the property by this key.
     */
    private static final String JWKS_URL_FIELD = "url";

    private static final String JWKS_URL_DISPLAY_NAME = "JWKS URL";

    /**
     * This property is required. It is used only at activation to create the HTTP client, and that
     * step can fail with security or I/O errors.
     */
    @PluginProperty(displayName = "HTTP Client",
            description = "<p>\n"
                + "The HTTP Client used to fetch the JWKS data\n"
                + "</p>",
            optional = false)
    private HttpClientConfig httpClient;

    /**
     * The value is converted with Duration.ofMinutes. For example, the default of 10 gives a
     * ten-minute refresh interval. The minimum of 1 rules out zero or negative intervals coming
     * from configuration.
     */
    @IntegerProperty(displayName = "Cache Refresh Time [minutes]",
        exampleValues = {10, 60, 120},
        description = "Time in minutes after which cached data from the JWKS endpoint is refreshed.\n"
            + "<p>The refresh is asynchronous: the first request after this time still receives the "
            + "previously cached data and triggers a reload in the background.</p>\n"
            + "<p>Subsequent requests receive the refreshed data.</p>\n"
            + "<p>Data not requested for twice this time expires and is reloaded synchronously on the next request, "
            + "so served data is never older than twice this time.</p>\n"
            + "<p>The JWKS data is additionally reloaded if a key is not yet known, or if a signature check with a "
            + "known key fails.</p>\n"
            + "<p>If a refresh fails, the previously fetched data is kept while the entry is still in use.</p>",
        defaultValue = 10,
        minValue = 1,
        optional = true
    )
    private int cacheRefreshTimeInMinutes;

    /**
     * This field is null until activation and is then shared by every verification call.
     */
    private JwksSignatureValidator jwksSignatureValidator;

    /**
     * @return can only be called after {@link #afterConfigActivation()} has been called by the plugin management
     */
    public JwksSignatureValidator getJwksSignatureValidator() {
        // The field is returned as is, so this gives null rather than failing when activation has
        // not run.
        return jwksSignatureValidator;
    }

    /**
     * The constructor performs no validation and builds no loader. If cacheRefreshTimeInMinutes is
     * left unset on the builder, it is 0.
     */
    @Builder
    public JwksSignatureVerifierSettings(String url, HttpClientConfig httpClient, int cacheRefreshTimeInMinutes) {
        this.url = url;
        this.httpClient = httpClient;
        this.cacheRefreshTimeInMinutes = cacheRefreshTimeInMinutes;
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // The loader is built before the URL is parsed, so HTTP client failures surface first as a
        // FailureException. A malformed URL would make URI.create throw IllegalArgumentException.
        this.jwksSignatureValidator = new JwksSignatureValidator(getRemoteJwksLoader(), URI.create(url));
    }

    @ConfigurationValidator
    static void validateJwksUrl(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context, com.taldezo.iam.plugin.api.config.Environment validationEnvironment)
            throws ConfigurationException {
        // Absoluteness is checked before the scheme. This validator does not look at the
        // validation environment, so it runs for every environment.
        UriPropertyValidator.uriPropertyValidator(
            JWKS_URL_FIELD,
            JWKS_URL_DISPLAY_NAME,
            config, env, context)
                .validateIsAbsolute()
                .validateHasHttpsScheme();
    }

    @Override
    public boolean isSignatureValid(JsonWebSignatureToken signedJwt) throws JwtSignatureVerifierException {
        // A verifier is rebuilt on each call, but it wraps the same validator. A missing
        // activation fails fast with a NullPointerException.
        return JwtSignatureVerifierImpl.jwksBuilder()
                .validator(Objects.requireNonNull(jwksSignatureValidator, "AfterConfigActivation has not been called"))
                .build()
                .isSignatureValid(signedJwt);
    }

    private RemoteJWKSetLoader getRemoteJwksLoader() {
        try {
            // The checked exceptions from client creation are wrapped in an unchecked
            // FailureException, so they propagate out of afterConfigActivation.
            return new HttpClientRemoteJWKSetLoader(httpClient.createHttpClientForDomainClasses(),
                Duration.ofMinutes(cacheRefreshTimeInMinutes));
        } catch (GeneralSecurityException | IOException e) {
            throw new FailureException("Failed to initialize OAuth 2.0 HTTP client.", e);
        }
    }
}
