/*
 * Decodes an OAuth 2.0 access token string into a ticket by validating it against a configured
 * authorization server. Each decode call builds a new decoder service: it resolves the referenced
 * server's settings in the configured context, binds a certificate credential extractor to the
 * current HTTP request and gateway settings, wires token, user, client and binding lookups into a
 * validation service, and parses tokens with the server's token representation. Nothing is kept
 * between calls, so the configuration lookups and the request binding happen every time.
 */
package com.taldezo.iam.login.app.application.configuration.oauth;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.login.app.misc.RequestThreadContext;
import com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.service.token.OAuth2AccessTokenDecoderService;
import com.taldezo.iam.oauth2.domain.model.parser.RawOAuth2TokenParser;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationServiceImpl;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2TokenBindingClientCertificateCredentialExtractor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "OAuth 2.0 Access Token Ticket Decoder",
        description = "Decodes an OAuth 2.0 Access Token to a ticket containing the username and roles. This plugin can only be used within the Loginapp.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@lombok.Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2AccessTokenDecoderConfig implements TicketDecoder {

    @PluginProperty(
            displayName = "OAuth 2.0 Authorization Server Reference",
            optional = false,
            description = "The unique identifier of the Authorization Server.<br>" +
                    "This must reference an Authorization Server in the top-level OAuth 2.0 Settings of the Loginapp.")
    private OAuth2ASIdentifierConfig authorizationServerReference;

    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "<p>Controls whether the Access Token's scopes are added as roles to the authenticated user.</p>")
    private boolean addScopesAsRoles;

    /**
     * No default is set here; the context must be injected or passed to the builder before decode
     * runs, because the server lookup, the gateway lookup and the error message all read it.
     */
    @ConfigurationContextField
    private ConfigurationContext context;

    /**
     * Throws IllegalStateException when the referenced server has no configuration, so decode
     * fails before any token is parsed.
     */
    private OAuth2AccessTokenDecoderService createValidator() {
        AuthorizationServerId authorizationServerId = AuthorizationServerId.authorizationServerId(authorizationServerReference.getIdentifier());
        Optional<OAuth2ASConfig> asConfig = OAuth2AuthorizationServersConfig.getASConfigById(authorizationServerId, context);
        if (asConfig.isEmpty()) {
            throw new IllegalStateException("Configuration for OAuth 2.0 authorization server with ID " + LogUtil.quote(authorizationServerId.id())
                    + " in context " + context.getIdentifier() + " is required");
        }

        // The gateway settings may be absent; the extractor receives the Optional as it is.
        Optional<AirlockGatewayConfig> airlockConfig = ServletConfigUtils.findGatewayConfig(context);
        OAuth2TokenBindingClientCertificateCredentialExtractor certificateCredentialExtractor =
                new OAuth2TokenBindingClientCertificateCredentialExtractor(getHttpServletRequest(), airlockConfig);

        // These suppliers call asConfig.get(), which cannot throw here because the empty case was
        // rejected above; the extractor supplier returns the single instance built for this call.
        OAuth2AccessTokenValidationService validationService = new OAuth2AccessTokenValidationServiceImpl(
                () -> asConfig.get().loginTokenService(),
                () -> asConfig.get().getUserLoader(),
                () -> asConfig.get().getClientLoader(),
                () -> certificateCredentialExtractor,
                () -> asConfig.get().getTokenBindingVerifier());

        // The parser takes the server's token representation, so the configured format decides how
        // the raw string is read.
        RawOAuth2TokenParser tokenParser = new RawOAuth2TokenParser(asConfig.get().tokenRepresentation());
        return new OAuth2AccessTokenDecoderService(validationService, tokenParser, addScopesAsRoles);
    }

    private static HttpServletRequest getHttpServletRequest() {
        // Falls back to the injected request when none is bound to the current thread.
        try {
            return RequestThreadContext.getRequest();
        } catch (Exception e) { //NOSONAR
            // Any exception from the thread lookup, not only a missing binding, leads to this
            // injector lookup.
            return LegacyPluginInjectorFactory.getInjector().getInstance(HttpServletRequest.class);
        }
    }

    /**
     * The URL encoding scheme is not used; the token string goes to the decoder service unchanged,
     * and a validator is rebuilt for every call.
     */
    @Override
    public Ticket decode(String ticketString, String urlEncodingScheme)
            throws TicketEncodingException {

        OAuth2AccessTokenDecoderService validator = createValidator();
        return validator.decode(ticketString);
    }
}
