/*
 * Converts FidoCredentialAuthenticationSettings to and from MapifiedValues under three keys. The
 * timeout is stored as a mapified duration, user verification as the enum constant name, and
 * transports as a collection of their string values. Each demapify step is the reverse of the
 * matching mapify step, so both methods must change together.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyDuration;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyEnumOfClass;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyDuration;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;

/**
 * Mapification logic for {@link FidoCredentialAuthenticationSettings}.
 */
public class FidoCredentialAuthenticationSettingsMapifier {

    /**
     * These key strings are the stored format; renaming one makes previously mapified settings
     * unreadable under the new name.
     */
    private static final String AUTHENTICATION_TIMEOUT_KEY = "authTimeout";
    private static final String USER_VERIFICATION_KEY = "userVerification";
    private static final String TRANSPORTS_KEY = "transports";

    /**
     * The duration is decoded and wrapped back into FidoTimeout, and each transport string goes
     * through FidoTransport.fromString, which must accept every value that getValue produces for
     * the round trip to work.
     */
    public static FidoCredentialAuthenticationSettings demapifyFidoCredentialAuthenticationSettings(final MapifiedValues values) {
        return new FidoCredentialAuthenticationSettings(
            values.demapifyValue(AUTHENTICATION_TIMEOUT_KEY, v -> FidoTimeout.timeout(demapifyDuration(v))),
            demapifyEnumOfClass(values.get(USER_VERIFICATION_KEY), FidoUserVerificationPreference.class),
            values.demapifySimpleSet(TRANSPORTS_KEY, v -> FidoTransport.fromString((String) v))
        );
    }

    /**
     * The enum is stored by name() so that demapifyEnumOfClass can resolve it against
     * FidoUserVerificationPreference on the way back.
     */
    public static MapifiedValues mapifyFidoCredentialAuthenticationSettings(final FidoCredentialAuthenticationSettings settings) {
        return mapifiedValues()
            .put(AUTHENTICATION_TIMEOUT_KEY, mapifyDuration(settings.authenticationTimeout().getDuration()))
            .put(USER_VERIFICATION_KEY, settings.userVerification().name())
            .put(TRANSPORTS_KEY, mapifyCollection(settings.transports(), FidoTransport::getValue))
            .build();
    }
}
