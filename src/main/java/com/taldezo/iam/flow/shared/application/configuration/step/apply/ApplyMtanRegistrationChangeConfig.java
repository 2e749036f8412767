/*
 * Configures a change handler for ApplyChangesStepConfig that persists a newly registered mTAN
 * token; it is the counterpart of ApplyMtanEditChangeConfig and takes the same BasicMtanSettings
 * type.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.apply;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Unlike the edit handler, this one carries a license restriction tied to the
 * UserProfileSelfService module; its description names the edit handler only by literal text.
 */
@Plugin(displayName = ApplyMtanRegistrationChangeConfig.APPLY_MTAN_REGISTRATION_CHANGE_NAME,
        description = "Persists a registered mTAN token. Use this change handler if a new mTAN token has been "
                + "registered. If an existing token has been edited, use the \"Apply mTAN Edit Change\".")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "UserProfileSelfService")
public class ApplyMtanRegistrationChangeConfig implements ApplyChangeHandlerConfig {
    /**
     * Public, unlike the edit handler's name constant, so code outside this package can refer to
     * this display name.
     */
    public static final String APPLY_MTAN_REGISTRATION_CHANGE_NAME = "Apply mTAN Registration Change";

    /**
     * Marked required (optional = false), and stays null after the no-args constructor until it is
     * set.
     */
    @PluginProperty(displayName = "mTAN Settings",
            description = "Defines the required settings for mTAN.",
            optional = false)
    private BasicMtanSettings mtanSettings;
}
