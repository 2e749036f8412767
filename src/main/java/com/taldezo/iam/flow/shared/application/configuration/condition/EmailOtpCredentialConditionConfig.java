package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Condition to select the subflow depending on whether the user has an active
 * email address. This selection is typically used to determine whether email OTP
 * authentication can be performed.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Has Email Address",
        description = "Flow selection condition that selects the subflow depending on whether the user has an active"
                      + " email address. Typically used to determine wheter email OTP"
                      + " authentication can be performed.")
public class EmailOtpCredentialConditionConfig implements FlowConditionConfig {

    /**
     * Non-optional only for configuration. Neither Lombok constructor nor the builder rejects
     * null, so code creating this class directly must supply a persister before the condition is
     * evaluated.
     */
    @PluginProperty(optional = false,
            description = "Credential persister to load the email address of the user.")
    private CredentialPersister credentialPersister;

}
