/*
 * Builds an OpenID Connect UserInfo result in which the user's transformed name becomes the
 * subject claim. The other claims come from pluggable extractors, which are all fed data copied
 * out of the access token. Distributed-claim metadata may follow those claims. All collaborators
 * are set once through the Lombok builder, which rejects null for each field, and the instance
 * holds no other mutable state.
 */
package com.taldezo.iam.oauth2.application.service.userinfo;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.common.domain.model.claims.SubjectClaim;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.userinfo.OpenIDConnectUserInfo;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

@Builder
public final class OpenIDConnectUserInfoServiceImpl implements OpenIDConnectUserInfoService {

    /**
     * Run in list order, and their claims appear in the result in that same order, ahead of any
     * distributed-claim entries.
     */
    @NonNull
    private final List<UserClaimExtractor<?>> userClaimExtractors;
    /**
     * When empty, no _claim_names or _claim_sources entries are added to the result.
     */
    @NonNull
    private final Optional<DistributedClaims> distributedClaims;
    @NonNull
    private final OAuth2UsernameTransformer usernameTransformer;
    @NonNull
    private final OAuth2ReportingService reportingService;
    @NonNull
    private final ELogger logger;

    @Override
    public OpenIDConnectUserInfo userInfo(OAuth2AccessToken accessToken, PersistentUser persistentUser) {

        // The same transformed name is used both as the subject and in the log line, so the two
        // always match.
        String username = usernameTransformer.apply(persistentUser);
        SubjectClaim subjectClaim = new SubjectClaim(username);
        OpenIDConnectUserInfo userInfo = OpenIDConnectUserInfo.userInfo(subjectClaim, extractClaims(persistentUser, accessToken));

        logger.info("Sending successful OpenID Connect UserInfo Response to client " + quote(accessToken.getClientId().id()) + " about user "
                + quote(username));
        return userInfo;
    }

    private ClaimSet extractClaims(PersistentUser persistentUser, OAuth2AccessToken accessToken) {

        ImmutableList.Builder<Claim<?>> claims = new ImmutableList.Builder<>();

        // Token data handed to every extractor; it is built once per call and shared, so all
        // extractors see identical input.
        OAuth2TokenInformation tokenInformation = new OAuth2TokenInformation(accessToken.getUserId().getValue(),
                accessToken.getScopes().scopesAsSet(),
                accessToken.getClientId(), accessToken.getSessionId());

        // An extractor returning an empty Optional contributes nothing and the rest are added as
        // they are, so two extractors producing the same claim name both end up in the list.
        userClaimExtractors
                .stream()
                .map(extractor -> extractor.extract(persistentUser, tokenInformation))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(claims::add);

        if (distributedClaims.isPresent()) {

            // Each map entry becomes a string claim inside a nested claim set; for example a names
            // map of address to src1 yields _claim_names holding a claim named address with value
            // src1.
            claims.add(claimContainingClaimSet("_claim_names", distributedClaims.get().getClaimNames().entrySet().stream()
                    .map(e -> new StringClaim(e.getKey(), e.getValue()))
                    .collect(Collectors.toList())));
            claims.add(claimContainingClaimSet("_claim_sources", distributedClaims.get().getClaimSources().entrySet().stream()
                    .map(e -> new StringClaim(e.getKey(), e.getValue()))
                    .collect(Collectors.toList())));
        }

        return ClaimSet.claimSet(claims.build());
    }

    /**
     * Returns an anonymous claim whose value() wraps the captured collection in a new ClaimSet on
     * each call rather than storing one.
     */
    private static Claim<ClaimSet> claimContainingClaimSet(String claimName, Collection<Claim<?>> claims) {

        return new Claim<ClaimSet>() {

            @Override
            public String name() {
                return claimName;
            }

            @Override
            public ClaimSet value() {
                return ClaimSet.claimSet(claims);
            }
        };
    }
}
