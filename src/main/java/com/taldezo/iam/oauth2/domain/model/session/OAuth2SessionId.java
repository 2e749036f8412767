/*
 * Immutable identifier for an OAuth2 session, either wrapping a supplied string or generated as a
 * 40-character random alphanumeric string; equality follows the wrapped value and toString returns
 * it unchanged.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2ClaimSessionId;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2SessionId implements Identity<OAuth2Session>, OAuth2ClaimSessionId {

    /**
     * Lombok makes the private constructor throw NullPointerException on a null id, so both
     * factories fail fast on null.
     */
    @NonNull
    String id;

    public static OAuth2SessionId oAuth2SessionId(final String id) {
        return new OAuth2SessionId(id);
    }

    public static OAuth2SessionId generateRandomOAuth2SessionId() {
        return new OAuth2SessionId(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(40));
    }

    @Override
    public String toString() {
        return asString();
    }

    public String asString() {
        return id;
    }

}
