package com.taldezo.iam.common.domain.model.otp;

import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;

/**
 * Produces the three OneTimePassword kinds, all of which verify through the same interface.
 */
public interface OneTimePasswordFactory {

    /**
     * 
     * @return OTP with expiration
     */
    OneTimePassword createOneTimePassword();

    /**
     * 
     * @return OTP without expiration
     */
    OneTimePassword createNonExpiringOneTimePassword();
    
    /**
     * 
     * @return an OTP that never verifies successfully but expires like a regular one
     */
    OneTimePassword createSimulatedOneTimePassword();

}
