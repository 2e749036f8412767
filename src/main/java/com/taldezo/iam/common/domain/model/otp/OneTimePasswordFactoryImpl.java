/*
 * Creates the three kinds of one-time password, sharing one TimeProvider as their clock. Each call
 * asks the generator and validity providers again rather than reading a value cached at
 * construction. So a generator is fetched per code, and each expiring or simulated code takes
 * whatever duration the provider returns at that moment.
 */
package com.taldezo.iam.common.domain.model.otp;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;

public final class OneTimePasswordFactoryImpl implements OneTimePasswordFactory {

    private final Provider<SecretStringGenerator> codeGenerator;
    private final Provider<Duration> validity;
    private final TimeProvider timeProvider;

    @Inject
    public OneTimePasswordFactoryImpl(final Provider<SecretStringGenerator> codeGenerator,
            final Provider<Duration> validity, final TimeProvider timeProvider) {
        this.codeGenerator = codeGenerator;
        this.validity = validity;
        this.timeProvider = timeProvider;
    }


    @Override
    public OneTimePassword createOneTimePassword() {
        return new ExpiringOneTimePassword(generateOtp(), validity.get(), timeProvider);
    }
    
    @Override
    public OneTimePassword createNonExpiringOneTimePassword() {
        return new NonExpiringOneTimePassword(generateOtp());
    }
    
    @Override
    public OneTimePassword createSimulatedOneTimePassword() {
        // The simulated code gets the same validity and clock as a real one, so it expires on the
        // same schedule but holds no generated secret.
        return new SimulatedExpiringOneTimePassword(validity.get(), timeProvider);
    }

    private Otp generateOtp() {
        // A generator is fetched from its provider for each code, and the string it produces is
        // wrapped as an Otp.
        return Otp.otp(codeGenerator.get().createString(null));
    }
}
