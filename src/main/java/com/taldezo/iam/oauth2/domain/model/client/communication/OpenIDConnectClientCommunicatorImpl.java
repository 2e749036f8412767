package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimRequirement;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationSuccessResponse.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;
import com.taldezo.iam.oauth2.domain.model.client.OpenIDConnectCredentialImpl;
import com.taldezo.iam.oauth2.domain.model.client.communication.ClaimRequestSettings.ClaimRequestMember;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest.OpenIdConnectClaimsRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest.OpenIdConnectClaimsRequest.OpenIdConnectClaimsSetRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest.OpenIdConnectClaimsRequest.OpenIdConnectClaimsSetRequest.Entry;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceData;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceDataCollector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;

/**
 * A central service interface for communication with an OAuth 2.0 authorization server with OpenID Connect as client
 * application.
 * <p>
 * This class mainly builds and sends the required requests to the endpoints at the remote authorization server.
 *
 **/
public class OpenIDConnectClientCommunicatorImpl extends OAuth2ClientCommunicatorImpl {

    private final List<OAuth2RemoteResource> idTokenResources;

    /**
     * Returns a parameter object with information for requesting the authorization server's authorization endpoint.
     *
     * @param clientSession   object with session information
     * @param displayLanguage the display language to pass to OpenID Connect, or null if not defined in settings
     *
     * @return an object with all information required for accessing the authorization endpoint of the authorization
     *     server; if configured, the request has already been processed with a pushed authorization request (PAR)
     *
     * @throws FailureException if a technical problem occurs
     */
    @Override
    public OAuth2OidcAuthorizationRequest buildAndPrepareAuthzCodeRequest(OAuth2ClientSession clientSession,
            OAuth2Language displayLanguage) throws FailureException {
        OAuth2AuthorizationRequest authzReq = createAuthzCodeRequest(clientSession, displayLanguage);
        return exchangeViaPushedAuthorizationRequestIfAvailable(authzReq);

    }

    /**
     * Builds the OpenID Connect authentication request based on the OAuth2 authorization request of the superclass.
     *
     * @param clientSession   represents the current session
     * @param displayLanguage the desired display language
     *
     * @return an OpenID Connect authentication request
     */
    @Override
    protected OAuth2AuthorizationRequest createAuthzCodeRequest(OAuth2ClientSession clientSession,
            OAuth2Language displayLanguage) {
        // The superclass builds the plain request first, and its values are copied into a fresh
        // OIDC request below.
        OAuth2OidcAuthorizationRequest authzRequest = super.createAuthzCodeRequest(
                clientSession, displayLanguage);

        // orElseThrow raises NoSuchElementException if the response type is absent.
        OAuth2ResponseType reponseType = authzRequest.getResponseType()
                .orElseThrow(); // we asked for a response type in the OAuth2 authorization request as we must not expect validation errors.
        List<OAuth2Scope> scopes = authzRequest.getRequestedScopes();
        OAuth2ClientId clientId = authzRequest.getClientId();
        URI redirectUri = authzRequest.getRedirectURI()
                .orElseThrow(); // we asked for a redirect URI in the OAuth2 authorization request as we must not expect validation errors.
        URI authorizationEndpointURI = authzRequest.getAuthorizationEndpointURI();

        // State is taken from the superclass request, while the nonce and PKCE verifier come from
        // the client session. A claims parameter is only set when claim settings exist.
        return OpenIdConnectAuthenticationRequest.builder()
                .authorizationEndpointURI(authorizationEndpointURI)
                .responseType(reponseType)
                .clientId(clientId)
                .redirectUri(redirectUri)
                .scopes(scopes)
                .state(authzRequest.getState())
                .promptValues(getSettings().promptValues())
                .includeLanguageParameter(getSettings().includeLanguageParameter())
                .displayLanguage(displayLanguage)
                .maxAuthenticationAge(getSettings().maxAuthenticationAge())
                .acrValuesClaim(getSettings().acrValuesClaim())
                .claimsRequest(claims(getSettings().claimRequest()))
                .includeNonce(getSettings().includeNonce())
                .nonce(clientSession.getNonce())
                .customParameters(getSettings().customParameters())
                .codeVerifier(clientSession.getPkceVerifier())
                .build();
    }

    /**
     * Processes the access token response and validates the contained ID token.
     *
     * @param clientSession the OAuth2 client session
     * @param authzCode     authorization code found during authorization code request
     *
     * @return the parsed response if the ID token is valid, or an empty map otherwise
     */
    @Override
    protected Map<String, Object> getParsedAccessTokenResponse(OAuth2ClientSession clientSession,
            OAuth2AuthorizationCode authzCode) {
        Map<String, Object> parsedAccessTokenResponse = super.getParsedAccessTokenResponse(clientSession, authzCode);

        // On failed validation, callers get an empty map rather than null, so no token data from
        // the rejected response is passed on.
        if (getParser().validateIdToken(parsedAccessTokenResponse, clientSession,
                getSettings().clientCredentials())) {
            getLogger().debug(
                    "OpenID Connect ID Token successfully validated for client app \""
                            + getSettings().clientId().id()
                            + "\".");
            return parsedAccessTokenResponse;
        } else {
            getLogger().info("OpenID Connect ID Token validation failed - request is not authorized.");
            return new HashMap<>();
        }
    }

    @Override
    protected Optional<OAuth2Credential> toOAuth2Credential(OAuth2ResourceData oAuth2ResourceData,
            Map<String, Object> parsedAccessTokenResponse) {
        // A missing ID token becomes null in the credential. A credential is only created when an
        // access token is present.
        IdToken idToken = getParser().extractIdToken(parsedAccessTokenResponse).orElse(null);
        return getParser().extractAccessToken(parsedAccessTokenResponse)
                .map(
                        accessToken -> new OpenIDConnectCredentialImpl(oAuth2ResourceData.getProvidedUsername(),
                                oAuth2ResourceData.getContextData(),
                                oAuth2ResourceData.getRoles(),
                                accessToken,
                                idToken
                        )
                );
    }

    @Override
    protected Optional<OAuth2ResourceDataCollector> collectResources(Map<String, Object> parsedAccessTokenResponse) {
        // ID token resources are only merged after a successful regular collection. A failed
        // collector is filtered out and ends up as an empty Optional.
        return super.collectResources(parsedAccessTokenResponse)
                .filter(OAuth2ResourceDataCollector::isSuccessful)
                .map(collector -> collectResourcesFromIdToken(collector, parsedAccessTokenResponse));
    }

    /**
     * An empty list means no claims parameter at all. If no entry targets the ID token or userinfo
     * member, the request is returned with neither part set.
     */
    private Optional<OpenIdConnectClaimsRequest> claims(List<ClaimRequestSettings> claimRequestSettings) {
        if (claimRequestSettings.isEmpty()) {
            return Optional.empty();
        }

        OpenIdConnectClaimsRequest request = new OpenIdConnectClaimsRequest();
        // Each step's result is reassigned, so both the ID token and userinfo parts end up in the
        // returned request.
        request = addIdTokenClaims(request);
        request = addUserInfoClaims(request);

        return Optional.of(request);
    }

    private OpenIdConnectClaimsRequest addIdTokenClaims(OpenIdConnectClaimsRequest request) {
        List<Entry> idTokenClaims = getSettings().claimRequest()
                .stream()
                .filter(claim -> claim.topLevelMember()
                        .equals(ClaimRequestMember.ID_TOKEN))
                .map(this::claimSetEntry)
                .toList();
        // The ID token part is only added when at least one claim targets it, so it is never sent
        // empty.
        if (!idTokenClaims.isEmpty()) {
            return request.withIDTokenClaimsRequest(
                    new OpenIdConnectClaimsSetRequest(
                            idTokenClaims
                    )
            );

        }
        return request;
    }

    private OpenIdConnectClaimsRequest addUserInfoClaims(OpenIdConnectClaimsRequest request) {
        List<Entry> userInfoClaims = getSettings().claimRequest()
                .stream()
                .filter(claim -> claim.topLevelMember()
                        .equals(ClaimRequestMember.USERINFO))
                .map(this::claimSetEntry)
                .toList();
        // The userinfo part is only added when at least one claim targets it, so it is never sent
        // empty.
        if (!userInfoClaims.isEmpty()) {
            return request.withUserInfoClaimsRequest(
                    new OpenIdConnectClaimsSetRequest(
                            userInfoClaims
                    )
            );

        }
        return request;
    }

    private Entry claimSetEntry(ClaimRequestSettings claim) {
        String claimName = claim.claim();
        // The requirement is mapped by constant name. valueOf throws IllegalArgumentException if
        // ClaimRequirement has no constant of that name.
        ClaimRequirement requirement = ClaimRequirement.valueOf(claim.requirement().name());

        // The value count picks the form: none sets only the requirement, ["a"] sets value "a",
        // and ["a","b"] sets values ["a","b"].
        if (claim.values().isEmpty()) {
            return new Entry(claimName).withClaimRequirement(requirement);
        }

        if (claim.values().size() == 1) {
            return new Entry(claimName)
                    .withClaimRequirement(requirement)
                    .withValue(claim.values().getFirst());
        }
        return new Entry(claimName)
                .withClaimRequirement(requirement)
                .withValues(claim.values());
    }

    private OAuth2ResourceDataCollector collectResourcesFromIdToken(OAuth2ResourceDataCollector collector,
            Map<String, Object> parsedAccessTokenResponse) {
        // A null list means no ID token resources, so the collector is returned unchanged. An
        // empty list also leaves it unchanged.
        if (idTokenResources == null) {
            return collector;
        }

        Map<String, Object> resourceData = getParser().getParsedIdTokenPayLoad(parsedAccessTokenResponse);

        // Resources are merged in list order. The first failure stops the loop, so later resources
        // are not collected.
        for (OAuth2RemoteResource resource : idTokenResources) {
            collector = collector.collectorWithMergedData(resource.collectResource(resourceData));
            if (!collector.isSuccessful()) {
                getLogger().info("Unable to collect resource from OpenID Connect ID Token.");
                return collector;
            }
        }

        return collector;
    }

    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "Type in constructor enforced")
    @Override
    public OpenIDConnectClientParserImpl getParser() {
        // Always succeeds, because the constructor only accepts an OpenIDConnectClientParserImpl.
        return (OpenIDConnectClientParserImpl) super.getParser();
    }

    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "Type in constructor enforced")
    @Override
    public OpenIDConnectClientCommunicatorSettings getSettings() {
        // The constructor takes the general settings type, so this throws ClassCastException
        // unless the OIDC settings interface was passed.
        return (OpenIDConnectClientCommunicatorSettings) super.getSettings();
    }

    /**
     * Creates a new {@link OpenIDConnectClientCommunicatorImpl} instance.
     *
     * @param logger                      the logger
     * @param parser                      the parser to be used to analyze authorization server responses
     * @param resourceRequests            a (possibly empty) list of logic behind resource requests to be sent to the
     *                                    resource server
     * @param tokenRequestClientSecretProcessor processor for access token requests
     * @param tokenRepresentation         the services for hashing and encrypting for storing the data
     * @param settings                    settings for the communicator
     * @param httpClientInstance          the HTTP client used for the requests
     * @param idTokenResources            remote resources for collecting data from the ID token
     */
    @Builder(builderMethodName = "openIdConnectBuilder")
    @SuppressWarnings({"PMD.ArrayIsStoredDirectly", "PMD.ExcessiveParameterList"})
    public OpenIDConnectClientCommunicatorImpl(@NonNull ELogger logger,
            OpenIDConnectClientParserImpl parser,
            List<OAuth2ClientResourceRequestLogic> resourceRequests,
            Supplier<OAuth2TokenRequestClientSecretProcessor> tokenRequestClientSecretProcessor,
            OAuth2TokenRepresentation tokenRepresentation,
            OAuth2ClientCommunicatorSettings settings,
            HttpClient httpClientInstance,
            List<OAuth2RemoteResource> idTokenResources) {

        super(logger, parser, resourceRequests, tokenRequestClientSecretProcessor, tokenRepresentation, settings,
                httpClientInstance);
        // Stored as given; null is allowed and disables ID token resource collection.
        this.idTokenResources = idTokenResources;
    }
}
