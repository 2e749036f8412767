/*
 * Identity of an accepted client assertion wrapping one non-null string, with value equality on
 * that string from @Value.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@RequiredArgsConstructor(access = PRIVATE)
@Value
public class OAuth2AcceptedClientAssertionId implements Identity<OAuth2AcceptedClientAssertion> {

    @NonNull
    String id;

    /**
     * The only way to build an id; a null string throws NullPointerException from the Lombok
     * check.
     */
    public static OAuth2AcceptedClientAssertionId clientAssertionId(String id) {
        return new OAuth2AcceptedClientAssertionId(id);
    }

    public String asString() {
        return id;
    }
}
