/*
 * Configures a change handler, picked from the handlers list of ApplyChangesStepConfig, that
 * persists edits to an existing mTAN token using the required mTAN settings.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.apply;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The description points to the registration handler only by its literal display text, so renaming
 * that handler means editing this string too.
 */
@Plugin(displayName = ApplyMtanEditChangeConfig.APPLY_MTAN_EDIT_CHANGE_NAME,
        description = "Persists an edited mTAN token. Use this change handler if an existing mTAN token has been "
                + "edited. If a new token has been registered, use the \"Apply mTAN Registration Change\".")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApplyMtanEditChangeConfig implements ApplyChangeHandlerConfig {
    /**
     * Package-private, so only code in this package can reference it.
     */
    final static String APPLY_MTAN_EDIT_CHANGE_NAME = "Apply mTAN Edit Change";

    @PluginProperty(displayName = "mTAN Settings",
            description = "Defines the required settings for mTAN.",
            optional = false)
    private BasicMtanSettings mtanSettings;
}
