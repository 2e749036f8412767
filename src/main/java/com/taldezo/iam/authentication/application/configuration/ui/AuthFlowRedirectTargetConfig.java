/*
 * Plugin configuration for a redirect to an authentication target application, usable both as a
 * public flow redirect target and as an on-completed redirect target. Lombok generates a
 * no-argument constructor, an all-arguments constructor and a builder that can copy an existing
 * instance. The only setting is an optional application ID.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.ui.application.configuration.OnCompletedRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Target Application Redirect",
        description = "Redirects to an authentication target application."
)
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AuthFlowRedirectTargetConfig implements PublicFlowRedirectTargetConfig, OnCompletedRedirectTargetConfig {

    /**
     * Optional, so it may stay null; the getter then reports no application.
     */
    @PluginProperty(displayName = "Application ID",
            description = "ID of the target application to which a redirect should be performed. "
                    + "Make sure that a UI is configured for this application. "
                    + "If no ID is configured, the redirect goes to the generic access URL, "
                    + "where an application is selected based on the forward location.",
            optional = true)
    private ApplicationIdConfig applicationId;

    /**
     * Name of the field above as a string, for code that refers to this property by name.
     */
    public static final String APPLICATION_ID_PROPERTY = "applicationId";

    /**
     * Returns empty when no ID is configured, and also when the configured ApplicationIdConfig
     * returns null from getId, because Optional.map turns a null result into empty.
     */
    public Optional<ApplicationId> getApplicationId() {
        return Optional.ofNullable(applicationId)
                .map(ApplicationIdConfig::getId);
    }

}
