/*
 * Wraps the raw OpenID Connect login_hint string as an immutable value whose equality and hash
 * code depend only on that string.
 */
package com.taldezo.iam.oauth2.domain.model.authentication;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * A representation of an OpenID Connect login_hint. See <a href="https://openid.net/specs/openid-connect-core-1_0.html#AuthRequest">...</a>
 */
@AllArgsConstructor @Getter @EqualsAndHashCode @ToString
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class OpenIdConnectLoginHint {

    /**
     * Lombok's NonNull makes the generated constructor throw NullPointerException when given null.
     */
    @NonNull String loginHint;
}
