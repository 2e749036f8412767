/*
 * Builds the actor claim set for an exchanged token by putting the authenticated client id of the
 * grant request under "sub" and copying the subject token's own "act" value beside it, so an
 * earlier actor chain is kept nested. For example, client id "svc-b" with a subject token whose
 * "act" is {"sub": "svc-a"} gives {"sub": "svc-b", "act": {"sub": "svc-a"}}. The "act" value is
 * added only if it is present and passes the JSON serialization check. Otherwise the "act" claim
 * is left out. The result is always a present Optional, so the "sub" claim is always emitted.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeAuthenticatedClientIdActorClaimConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.service.claims.ClaimSerializationUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Takes the {@code sub} from the authenticated client id of the grant request and nests the {@code act} claim of the subject token, if present.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
@LogicForConfig(OAuth2TokenExchangeAuthenticatedClientIdActorClaimConfig.class)
public final class OAuth2TokenExchangeAuthenticatedClientIdActorClaimSetValueExtractor implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet> {

    /**
     * Resolved on each log call rather than once at construction, so the logger comes from
     * whatever factory the provider supplies at that time.
     */
    private final Provider<IntegrationLoggerFactory> loggerFactory;

    @Inject
    @SuppressWarnings("unused")
    public OAuth2TokenExchangeAuthenticatedClientIdActorClaimSetValueExtractor(Provider<IntegrationLoggerFactory> loggerFactory) {
        this.loggerFactory = loggerFactory;
    }

    @Override
    public Optional<ClaimSet> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData subjectTokenData) {

        // The immutable Set.of result is copied into a HashSet because the "act" claim may be
        // added below, and adding to Set.of would throw UnsupportedOperationException.
        Set<Claim<?>> claims = new HashSet<>(Set.of(new StringClaim("sub", grantRequest.getClientId().id())));

        // A missing "act" entry (null from the map) becomes an empty Optional, so the claim set
        // then holds only "sub".
        Optional.ofNullable(subjectTokenData.data().get("act"))
            .filter(this::isJsonSerializableActorClaimValue)
            .map(OAuth2TokenExchangeAuthenticatedClientIdActorClaimSetValueExtractor::toActorClaim)
            .ifPresent(claims::add);

        return Optional.of(ClaimSet.claimSet(claims));
    }

    /**
     * Acts as a filter predicate; a rejected value is logged at info level and dropped, and the
     * request is not failed.
     */
    private boolean isJsonSerializableActorClaimValue(Object value) {
        if (ClaimSerializationUtils.isJsonSerializableType(value)) {
            return true;
        } else {
            getLogger().info("Ignoring non-JSON-serializable \"act\" claim value.");
            return false;
        }
    }

    /**
     * A new logger is created from the provider on every call; it is only used on the rejection
     * path.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2TokenExchangeAuthenticatedClientIdActorClaimSetValueExtractor.class);
    }

    /**
     * Wraps the raw token value unchanged, so the nested structure is written out as it appeared
     * in the subject token.
     */
    private static Claim<ClaimValue> toActorClaim(Object value) {
        return new Claim<>() {
            @Override
            public String name() {
                return "act";
            }

            @Override
            public ClaimValue value() {
                // The value is captured as is, so later changes to that object would show through
                // this claim.
                return () -> value;
            }
        };
    }
}
