/*
 * Session-scoped flow attribute that holds the authenticated user and converts it to and from flat
 * key-value maps. mapify writes the user id under the "id" key, and both demapify and
 * deserializeSessionAttribute rebuild the attribute from that key. mergeWith lets a later
 * attribute replace the stored one only for the same user.
 */
package com.taldezo.iam.transactionapproval.domain.model.authenticateduser;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Map;

import lombok.NonNull;

/**
 * Session scoped flow attribute storing the authenticated user.
 */
public record AuthenticatedUserAttribute(@NonNull AuthenticatedUser authenticatedUser)
        implements UserSessionScopedFlowAttribute<AuthenticatedUserAttribute> {
    private static final String ID_KEY = "id";

    @Override
    public AuthenticatedUserAttribute mergeWith(AuthenticatedUserAttribute newAttribute) {
        // Switching to a user with a different id is refused with a FailureException. For the same
        // id the new attribute is returned, so it replaces the stored one.
        if (!newAttribute.authenticatedUser().hasSameId(this.authenticatedUser)) {
            throw new FailureException("Cannot change authenticated user");
        }
        return newAttribute;
    }

    @Override
    public AuthenticatedUserAttribute copyAttribute() {
        // Wraps the same AuthenticatedUser instance in a new record, so the user object is shared
        // rather than copied.
        return new AuthenticatedUserAttribute(this.authenticatedUser);
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ID_KEY, authenticatedUser.id().getValue())
                .build();
    }

    /**
     * Casts the stored value to String, so a value of another type throws ClassCastException. A
     * missing key passes null to UserId.userId.
     */
    public static AuthenticatedUserAttribute demapify(MapifiedValues values) {
        return new AuthenticatedUserAttribute(
                new AuthenticatedUser(
                        UserId.userId((String)values.get(ID_KEY))));
    }

    /**
     * Deserializes a session attribute from its serialized raw values.
     *
     * @param rawValues the mapified values
     * @return the reconstructed session attribute
     */
    public static AuthenticatedUserAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
        // Same reconstruction as demapify, but it reads an already string-typed map, so no cast is
        // needed.
        return new AuthenticatedUserAttribute(
                new AuthenticatedUser(
                        UserId.userId(rawValues.get(ID_KEY))));
    }

}
