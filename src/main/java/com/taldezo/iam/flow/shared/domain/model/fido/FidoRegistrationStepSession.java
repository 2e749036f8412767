/*
 * Holds the one pending FIDO registration challenge for a registration step, stored as the
 * credential creation options that were sent to the client. A challenge is set with
 * registerChallenge and then consumed by retrieveAndDeleteChallenge, so each challenge is used
 * once. mapify and demapify carry the pending state between requests, storing the options under
 * the "options" key.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class FidoRegistrationStepSession implements StepSession {

    private static final String OPTIONS_KEY = "options";

    /**
     * The only state; it is empty until a challenge is registered and empty again after it is
     * retrieved.
     */
    private Optional<FidoPublicKeyCredentialCreationOptions> publicKeyCredentialCreationOptions = Optional.empty();


    static FidoRegistrationStepSession emptySession() {
        return new FidoRegistrationStepSession();
    }

    public boolean hasChallenge() {
        return publicKeyCredentialCreationOptions.isPresent();
    }

    /**
     * Fails with IllegalArgumentException if a challenge is already pending, so a second call must
     * wait until retrieveAndDeleteChallenge has cleared it; returns this for chaining.
     */
    public FidoRegistrationStepSession registerChallenge(final FidoPublicKeyCredentialCreationOptions options) {
        Validate.isTrue(!hasChallenge(), "challenge can only be set once");

        publicKeyCredentialCreationOptions = Optional.of(options);
        return this;
    }

    /**
     * Throws IllegalArgumentException when no challenge is pending; clearing the field afterwards
     * means a replayed response finds nothing and lets a new challenge be registered.
     */
    public FidoPublicKeyCredentialCreationOptions retrieveAndDeleteChallenge() {
        Validate.isTrue(publicKeyCredentialCreationOptions.isPresent());

        final FidoPublicKeyCredentialCreationOptions challenge = publicKeyCredentialCreationOptions.get();
        publicKeyCredentialCreationOptions = Optional.empty();

        return challenge;
    }

    public MapifiedValues mapify() {
        // putIfPresent leaves out the "options" key for an empty session, and demapify reads a
        // missing key back as an empty Optional.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(OPTIONS_KEY, publicKeyCredentialCreationOptions.map(FidoPublicKeyCredentialCreationOptions::mapify))
                .build();
    }

    public static FidoRegistrationStepSession demapify(final MapifiedValues values) {
        return new FidoRegistrationStepSession(
                values.demapifyOptional(OPTIONS_KEY, FidoPublicKeyCredentialCreationOptions::demapify)
        );
    }
}
