/*
 * Holds the provider, username, roles, context data, access token and optional ID token gathered
 * during an OAuth 2.0/OpenID Connect credential login so they survive across requests. There are
 * two stored forms: mapify and demapify convert to and from MapifiedValues with lists and nested
 * maps, while deserializeSessionAttribute reads a flat string map in which roles are a bracketed
 * comma list and context data is JSON. mergeWith keeps only the new attribute, and copyAttribute
 * builds a new instance over the same field references. In the flat form, a missing or unparsable
 * required value raises FailureException.
 */
package com.taldezo.iam.oauth2.domain.model.oauth2.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.google.common.base.Splitter;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Used during OAuth 2.0/OpenID Connect credential authentication process to keep values across multiple requests.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@EqualsAndHashCode
@ToString
public final class OAuth2CredentialAuthenticationFlowSessionAttribute
        implements UserSessionScopedFlowAttribute<OAuth2CredentialAuthenticationFlowSessionAttribute> {

    private static final String PROVIDER_ID_KEY = "providerId";
    private static final String USERNAME_KEY = "username";
    private static final String ROLES_KEY = "roles";
    private static final String ROLES_PREFIX = "[";
    private static final String ROLES_POSTFIX = "]";
    private static final char ROLES_SEPARATOR = ',';
    /**
     * Matches the whole roles value only when it starts with "[" and ends with "]", and captures
     * the text between them in group 1; for example, "[a,b]" gives "a,b", while "a,b" does not
     * match.
     */
    private static final Pattern ROLES_VALUE_REGEX =
            Pattern.compile(Pattern.quote(ROLES_PREFIX) + "([^" + ROLES_POSTFIX + "]*)" + Pattern.quote(ROLES_POSTFIX));

    private static final String CONTEXT_DATA_KEY = "contextData";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String ID_TOKEN_KEY = "idToken";

    private final ProviderId providerId;
    private final ProvidedUsername username;
    private final Set<Role> roles;
    private final Map<String, Object> contextData;
    private final AccessToken accessToken;
    /**
     * Absence is held as Optional.empty rather than null, so mapify and callers can branch without
     * null checks.
     */
    private final Optional<IdToken> idToken;

    @Builder
    public OAuth2CredentialAuthenticationFlowSessionAttribute(
            @NonNull ProviderId providerId, @NonNull ProvidedUsername username,
            @NonNull Set<Role> roles, @NonNull Map<String, Object> contextData,
            @NonNull AccessToken accessToken, @Nullable IdToken idToken) {
        this(providerId, username, roles, contextData, accessToken, Optional.ofNullable(idToken));
    }

    @Override
    public OAuth2CredentialAuthenticationFlowSessionAttribute mergeWith(
            OAuth2CredentialAuthenticationFlowSessionAttribute newAttribute) {
        // Discards the previous attribute entirely; nothing from the old value is carried over.
        return newAttribute;
    }

    @Override
    public OAuth2CredentialAuthenticationFlowSessionAttribute copyAttribute() {
        // Passes the same roles set, context map and token objects, so the copy shares them with
        // this instance.
        return new OAuth2CredentialAuthenticationFlowSessionAttribute(
                providerId, username, roles, contextData, accessToken, idToken);
    }

    /**
     * Role::formatRole turns roles into strings, and each context value goes through the shared
     * Mapifier; the ID token key is left out when no token is present.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(PROVIDER_ID_KEY, providerId.id())
                .put(USERNAME_KEY, username.getValue())
                .put(ROLES_KEY, roles.stream().map(Role::formatRole).toList())
                .put(CONTEXT_DATA_KEY, MapificationUtils.mapifyMap(contextData, Mapifier.getInstance()::mapify))
                .put(ACCESS_TOKEN_KEY, accessToken.value())
                .putIfPresent(ID_TOKEN_KEY, idToken.map(IdToken::tokenString))
                .build();
    }

    /**
     * Reverses mapify. Roles are rebuilt with Role::parseRole into an unmodifiable set, so
     * duplicate role strings collapse to one. Unlike the flat form, the roles here are not
     * URL-decoded. The ID token is rebuilt only when its key is present.
     */
    public static OAuth2CredentialAuthenticationFlowSessionAttribute demapify(MapifiedValues values) {
        return new OAuth2CredentialAuthenticationFlowSessionAttribute(
                values.simpleValue(PROVIDER_ID_KEY, ProviderId::providerId),

                values.simpleValue(USERNAME_KEY, ProvidedUsername::providedUsernameOf),

                values.<String>getList(ROLES_KEY).stream()
                        .map(Role::parseRole)
                        .collect(Collectors.toUnmodifiableSet()),

                MapificationUtils.demapifyMap(values.get(CONTEXT_DATA_KEY), Mapifier.getInstance()::demapify),

                values.simpleValue(ACCESS_TOKEN_KEY, AccessToken::new),

                values.<String>getOptional(ID_TOKEN_KEY).map(IdToken::of));
    }

    /**
     * Provider id, username and access token are required, and a missing key throws. Roles and
     * context data must be present and well formed, or the helpers throw. The ID token is
     * optional, but when it is present it must parse.
     */
    public static OAuth2CredentialAuthenticationFlowSessionAttribute deserializeSessionAttribute(
            Map<String, String> rawValues) {

        ProviderId providerId = Optional.ofNullable(rawValues.get(PROVIDER_ID_KEY))
                .map(ProviderId::providerId)
                .orElseThrow(OAuth2CredentialAuthenticationFlowSessionAttribute::deserializeFailure);

        ProvidedUsername username = Optional.ofNullable(rawValues.get(USERNAME_KEY))
                .map(ProvidedUsername::providedUsernameOf)
                .orElseThrow(OAuth2CredentialAuthenticationFlowSessionAttribute::deserializeFailure);

        Set<Role> roles = parseRoles(rawValues.get(ROLES_KEY));

        Map<String, Object> contextData = parseContextData(rawValues.get(CONTEXT_DATA_KEY));

        AccessToken accessToken = Optional.ofNullable(rawValues.get(ACCESS_TOKEN_KEY))
                .map(AccessToken::new)
                .orElseThrow(OAuth2CredentialAuthenticationFlowSessionAttribute::deserializeFailure);

        Optional<IdToken> idToken = Optional.ofNullable(rawValues.get(ID_TOKEN_KEY))
                .map(OAuth2CredentialAuthenticationFlowSessionAttribute::mapIdToken);

        return new OAuth2CredentialAuthenticationFlowSessionAttribute(providerId, username, roles, contextData,
                accessToken, idToken);
    }

    private static Role decodeRole(String role) {
        // Each comma-separated item is URL-decoded before parsing, matching how parseRoles splits
        // on the raw comma first.
        return Role.parseRole(UrlUtils.urlDecode(role));
    }

    /**
     * Traced example: "[a,b]" matches, group 1 is "a,b", it splits into "a" and "b", and each is
     * decoded and parsed. "[]" or "[  ]" gives an empty set.
     */
    private static Set<Role> parseRoles(String roles) {
        Matcher matcher = ROLES_VALUE_REGEX.matcher(roles);
        if (!matcher.matches()) {
            throw deserializeFailure();
        }

        String separatedRoles = matcher.group(1);

        // Without this check, splitting an empty group would yield one empty string, which would
        // then be decoded and parsed as a role.
        if (StringUtils.isBlank(separatedRoles)) {
            return Collections.emptySet();
        }

        return StreamSupport.stream(Splitter.on(ROLES_SEPARATOR)
                        .split(separatedRoles)
                        .spliterator(), false)
                .map(OAuth2CredentialAuthenticationFlowSessionAttribute::decodeRole)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static Map<String, Object> parseContextData(String contextData) {
        // A blank value fails here, and a value that tryMapFromJson cannot turn into a map fails
        // through the empty Optional below.
        if (StringUtils.isBlank(contextData)) {
            throw deserializeFailure();
        }

        return JsonCoding.tryMapFromJson(contextData)
                .orElseThrow(OAuth2CredentialAuthenticationFlowSessionAttribute::deserializeFailure);
    }

    private static IdToken mapIdToken(String token) {
        // A token string that IdToken.parse rejects fails the whole attribute rather than just
        // dropping the ID token.
        return IdToken.parse(token, ELoggerFactory.getLogger(IdToken.class))
                .orElseThrow(OAuth2CredentialAuthenticationFlowSessionAttribute::deserializeFailure);
    }

    /**
     * A new exception is built on each call with one shared message, so it does not say which key
     * failed.
     */
    private static FailureException deserializeFailure() {
        return new FailureException("Failed to read OAuth 2.0 credential from session.");
    }
}
