package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UserInformationProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Provides the username of the current user.
 *
 */
@Builder
@NoArgsConstructor
@Plugin(description = "Provides the username of the current user.",
        displayName = "User Principal Name Provider")
public class UserPrincipalNameProviderConfig implements StringValueProviderConfig, UserInformationProviderConfig,
        UsernameToPropagateProviderConfig {
}
