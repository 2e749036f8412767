/*
 * Wraps one OpenIDProviderUserAgentState for the current authentication session. mapify and
 * demapify store its state string under the "state" key. deserializeSessionAttribute reads the
 * same key from a flat string map and throws FailureException when the key is absent. mergeWith
 * keeps only the new value, and copyAttribute wraps the same state object.
 */
package com.taldezo.iam.oauth2.domain.model.oauth2.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Container for the {@link OpenIDProviderUserAgentState} of the current authentication session.
 */
@EqualsAndHashCode
@ToString
public final class OpenIDProviderUserAgentStateUserSessionAttribute
        implements UserSessionScopedFlowAttribute<OpenIDProviderUserAgentStateUserSessionAttribute> {

    private static final String STATE_KEY = "state";

    @Getter
    private final OpenIDProviderUserAgentState state;

    @Override
    public OpenIDProviderUserAgentStateUserSessionAttribute copyAttribute() {
        // The copy shares the same state object rather than a duplicate.
        return new OpenIDProviderUserAgentStateUserSessionAttribute(state);
    }

    @Override
    public OpenIDProviderUserAgentStateUserSessionAttribute mergeWith(
            OpenIDProviderUserAgentStateUserSessionAttribute newAttribute) {
        // Discards the current attribute and keeps only the new one.
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(STATE_KEY, state.getState())
                .build();
    }

    public static OpenIDProviderUserAgentStateUserSessionAttribute demapify(MapifiedValues values) {
        return new OpenIDProviderUserAgentStateUserSessionAttribute(
                values.simpleValue(STATE_KEY, OpenIDProviderUserAgentState::new)
        );
    }

    public static OpenIDProviderUserAgentStateUserSessionAttribute deserializeSessionAttribute(
            Map<String, String> rawValues) {

        // Only a missing key fails; any string present is accepted as the state.
        OpenIDProviderUserAgentState state = Optional.ofNullable(rawValues.get(STATE_KEY))
                .map(OpenIDProviderUserAgentState::new)
                .orElseThrow(() -> new FailureException(
                        "Invalid OpenID Connect Provider User Agent State session attribute"));

        return new OpenIDProviderUserAgentStateUserSessionAttribute(state);
    }

    @SuppressFBWarnings(justification = "generated code")
    public OpenIDProviderUserAgentStateUserSessionAttribute(OpenIDProviderUserAgentState state) {
        this.state = state;
    }
}
