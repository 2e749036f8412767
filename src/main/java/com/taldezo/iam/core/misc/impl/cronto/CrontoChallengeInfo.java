/*
 * Carries the parameters of one Cronto challenge: the user, the cryptogram image, the mode and
 * context flags, and the optional push and cached-authentication values. Lombok generates the
 * constructor, builder, getters, equality and string form, and the fields marked non-null are
 * checked when an instance is built. The custom builder entry point presets the Optional fields,
 * so callers only set what they have.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

import java.awt.image.BufferedImage;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Holder class for parameters for a cronto challenge.
 *
 */
@Builder(toBuilder = true, builderClassName = "CrontoChallengeInfoBuilder")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@ToString
@EqualsAndHashCode
public final class CrontoChallengeInfo {
    /**
     * Lombok's non-null check in the generated constructor makes build() throw
     * NullPointerException if this is not set.
     */
    @NonNull
    private final UserId userId;

    @NonNull
    private final BufferedImage cryptogram;

    private final boolean inSimulationMode;

    /**
     * Not marked non-null, so a challenge may be built without a context.
     */
    private final CrontoChallengeContext context;

    private final boolean onlineValidation;

    private final boolean pushNotification;

    /**
     * Absence is expressed as Optional.empty(), never null; a null here fails the constructor's
     * non-null check.
     */
    @NonNull
    private final Optional<String> pushPlatformName;

    @NonNull
    private final Optional<String> pushDeviceName;

    @NonNull
    private final Optional<String> pushLoginId;

    @NonNull
    private final Optional<AuthenticationResult> cachedAuthResult;

    /**
     * Creates a builder with all optional push and cache values preset to empty.
     */
    public static CrontoChallengeInfoBuilder builder() {
        // Without these presets, build() would throw NullPointerException for any Optional the
        // caller leaves unset.
        return new CrontoChallengeInfoBuilder().pushPlatformName(Optional.empty()).pushDeviceName(Optional.empty())
                .pushLoginId(Optional.empty()).cachedAuthResult(Optional.empty());
    }


    public enum CrontoChallengeContext {
        SELF_UNLOCK, MIGRATION, REGISTRATION, LOGIN
    }

}
