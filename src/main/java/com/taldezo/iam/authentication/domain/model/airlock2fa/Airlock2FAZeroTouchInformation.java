/*
 * Carries the zero-touch flag, a front-end base URL, a session token and a login ID as step result
 * data, and converts them to and from a MapifiedValues map. mapify always writes the flag but
 * writes each string only when it is non-null. demapify reads the flag directly and reads the
 * three strings as optional entries, so a missing string comes back as null and a round trip gives
 * an equal object.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
@ToString
@EqualsAndHashCode
public final class Airlock2FAZeroTouchInformation implements StepResultData {

    private static final String ZERO_TOUCH_ENABLED_KEY = "zeroTouchEnabled";
    private static final String FRONT_END_BASE_URL_KEY = "frontEndBaseUrl";
    private static final String SESSION_TOKEN_KEY = "sessionToken";
    private static final String LOGIN_ID_KEY = "loginId";

    @Getter
    private final boolean zeroTouchEnabled;

    @Getter
    private final String frontEndBaseUrl;

    @Getter
    private final String sessionToken;

    @Getter
    private final String loginId;

    /**
     * Null strings are left out of the map rather than stored, which is why demapify must treat
     * them as optional.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ZERO_TOUCH_ENABLED_KEY, zeroTouchEnabled)
                .putIfPresent(FRONT_END_BASE_URL_KEY, Optional.ofNullable(frontEndBaseUrl))
                .putIfPresent(SESSION_TOKEN_KEY, Optional.ofNullable(sessionToken))
                .putIfPresent(LOGIN_ID_KEY, Optional.ofNullable(loginId))
                .build();
    }

    /**
     * The flag entry must hold a Boolean because it is cast and then unboxed into the primitive
     * constructor parameter. Absent string entries become null through orElse(null).
     */
    public static Airlock2FAZeroTouchInformation demapify(MapifiedValues values) {
        return new Airlock2FAZeroTouchInformation(
                (Boolean) values.get(ZERO_TOUCH_ENABLED_KEY),
                (String) values.getOptional(FRONT_END_BASE_URL_KEY).orElse(null),
                (String) values.getOptional(SESSION_TOKEN_KEY).orElse(null),
                (String) values.getOptional(LOGIN_ID_KEY).orElse(null));
    }
}
