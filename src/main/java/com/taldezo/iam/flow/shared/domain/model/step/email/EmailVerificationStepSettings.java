/*
 * Immutable email verification settings: the address source, the failed-attempt limit, OTP case
 * sensitivity, stealth mode and HTML sending. Lombok @Value generates the getters and the
 * constructor.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;

import lombok.Value;

@Value
public class EmailVerificationStepSettings {

    ValueProvider<String> emailAddress;
    int maxFailedAttempts;
    boolean otpCaseSensitive;
    boolean stealthModeEnabled;
    boolean sendAsHtml;

}
