/*
 * A PhoneNumbersProviderConfig choice with no properties, selecting the user's old number after a
 * change or deletion.
 */
package com.taldezo.iam.common.application.configuration.sms;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Provides the user's old phone number in case of a phone number change or deletion.",
        displayName = "Old Phone Number Provider")
@NoArgsConstructor
@Builder
public final class OldPhoneNumberProviderConfig implements PhoneNumbersProviderConfig {
}
