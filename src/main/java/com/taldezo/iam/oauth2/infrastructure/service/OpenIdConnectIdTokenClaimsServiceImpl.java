/*
 * Produces the ID token claim list used by both the code flow and the hybrid flow.
 * evaluateIdTokenClaims loads the token's user and sets the transformed username as subject. It
 * then merges default and per-client custom claims, followed by distributed claim names and
 * sources, into a Nimbus JWTClaimsSet builder. Finally it converts the resulting JSON entries to
 * Claim values. loadOrEvaluateIdTokenClaims instead reads the ID token snapshot persisted for the
 * session when the settings ask for persisted claims. Every collaborator is resolved through a
 * Provider at call time, while the constructor builds its own CommonTokenClaimService bound to the
 * fixed claim names.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.claims.IdTokenUserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectHybridFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.google.common.collect.ImmutableList;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class OpenIdConnectIdTokenClaimsServiceImpl implements OpenIdConnectCodeFlowIdTokenClaimsService, OpenIdConnectHybridFlowIdTokenClaimsService {

    private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectIdTokenClaimsServiceImpl.class);

    /**
     * These three names are the only configuration given to the CommonTokenClaimService built in
     * the constructor.
     */
    private static final Collection<String> ID_TOKEN_FIXED_CLAIMS = ImmutableList.<String>builder()
            .add("auth_time")
            .add("nonce")
            .add("acr")
            .build();

    /**
     * Each Provider is resolved with get() on every call rather than once, so the instance used
     * depends on how the injector scopes it.
     */
    private final Provider<IdTokenUserClaimExtractor> defaultUserClaimExtractors;
    private final Provider<OpenIdConnectIdTokenDistributedClaimProvider> distributedClaimsProvider;
    private final CommonTokenClaimService commonTokenClaimService;
    private final Provider<OAuth2UsernameTransformer> usernameTransformer;
    private final Provider<OAuth2UserLoader> userLoader;
    private final Provider<OAuth2GrantsSessionService> sessionService;
    private final Provider<OpenIdConnectIdTokenClaimsServiceSettings> settings;
    private final Provider<OAuth2ClientIdTokenExtensionProvider> clientExtensionProvider;

    @Inject
    public OpenIdConnectIdTokenClaimsServiceImpl(Provider<IdTokenUserClaimExtractor> defaultUserClaimExtractors,
                                                 Provider<OpenIdConnectIdTokenDistributedClaimProvider> distributedClaimsProvider,
                                                 Provider<OAuth2UsernameTransformer> usernameTransformer,
                                                 Provider<OAuth2UserLoader> userLoader,
                                                 Provider<OAuth2GrantsSessionService> sessionService,
                                                 Provider<OpenIdConnectIdTokenClaimsServiceSettings> settings,
                                                 Provider<OAuth2ClientIdTokenExtensionProvider> clientExtensionProvider) {
        this.defaultUserClaimExtractors = defaultUserClaimExtractors;
        this.distributedClaimsProvider = distributedClaimsProvider;
        // Created directly rather than injected, so every instance works with the same fixed claim
        // list.
        this.commonTokenClaimService = new CommonTokenClaimService(ID_TOKEN_FIXED_CLAIMS);
        this.usernameTransformer = usernameTransformer;
        this.userLoader = userLoader;
        this.sessionService = sessionService;
        this.settings = settings;
        this.clientExtensionProvider = clientExtensionProvider;
    }

    @Override
    public List<Claim<?>> evaluateIdTokenClaims(OAuth2TokenInformation idTokenInformation) {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder();

        // An unknown or invalid user aborts the whole evaluation with an
        // OAuth2RequestHandlingException, and no partial claim list is returned.
        PersistentUser user = userLoader.get().getValidUser(idTokenInformation.username())
                .orElseThrow(() -> new OAuth2RequestHandlingException(
                        "Token not assigned to valid user: " + LogUtil.quote(idTokenInformation.username())));

        // add default claims
        claims.subject(usernameTransformer.get().apply(user));

        // Looked up once and shared by the custom and distributed claim steps, so both see the
        // same per-client extension or the same absence of one.
        Optional<OAuth2ClientIdTokenExtension> clientIdTokenExtension = clientExtensionProvider.get().extensionPerClientId(idTokenInformation.clientId());

        // Custom claims are written before distributed claims. If a custom claim were named
        // _claim_names or _claim_sources, the later claim() calls would replace it.
        addCustomClaims(claims, user, idTokenInformation, clientIdTokenExtension);

        addDistributedClaims(claims, clientIdTokenExtension);

        // Each top-level JSON entry, including the subject under "sub", becomes one Claim through
        // the access token service's wrap helper.
        return claims.build().toJSONObject().entrySet()
                .stream().map(OAuth2AccessTokenClaimsServiceImpl::wrap).toList();
    }

    private void addDistributedClaims(JWTClaimsSet.Builder jwtClaimsSet,
                                      Optional<OAuth2ClientIdTokenExtension> clientIdTokenExtension) {
        Optional<DistributedClaims> clientSpecificClaims = clientIdTokenExtension
                .flatMap(OAuth2ClientIdTokenExtension::idTokenDistributedClaims);
        // With client-specific distributed claims, the global ones, or an empty set if there are
        // none, are combined with them. Without client-specific claims the global ones are written
        // alone, and an absent global value adds neither claim.
        if (clientSpecificClaims.isPresent()) {
            DistributedClaims combinedDistributedClaims = distributedClaimsProvider.get().distributedClaims()
                    .orElse(DistributedClaims.emptyDistributedClaims())
                    .combineWith(clientSpecificClaims.get());

            jwtClaimsSet.claim("_claim_names", combinedDistributedClaims.getClaimNames());
            jwtClaimsSet.claim("_claim_sources", combinedDistributedClaims.getClaimSources());
        } else {
            distributedClaimsProvider.get().distributedClaims()
                    .ifPresent(distributedClaims -> {
                        jwtClaimsSet.claim("_claim_names", distributedClaims.getClaimNames());
                        jwtClaimsSet.claim("_claim_sources", distributedClaims.getClaimSources());
                    });
        }
    }

    @Override
    public List<Claim<?>> loadOrEvaluateIdTokenClaims(OAuth2TokenInformation tokenInformation) {
        // When persisted claims are enabled, the session's stored snapshot replaces evaluation
        // entirely. A session without stored claims yields an empty list rather than falling back
        // to evaluation.
        if (settings.get().isUsePersistedClaims()) {
            // The raw session id is rewrapped as an OAuth2SessionId, the type the grants session
            // service looks up by.
            return loadIdTokenClaims(OAuth2SessionId.oAuth2SessionId(tokenInformation.getSessionId().getId()));
        }
        return evaluateIdTokenClaims(tokenInformation);
    }

    private List<Claim<?>> loadIdTokenClaims(OAuth2SessionId sessionId) {
        return sessionService.get().getSessionClaims(sessionId)
                .map(OAuth2SessionClaims::getIdTokenSnapshot)
                .map(OAuth2SessionClaims::toClaims)
                .orElse(Collections.emptyList());
    }

    private void addCustomClaims(
            JWTClaimsSet.Builder jwtClaimsSet,
            PersistentUser persistentUser,
            OAuth2TokenClaimData tokenInfo,
            Optional<OAuth2ClientIdTokenExtension> clientIdTokenExtension
    ) {
        // Any RuntimeException from extraction or merging is logged with its message and rethrown
        // wrapped in an OAuth2RequestHandlingException, so callers see a single exception type.
        try {
            List<Claim<?>> defaultClaims = commonTokenClaimService
                    .extractCustomClaimValues(defaultUserClaimExtractors.get().userClaimExtractors(), persistentUser, tokenInfo);
            // A client without an extension contributes no custom claims, and the default claims
            // are still merged.
            List<Claim<?>> clientSpecificClaims = clientIdTokenExtension
                    .map(extension -> commonTokenClaimService
                            .extractCustomClaimValues(extension.customClaims(), persistentUser, tokenInfo))
                    .orElse(Collections.emptyList());
            commonTokenClaimService.combineDefaultAndClientSpecificClaims(jwtClaimsSet, defaultClaims, clientSpecificClaims);
        } catch (RuntimeException e) {
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Exception occurred while retrieving ID Token custom claim: " + e.getMessage(), e);
            throw new OAuth2RequestHandlingException(e);
        }
    }

}
