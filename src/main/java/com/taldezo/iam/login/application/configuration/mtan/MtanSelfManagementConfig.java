package com.taldezo.iam.login.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;

import java.util.Optional;

/**
 * Abstract common configuration for the mTAN self services.
 *
 */
public interface MtanSelfManagementConfig {

    /**
     * @return the general mTAN settings
     */
    BasicMtanSettings getMtanSettings();

    /**
     * @return the phone number change settings, if changing the phone number is allowed
     */
    Optional<PhoneNumberChangeSettings> getPhoneNumberChangeSettings();

    /**
     * @return the message template key
     */
    String getMessageTemplateKey();

    /**
     * @return the token generator
     */
    SecretStringGenerator getTokenGenerator();

    /**
     * @return true if the otp case is important
     */
    boolean isOtpCaseSensitive();

}
