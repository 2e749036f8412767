/*
 * Converts one-time passwords to and from MapifiedValues maps, tagged by type, so they can be
 * stored and restored. mapifyOtp dispatches on the concrete class and writes the type tag plus the
 * fields of that class. demapifyOtp reads the tag and rebuilds the matching class. A simulated
 * code is stored as a nested map of its inner code, so both directions recurse one level. Restored
 * expiring codes take their clock from the legacy plugin injector, not from the map, so that
 * injector must be ready before demapifying.
 */
package com.taldezo.iam.common.domain.model.otp;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyDuration;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyInstant;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyDuration;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyInstant;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory.getInjector;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;

public final class OtpMapifier {

    /**
     * The mapify methods write these tag values and demapifyOtp's switch matches them. Changing
     * one makes maps stored earlier fail with "Unknown OTP type".
     */
    private static final String TYPE_KEY = "type";
    private static final String EXPIRING_TYPE = "expiring";
    private static final String NON_EXPIRING_TYPE = "nonExpiring";
    private static final String SIMULATED_TYPE = "simulated";

    private static final String VALUE_KEY = "value";

    private static final String EXPIRES_KEY = "expires";
    private static final String VALIDITY_KEY = "validity";

    private static final String INVALID_OTP_KEY = "invalidOtp";


    /**
     * Only the three known implementations are handled. Any other OneTimePassword class ends in a
     * FailureException that names the class.
     */
    public static MapifiedValues mapifyOtp(OneTimePassword otp) {
        if (otp instanceof ExpiringOneTimePassword) {
            return mapifyExpiringOtp((ExpiringOneTimePassword) otp);
        } else if (otp instanceof NonExpiringOneTimePassword) {
            return mapifyNonExpiringOtp((NonExpiringOneTimePassword) otp);
        } else if (otp instanceof SimulatedExpiringOneTimePassword) {
            return mapifySimulatedOtp((SimulatedExpiringOneTimePassword) otp);
        } else {
            throw new FailureException("Unknown OTP implementation: " + otp.getClass().getName());
        }
    }
    
    /**
     * Both the expiry instant and the validity are stored, so a restored code keeps its original
     * deadline and renews with the same duration.
     */
    private static MapifiedValues mapifyExpiringOtp(ExpiringOneTimePassword expiring) {
        return mapifiedValues()
                .put(TYPE_KEY, EXPIRING_TYPE)
                .put(VALUE_KEY, expiring.value().rawValue())
                .put(EXPIRES_KEY, mapifyInstant(expiring.getExpiresAt()))
                .put(VALIDITY_KEY, mapifyDuration(expiring.getValidity()))
                .build();
    }

    private static MapifiedValues mapifyNonExpiringOtp(NonExpiringOneTimePassword nonExpiring) {
        return mapifiedValues()
                .put(TYPE_KEY, NON_EXPIRING_TYPE)
                .put(VALUE_KEY, nonExpiring.value().rawValue())
                .build();
    }
    
    /**
     * The inner code is mapified through mapifyOtp, which gives a nested map with its own type
     * tag. For codes made by the factory, that tag is expiring.
     */
    private static MapifiedValues mapifySimulatedOtp(SimulatedExpiringOneTimePassword simulated) {
        return mapifiedValues()
                .put(TYPE_KEY, SIMULATED_TYPE)
                .put(INVALID_OTP_KEY, mapifyOtp(simulated.getInvalidOneTimePassword()))
                .build();
    }

    public static OneTimePassword demapifyOtp(MapifiedValues values) {
        switch ((String) values.get(TYPE_KEY)) {
            case EXPIRING_TYPE:
                return demapifyExpiringOtp(values);

            case NON_EXPIRING_TYPE:
                return demapifyNonExpiringOtp(values);
                
            case SIMULATED_TYPE:
                return demapifySimulatedOtp(values);

            default:
                throw new FailureException("Unknown OTP type: " + values.get(TYPE_KEY));
        }
    }

    private static ExpiringOneTimePassword demapifyExpiringOtp(MapifiedValues values) {
        // The Lombok all-args constructor takes the stored expiry directly and does not recompute
        // it from the clock. So a restored code expires at the same instant as before it was
        // stored.
        return new ExpiringOneTimePassword(
                Otp.otp(values.get(VALUE_KEY)),
                demapifyInstant(values.getValues(EXPIRES_KEY)),
                demapifyDuration(values.getValues(VALIDITY_KEY)),
                getInjector().getInstance(TimeProvider.class));
    }

    private static NonExpiringOneTimePassword demapifyNonExpiringOtp(MapifiedValues values) {
        return new NonExpiringOneTimePassword(Otp.otp(values.get(VALUE_KEY)));
    }
    
    private static SimulatedExpiringOneTimePassword demapifySimulatedOtp(MapifiedValues values) {
        // The inner map is restored through demapifyOtp, so it can be any stored type. The
        // all-args constructor wraps it as it is, without computing a new expiry.
        return new SimulatedExpiringOneTimePassword(demapifyOtp(values.getValues(INVALID_OTP_KEY)));
    }
}
