/*
 * Holds the per-step state of a password change: an optional limit of old-password attempts, an
 * optional E2E encryption session and a mutable attempt counter. The step raises the counter and
 * asks whether the limit is reached. mapify and demapify convert the state to and from
 * MapifiedValues under fixed keys.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.Optional;

/**
 * Session for password change step.
 *
 * Consists of
 * <ul>
 *   <li>allowed number of attempts to enter old password,</li>
 *   <li>current number of attempts to enter old password,</li>
 *   <li>an optional local session for E2E encryption.</li>
 * </ul>
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class PasswordChangeStepSession implements E2eEncryptionStepSession {
    /**
     * mapify and demapify must use the same keys, or a stored session loses its values.
     */
    private static final String MAX_ATTEMPTS_KEY = "maxAttempts";
    private static final String EE2E_SESSION_KEY = "e2ee";
    private static final String ATTEMPS_KEY = "attempts";

    private final Optional<Integer> allowedOldPasswordAttempts;
    private final Optional<E2eEncryptionSession> e2eEncryptionSession;
    /**
     * The required-args constructor sets only the final fields, so a new session starts with
     * attempts at 0.
     */
    private int attempts;

    public void increaseAttempts() {
        attempts ++;
    }

    public boolean oldPasswordAttemptsExceeded() {
        // With a limit of 2, the check is true once attempts reaches 2. With no limit it is always
        // false.
        return allowedOldPasswordAttempts.isPresent() && attempts >= allowedOldPasswordAttempts.get();
    }

    @Override
    public MapifiedValues mapify()
    {
        // Empty optionals are left out of the map, while the attempt count is always written.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(MAX_ATTEMPTS_KEY, allowedOldPasswordAttempts)
                .putIfPresent(EE2E_SESSION_KEY, e2eEncryptionSession.map(Mapifier.getInstance()::mapify))
                .put(ATTEMPS_KEY, attempts)
                .build();
    }

    public static PasswordChangeStepSession demapify(MapifiedValues values)
    {
        // The private all-args constructor restores the saved attempt count, which the public
        // constructor would reset to 0.
        return new PasswordChangeStepSession(values.getOptional(MAX_ATTEMPTS_KEY),
                                             values.demapifyOptional(EE2E_SESSION_KEY, Mapifier.getInstance()::demapify),
                                             (Integer) values.get(ATTEMPS_KEY));
    }
}
