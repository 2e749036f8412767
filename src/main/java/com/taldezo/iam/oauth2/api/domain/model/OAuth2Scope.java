/*
 * Validated OAuth 2.0 scope name, plus static helpers that convert between scope objects and their
 * string names. Only of() checks the character pattern, and every helper that builds scopes goes
 * through of(), so each scope it returns has been checked.
 */
package com.taldezo.iam.oauth2.api.domain.model;

import static java.util.regex.Pattern.compile;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2Scope {

    /**
     * The whole string must be one or more printable ASCII characters, excluding space, double
     * quote and backslash, as the explanation text lists. For example, "read:users" passes and
     * "read users" fails.
     */
    public static final String SCOPES_VALIDATION_REGEX = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+";

    public static final String SCOPES_VALIDATION_EXPLANATION = """
        <p>Scopes may only contain the following characters: <code>0-9, A-Z, a-z, !, #, $, %, &, ', (, ), *, +, ',', -, ., /, :, \
        ;, &lt;, &gt;, =, ?, @, [, ], ^, _, `, {, }, |, ~</code></p>""";

    private static final Pattern SCOPES_VALIDATION_REGEX_PATTERN = compile(SCOPES_VALIDATION_REGEX);

    @NonNull
    String name;

    public static OAuth2Scope of(String name) {
        // An empty name fails because of the '+' quantifier. A null name throws
        // NullPointerException from the matcher before the constructor is reached.
        if (!isAllowedScopeName(name)) {
            throw new IllegalArgumentException("OAuth 2.0 scope is not conform to the RFC6749 specification.");
        }
        return new OAuth2Scope(name);
    }

    public static boolean isAllowedScopeName(String name) {
        return SCOPES_VALIDATION_REGEX_PATTERN.matcher(name).matches();
    }

    public static Set<String> convertToScopeNames(Collection<OAuth2Scope> scopes) {
        return scopes.stream().map(OAuth2Scope::name).collect(toSet());
    }

    public static List<String> convertToScopeNamesList(Collection<OAuth2Scope> scopes) {
        return scopes.stream().map(OAuth2Scope::name).collect(toList());
    }

    /**
     * The Set variants drop duplicates, while the List variants keep order and duplicates: the
     * strings "a", "a", "b" give a set of two scopes but a list of three.
     */
    public static Set<OAuth2Scope> convertToScopes(Collection<String> scopes) {
        // A single invalid name aborts the whole conversion with IllegalArgumentException.
        return scopes.stream().map(OAuth2Scope::of).collect(toSet());
    }

    public static Set<OAuth2Scope> convertToScopes(String... scopes) {
        return Arrays.stream(scopes).map(OAuth2Scope::of).collect(toSet());
    }

    public static List<OAuth2Scope> convertToScopeList(Collection<String> scopes) {
        return scopes.stream().map(OAuth2Scope::of).collect(toList());
    }

    public static List<OAuth2Scope> convertToScopeList(String... scopes) {
        return Arrays.stream(scopes).map(OAuth2Scope::of).collect(toList());
    }

}
