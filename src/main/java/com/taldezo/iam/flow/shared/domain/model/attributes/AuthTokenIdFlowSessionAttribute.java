/*
 * Carries an auth token id as a user-session-scoped flow attribute that can be read from either
 * MapifiedValues or a plain string map, both keyed by AUTH_TOKEN_ID_KEY. A merge replaces the
 * value with the newer one, and copyAttribute builds a fresh instance holding the same string.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Map;

import lombok.Value;

@Value
public class AuthTokenIdFlowSessionAttribute
    implements UserSessionScopedFlowAttribute<AuthTokenIdFlowSessionAttribute> {

    /**
     * Public so code outside the class can address the same entry. Mapify, demapify and
     * deserializeSessionAttribute all read or write this one key.
     */
    public static final String AUTH_TOKEN_ID_KEY = "authTokenIdKey";

    String authTokenId;

    public static AuthTokenIdFlowSessionAttribute authTokenIdFlowSessionAttribute(String rawAuthTokenId) {
        return new AuthTokenIdFlowSessionAttribute(rawAuthTokenId);
    }

    @Override
    public AuthTokenIdFlowSessionAttribute mergeWith(AuthTokenIdFlowSessionAttribute newAttribute) {
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return mapifiedValues().put(AUTH_TOKEN_ID_KEY, authTokenId).build();
    }

    @Override
    public AuthTokenIdFlowSessionAttribute copyAttribute() {
        return authTokenIdFlowSessionAttribute(authTokenId);
    }

    /**
     * A missing key gives an attribute with a null token rather than an error, because nothing
     * here checks the looked-up value.
     */
    public static AuthTokenIdFlowSessionAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
        return authTokenIdFlowSessionAttribute(rawValues.get(AUTH_TOKEN_ID_KEY));
    }

    public static AuthTokenIdFlowSessionAttribute demapify(MapifiedValues values) {
        return new AuthTokenIdFlowSessionAttribute(values.get(AUTH_TOKEN_ID_KEY));
    }
}
