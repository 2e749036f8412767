/*
 * Plugin configuration with no fields for a string provider that, per its description, reads the
 * email address held in the flow session during an email change and fails when none is there.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = ChangedEmailProviderConfig.CHANGED_EMAIL_PROVIDER_DISPLAY_NAME,
        description = "Provides the email address stored in the flow session for email verification during email change. " +
                "This provider must find an email address in the flow session, otherwise it fails."
)
@Builder
@NoArgsConstructor
public class ChangedEmailProviderConfig implements StringValueProviderConfig {
    /**
     * The annotation's displayName refers to this constant.
     */
    public static final String CHANGED_EMAIL_PROVIDER_DISPLAY_NAME = "Changed Email Address Provider";
}
