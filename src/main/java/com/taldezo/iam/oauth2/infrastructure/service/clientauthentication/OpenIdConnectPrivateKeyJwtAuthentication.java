/*
 * Connects private_key_jwt client authentication to the client authentication framework for the
 * configuration named in LogicForConfig. The parser is one shared instance; the verifier is built
 * per call from the client loader, time provider, repository of accepted client assertions and an
 * endpoint URI composer. The composer's base URI is derived from the absolute path of the current
 * request, which must end in a par or token segment; any other endpoint is rejected when the
 * verifier is requested.
 */
package com.taldezo.iam.oauth2.infrastructure.service.clientauthentication;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionRepository;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2AsCentricEndpointUriComposer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@LogicForConfig(OpenIdConnectPrivateKeyJwtAuthenticationConfig.class)
public final class OpenIdConnectPrivateKeyJwtAuthentication implements OAuth2ClientAuthentication<OpenIdConnectPrivateKeyJwtAuthenticationPayload> {
    /**
     * matches() must cover the whole string; the greedy group 1 takes everything before the final
     * par or token segment, and a trailing slash is optional.
     */
    private static final Pattern VALID_URI_PATTERN = Pattern.compile("(.*)/(par|token)/?");
    private static final List<ClientAuthenticationMethod> CLIENT_AUTHENTICATION_METHODS = List.of(KnownClientAuthenticationMethod.PRIVATE_KEY_JWT);
    /**
     * One parser serves every call; it has no fields, so it keeps no state between requests.
     */
    private static final OpenIdConnectPrivateKeyJwtAuthenticationParser PARSER = new OpenIdConnectPrivateKeyJwtAuthenticationParser();
    private final Provider<OAuth2ClientLoader> clientLoader;
    private final Provider<TimeProvider> timeProvider;
    private final Provider<ExternalUriInfo> externalUriInfo;
    /**
     * Repository of accepted client assertions, handed to the verifier as its jti repository.
     */
    private final Provider<OAuth2AcceptedClientAssertionRepository> jtiRepository;

    @Inject
    public OpenIdConnectPrivateKeyJwtAuthentication(Provider<OAuth2ClientLoader> clientLoader,
                                                    Provider<TimeProvider> timeProvider,
                                                    Provider<ExternalUriInfo> externalUriInfo,
                                                    Provider<OAuth2AcceptedClientAssertionRepository> jtiRepository) {
        this.clientLoader = clientLoader;
        this.timeProvider = timeProvider;
        this.externalUriInfo = externalUriInfo;
        this.jtiRepository = jtiRepository;
    }

    @Override
    public List<ClientAuthenticationMethod> supportedAuthenticationMethods() {
        return CLIENT_AUTHENTICATION_METHODS;
    }

    public OAuth2ClientAuthenticationParser<OpenIdConnectPrivateKeyJwtAuthenticationPayload> authenticationParser() {
        return PARSER;
    }

    public OAuth2ClientAuthenticationVerifier<OpenIdConnectPrivateKeyJwtAuthenticationPayload> verifier() {
        // Rebuilt per call, so the time provider, loader and the request path used for the URI
        // composer all come from the current resolution of their providers.
        return OpenIdConnectPrivateKeyJwtAuthenticationVerifier.builder()
                .clientLoader(clientLoader.get())
                .timeProvider(timeProvider.get())
                .uriComposer(OAuth2AsCentricEndpointUriComposer.asCentricEndpointUriComposer(stripTokenOrPar(externalUriInfo.get().getAbsolutePath())))
                .jtiRepository(jtiRepository.get())
                .build();
    }

    private static URI stripTokenOrPar(URI path) {
        // Example: path "/base/token/" gives group 1 "/base", and "/base/par" also gives "/base";
        // "/base/authorize" does not match.
        Matcher matcher = VALID_URI_PATTERN.matcher(path.toASCIIString());
        // group(1) below is only valid after a successful match; this check guards that with the
        // given message.
        ViolationException.checkTrue(matcher.matches(), "Only par and token endpoints allowed");
        return URI.create(matcher.group(1));
    }
}
