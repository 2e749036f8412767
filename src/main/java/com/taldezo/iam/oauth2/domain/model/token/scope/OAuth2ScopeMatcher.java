/*
 * Tests a scope's name against a regex, where matches requires the whole name to match, not just a
 * substring.
 */
package com.taldezo.iam.oauth2.domain.model.token.scope;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OAuth2ScopeMatcher {

    private final Pattern scopeNamePattern;

    public boolean matches(OAuth2Scope scope) {
        return scopeNamePattern.matcher(scope.name()).matches();
    }
}
