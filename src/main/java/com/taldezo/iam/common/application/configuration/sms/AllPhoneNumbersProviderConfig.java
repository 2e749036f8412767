/*
 * Configures a phone-number provider that supplies all of a user's phone numbers, as one
 * PhoneNumbersProviderConfig choice; its only property is the required handler that retrieves the
 * mTAN number tokens.
 */
package com.taldezo.iam.common.application.configuration.sms;

import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Provides all of the user's phone numbers.", displayName = "All Phone Numbers Provider")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public final class AllPhoneNumbersProviderConfig implements PhoneNumbersProviderConfig {

    @PluginProperty(description = "An mTAN handler retrieves mTAN number tokens.",
            optional = false,
            displayName = "mTAN Handler")
    private MtanHandler mtanHandler;
}
