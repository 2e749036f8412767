package com.taldezo.iam.oauth2.domain.model.authorization;

import com.google.common.base.Preconditions;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@AllArgsConstructor
@Accessors(fluent = true)
public class OAuth2ResponseType {

    boolean impliesCodeFlow;
    boolean impliesHybridFlow;
    boolean requestsIdToken;
    boolean requestsAccessToken;
    /**
     * Required: building an instance without a response type throws NullPointerException.
     */
    @NonNull String responseType;

    /**
     * Hybrid flow combines standard Authorization Code Flow and the Implicit Flow. At least either an
     * {@code id_token} or a {@code token} (or both) has to be requested/supported.
     *
     * @param requestsIdToken    if the hybrid flow should return an {@code id_token}
     * @param requestsAccessToken if the hybrid flow should contain a {@code token} containing an {@code access_token}
     * @return the response type specifying the requested {@code response_type}
     */
    public static OAuth2ResponseType hybridFlowResponseType(boolean requestsIdToken, boolean requestsAccessToken) {
        // The branches below rely on this check: with both flags false, the second branch would
        // still produce "code id_token".
        Preconditions.checkArgument(requestsIdToken || requestsAccessToken,
                "Hybrid flow should request/support either id_token or token (or both)");
        var builder = OAuth2ResponseType.builder()
                .impliesHybridFlow(true)
                .requestsIdToken(requestsIdToken)
                .requestsAccessToken(requestsAccessToken);
        // idToken and/or token are returned at "authorization_endpoint" directly, in addition to the code
        if (requestsAccessToken && !requestsIdToken) {
            // Only an access token is requested, so only "token" is added to "code".
            builder.responseType("code token");
        } else if (!requestsAccessToken) {
            // The precondition ensures an ID token is requested whenever this branch is reached.
            builder.responseType("code id_token");
        } else {
            // both id_token AND token are requested/supported
            builder.responseType("code id_token token");
        }
        return builder.build();
    }

}
