/*
 * Holds the per-step state of a FIDO checking step: the assertion request options (the challenge)
 * and the identified user principal. Both start empty. mapify flattens them into MapifiedValues,
 * storing the challenge as nested mapified options and the user as three simple values. demapify
 * rebuilds an equal instance from the same keys. The challenge can be saved only once, and
 * getChallenge fails until saveChallenge has run.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class FidoCheckingStepSession implements StepSession {

    /**
     * mapify writes and demapify reads these keys, so changing one changes the stored format for
     * both.
     */
    private static final String OPTIONS_KEY = "options";
    private static final String USER_ID_KEY = "userId";
    private static final String USER_HANDLE_KEY = "userHandle";
    private static final String RP_KEY = "rp";

    private Optional<FidoPublicKeyCredentialRequestOptions> challenge = Optional.empty();

    @Getter
    private Optional<FidoUserPrincipal> fidoUser = Optional.empty();

    static FidoCheckingStepSession emptySession() {
        return new FidoCheckingStepSession();
    }

    /**
     * Throws FailureException when no challenge has been saved yet, for example on a fresh
     * emptySession().
     */
    public FidoPublicKeyCredentialRequestOptions getChallenge() {
        return challenge.orElseThrow(() -> new FailureException("Challenge not initialized"));
    }

    public void saveChallenge(FidoPublicKeyCredentialRequestOptions challenge) {
        // A second call fails with IllegalArgumentException even when it passes the same options.
        Validate.isTrue(this.challenge.isEmpty(), "challenge can only be set once");
        this.challenge = Optional.of(challenge);
    }

    public void saveUser(FidoUserPrincipal user) {
        // Unlike the challenge, the user may be replaced any number of times.
        this.fidoUser = Optional.of(user);
    }

    public MapifiedValues mapify() {
        // Empty optionals are skipped, so an empty session mapifies to no keys at all.
        return MapifiedValuesBuilder.mapifiedValues()
            .putIfPresent(OPTIONS_KEY, challenge.map(FidoPublicKeyCredentialRequestOptions::mapify))
            .putIfPresent(USER_ID_KEY, fidoUser.map(FidoUserPrincipal::getIamUserId).map(UserId::getValue))
            .putIfPresent(USER_HANDLE_KEY, fidoUser.map(FidoUserPrincipal::getUserHandle)
                .map(FidoUserHandle::valueAsString))
            .putIfPresent(RP_KEY, fidoUser.map(FidoUserPrincipal::getRelyingPartyId).map(FidoRelyingPartyId::getId))
            .build();
    }

    public static FidoCheckingStepSession demapify(MapifiedValues values) {
        return new FidoCheckingStepSession(values.demapifyOptional(OPTIONS_KEY,
            FidoPublicKeyCredentialRequestOptions::demapify), demapifyUser(values));
    }

    /**
     * The presence of USER_ID_KEY alone decides whether a user exists. When it is present, the
     * relying party and user handle keys are read as well, so all three must have been written
     * together, as mapify does.
     */
    private static Optional<FidoUserPrincipal> demapifyUser(MapifiedValues values) {
        if (!values.containsKey(USER_ID_KEY)) {
            return Optional.empty();
        }
        return Optional.of(
            FidoUserPrincipal.fidoUser(
                values.simpleValue(RP_KEY, FidoRelyingPartyId::relyingPartyId),
                values.simpleValue(USER_ID_KEY, UserId::userId),
                values.simpleValue(USER_HANDLE_KEY, FidoUserHandle::userHandleFromBase64Url))
        );
    }
}
