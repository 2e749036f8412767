/*
 * Builds the list of claims that go into an access token. evaluateAccessTokenClaims looks up the
 * user by the token's username and finds an optional extension for the token's client. It then
 * fills one JWTClaimsSet builder, first with custom claims from the default and client-specific
 * extractors, then with sub, iss, aud and distributed claims. Finally it turns the built set's
 * JSON object into Claim wrappers. loadOrEvaluateAccessTokenClaims instead returns the
 * access-token snapshot stored with the grant session when persisted claims are enabled. All state
 * is set in the constructor and only read afterwards.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.google.common.collect.ImmutableList;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation for the {@link com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService} business service.
 * The purpose is to assemble some default access token claims and
 * gather additional custom claims relating to the user by inspecting the token information data structure.
 */
@SuppressWarnings("ClassCanBeRecord")
final public class OAuth2AccessTokenClaimsServiceImpl implements OAuth2AccessTokenClaimsService {
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AccessTokenClaimsServiceImpl.class);
    /**
     * list of access token claim names that always contain fixed values:
     */
    private static final Collection<String> ACCESS_TOKEN_FIXED_CLAIMS = ImmutableList.<String>builder()
            .addAll(JWTClaimsSet.getRegisteredNames())
            .add("random")
            .add("scope")
            .build();
    @NonNull
    private final UserStore userStore;
    @NonNull
    private final List<UserClaimExtractor<?>> defaultUserClaimExtractors;
    @NonNull
    private final OAuth2ClientAccessTokenExtensionProvider clientExtensionProvider;
    /**
     * Empty when the builder received null; then only client-specific distributed claims, if any,
     * are emitted.
     */
    @NonNull
    private final Optional<DistributedClaims> defaultDistributedClaims;
    @NonNull
    private final CommonTokenClaimService commonTokenClaimService;
    /**
     * Empty when the builder received null; a present but blank value is also ignored when the iss
     * claim is written.
     */
    @NonNull
    private final Optional<String> issuer;
    private final boolean includeSubClaim;
    @NonNull
    private final List<String> defaultAudience;
    @NonNull
    private final OAuth2UsernameTransformer usernameTransformer;
    @NonNull
    private final OAuth2GrantsSessionService sessionService;
    /**
     * Chooses between reading stored session claims and computing claims from scratch in
     * loadOrEvaluateAccessTokenClaims.
     */
    private final boolean isUsePersistedClaims;

    @Builder
    @SuppressWarnings("javadoc")
    public OAuth2AccessTokenClaimsServiceImpl(@NonNull UserStore userStore,
                                              @NonNull List<UserClaimExtractor<?>> defaultUserClaimExtractors,
                                              @NonNull OAuth2ClientAccessTokenExtensionProvider clientExtensionProvider,
                                              @Nullable DistributedClaims defaultDistributedClaims,
                                              @Nullable String issuer, boolean includeSubClaim,
                                              @Singular("defaultAudience") @NonNull List<String> defaultAudience,
                                              @NonNull OAuth2UsernameTransformer usernameTransformer,
                                              @NonNull OAuth2GrantsSessionService sessionService,
                                              boolean isUsePersistedClaims) {
        this.userStore = userStore;
        this.defaultUserClaimExtractors = defaultUserClaimExtractors;
        this.clientExtensionProvider = clientExtensionProvider;
        this.defaultDistributedClaims = Optional.ofNullable(defaultDistributedClaims);
        // Not injected: every instance creates its own helper bound to the fixed claim names.
        this.commonTokenClaimService = new CommonTokenClaimService(ACCESS_TOKEN_FIXED_CLAIMS);
        this.issuer = Optional.ofNullable(issuer);
        this.includeSubClaim = includeSubClaim;
        this.defaultAudience = defaultAudience;
        this.usernameTransformer = usernameTransformer;
        this.sessionService = sessionService;
        this.isUsePersistedClaims = isUsePersistedClaims;
    }

    @Override
    public List<Claim<?>> evaluateAccessTokenClaims(OAuth2TokenInformation accessTokenInformation) {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder();
        // The user lookup sits outside the try in addCustomClaims, so a failure here is not
        // turned into OAuth2RequestHandlingException.
        PersistentUser user = userStore.getByIdentity(accessTokenInformation.username());
        // Empty when the client has no extension; the later steps then use only the default
        // extractors, audience and distributed claims.
        Optional<OAuth2ClientAccessTokenExtension> clientAccessTokenExtension = clientExtensionProvider.extensionPerClientId(accessTokenInformation.getClientId());

        addCustomClaims(claims, user, accessTokenInformation, clientAccessTokenExtension);
        // Runs after the custom claims, so sub, iss, aud and the distributed-claim members are
        // written into the builder last.
        addRegisteredClaims(user, claims, clientAccessTokenExtension);
        // Each top-level entry of the built set's JSON object becomes one Claim, in the builder's
        // iteration order.
        return claims.build().toJSONObject().entrySet().stream()
                .map(OAuth2AccessTokenClaimsServiceImpl::wrap)
                .toList();
    }

    @Override
    public List<Claim<?>> loadOrEvaluateAccessTokenClaims(OAuth2TokenInformation tokenInformation) {
        if (isUsePersistedClaims) {
            // Rebuilds an OAuth2SessionId from the raw id held in the token information's session
            // id.
            return loadAccessTokenClaims(OAuth2SessionId.oAuth2SessionId(tokenInformation.getSessionId().getId()));
        } else {
            return evaluateAccessTokenClaims(tokenInformation);
        }
    }

    /**
     * Returns an empty list, not an error, when the session has no stored claims or its
     * access-token snapshot is absent.
     */
    private List<Claim<?>> loadAccessTokenClaims(OAuth2SessionId sessionId) {
        return sessionService.getSessionClaims(sessionId)
                .map(OAuth2SessionClaims::getAccessTokenSnapshot)
                .map(OAuth2SessionClaims::toClaims)
                .orElse(List.of());
    }

    /**
     * add registered claims
     */
    private void addRegisteredClaims(PersistentUser user, JWTClaimsSet.Builder jwtClaimsSet,
                                     Optional<OAuth2ClientAccessTokenExtension> clientAccessTokenExtension) {
        if (includeSubClaim) {
            // The subject is the transformer's result for the user, not the raw username from the
            // token information.
            jwtClaimsSet.subject(usernameTransformer.apply(user));
        }
        // An absent or blank issuer leaves iss unset.
        issuer.filter(StringUtils::isNotBlank).ifPresent(jwtClaimsSet::issuer);
        addAudienceClaim(jwtClaimsSet, clientAccessTokenExtension);
        addDistributedClaims(jwtClaimsSet, clientAccessTokenExtension);
    }

    private void addDistributedClaims(JWTClaimsSet.Builder jwtClaimsSet,
                                      Optional<OAuth2ClientAccessTokenExtension> clientAccessTokenExtension) {
        Optional<DistributedClaims> clientSpecificClaims =
                clientAccessTokenExtension.flatMap(OAuth2ClientAccessTokenExtension::distributedClaims);
        // Client distributed claims are merged with the defaults, or with an empty set when there
        // are no defaults. Without client claims, the defaults are used alone. When neither
        // exists, _claim_names and _claim_sources are left out.
        if (clientSpecificClaims.isPresent()) {
            DistributedClaims combinedDistributedClaims = defaultDistributedClaims
                    .orElse(DistributedClaims.emptyDistributedClaims())
                    .combineWith(clientSpecificClaims.get());

            jwtClaimsSet.claim("_claim_names", combinedDistributedClaims.getClaimNames());
            jwtClaimsSet.claim("_claim_sources", combinedDistributedClaims.getClaimSources());
        } else {
            defaultDistributedClaims
                    .ifPresent(claims -> {
                        jwtClaimsSet.claim("_claim_names", claims.getClaimNames());
                        jwtClaimsSet.claim("_claim_sources", claims.getClaimSources());
                    });
        }
    }

    private void addAudienceClaim(JWTClaimsSet.Builder jwtClaimsSet, Optional<OAuth2ClientAccessTokenExtension> clientAccessTokenExtension) {
        // Merges default and client audiences, keeping first-seen order and dropping duplicates by
        // a linear contains check. For example, defaults [a, b] and client [b, c] give [a, b, c].
        List<String> audience = new ArrayList<>();
        Stream.concat(
                        defaultAudience.stream(),
                        clientAccessTokenExtension
                                .map(OAuth2ClientAccessTokenExtension::audiences)
                                .orElse(Collections.emptyList())
                                .stream())
                .filter(Predicate.not(audience::contains))
                .forEach(audience::add);
        // aud is set only when at least one audience exists, so an empty list never reaches the
        // token.
        if (!audience.isEmpty()) {
            jwtClaimsSet.audience(audience);
        }
    }

    private void addCustomClaims(JWTClaimsSet.Builder jwtClaimsSet, PersistentUser persistentUser, OAuth2TokenClaimData tokenInfo,
                                 Optional<OAuth2ClientAccessTokenExtension> clientAccessTokenExtension) {
        try {
            // Default extractors run for every token, while client extractors run only when an
            // extension exists. Both get the same user and token data before the service combines
            // them into the builder.
            List<Claim<?>> defaultClaims = commonTokenClaimService.extractCustomClaimValues(defaultUserClaimExtractors, persistentUser, tokenInfo);

            List<Claim<?>> clientSpecificClaims = clientAccessTokenExtension
                    .map(extension -> commonTokenClaimService.extractCustomClaimValues(extension.userClaimExtractors(),
                            persistentUser, tokenInfo))
                    .orElse(Collections.emptyList());

            commonTokenClaimService.combineDefaultAndClientSpecificClaims(jwtClaimsSet, defaultClaims, clientSpecificClaims);
        } catch (RuntimeException e) {
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Exception occurred while retrieving access token custom claim: " + e.getMessage(), e);
            throw new OAuth2RequestHandlingException(e);
        }
    }

    /**
     * wraps a claims map entry as a {@link Claim}
     *
     * @param entry claim name and value
     * @return {@link Claim}
     */
    static Claim<?> wrap(Map.Entry<String, Object> entry) {
        // The anonymous Claim keeps a reference to the map entry; value() returns a method
        // reference, so the value is read from the entry whenever it is asked for.
        return new Claim<>() {
            @Override
            public String name() {
                return entry.getKey();
            }

            @Override
            public ClaimValue value() {
                return entry::getValue;
            }
        };
    }
}
