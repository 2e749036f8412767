/*
 * Holds the instant of a successful authentication as a user-session-scoped attribute and converts
 * it to and from stored form. There are two read paths. demapify reads MapifiedValues written by
 * mapify. deserializeSessionAttribute reads a raw string map whose value under the same key is
 * epoch milliseconds. Once set, the timestamp cannot be changed: mergeWith accepts only an equal
 * attribute.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.Value;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyInstant;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@Value
public class SuccessfulAuthenticationTimestamp implements UserSessionScopedFlowAttribute<SuccessfulAuthenticationTimestamp> {

    private static final String AUTHENTICATION_TIME_KEY = "authenticationTimeKey";

    private static final String DESERIALIZE_ERROR_MESSAGE = "Trying to deserialize invalid authentication time attribute";

    Instant authenticationTime;

    @Override
    public SuccessfulAuthenticationTimestamp copyAttribute() {
        return new SuccessfulAuthenticationTimestamp(authenticationTime);
    }

    @Override
    public SuccessfulAuthenticationTimestamp mergeWith(SuccessfulAuthenticationTimestamp newAttribute) {
        if (!equals(newAttribute)) {
            throw new FailureException("Cannot change authentication timestamp in session");
        }
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return mapifiedValues()
                .put(AUTHENTICATION_TIME_KEY, mapifyInstant(authenticationTime))
                .build();
    }

    /**
     * Expects the key and format written by mapify.
     */
    public static SuccessfulAuthenticationTimestamp demapify(MapifiedValues values) {
        var authenticationTime = values.demapifyValue(AUTHENTICATION_TIME_KEY, MapificationUtils::demapifyInstant);

        return new SuccessfulAuthenticationTimestamp(authenticationTime);
    }

    public static SuccessfulAuthenticationTimestamp deserializeSessionAttribute(@NonNull Map<String, String> rawValues) {

        var authenticationTime = Optional.ofNullable(rawValues.get(AUTHENTICATION_TIME_KEY))
                .map(SuccessfulAuthenticationTimestamp::parse)
                .orElseThrow(() -> new FailureException(DESERIALIZE_ERROR_MESSAGE));

        return new SuccessfulAuthenticationTimestamp(authenticationTime);
    }

    /**
     * For example, "1000" becomes 1970-01-01T00:00:01Z. Wrapping NumberFormatException keeps the
     * original parse error as the cause.
     */
    private static Instant parse(String epochMillis) {
        try {
            return Instant.ofEpochMilli(Long.parseLong(epochMillis));
        } catch (NumberFormatException e) {
            throw new FailureException(DESERIALIZE_ERROR_MESSAGE, e);
        }
    }

}
