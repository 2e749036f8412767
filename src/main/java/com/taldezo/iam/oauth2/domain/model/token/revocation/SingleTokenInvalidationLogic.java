/*
 * Limits invalidation to the given token alone by returning an immutable one-element list, so
 * other tokens of the same session stay untouched.
 */
package com.taldezo.iam.oauth2.domain.model.token.revocation;

import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Collection;
import java.util.Collections;

public final class SingleTokenInvalidationLogic implements TokenInvalidationLogic {

    @Override
    public Collection<OAuth2Token> tokens(final OAuth2Token tokenToInvalidate) {
        return Collections.singletonList(tokenToInvalidate);
    }
}
