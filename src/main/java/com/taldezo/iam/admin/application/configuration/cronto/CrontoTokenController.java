/*
 * Registers the Cronto token controller plugin, which holds a required Cronto handler reference
 * and an optional auto-order flag for activation letters. Both identifier getters derive from the
 * single ID constant, so the configured authentication method id and the token controller id
 * always carry the same string.
 */
package com.taldezo.iam.admin.application.configuration.cronto;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Plugin to manage a user's Cronto tokens.")
@Builder
@NoArgsConstructor(force = true)
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public class CrontoTokenController implements TokenController {

    /**
     * Changing this value changes both identifiers this controller reports.
     */
    @TokenControllerId
    public static final String ID = "CRONTO";

    @PluginProperty(
          description = "Plugin to manage a user's Cronto tokens.",
          optional = false,
          globalPluginReference = "globalCrontoSettings"
    )
    private CrontoHandler crontoHandler;


    @BooleanProperty(
          description = "Auto order an activation letter upon adding this credential to the user. "
                + "Note that if no default order options are set in the Cronto Handler plugin, "
                + "the letter is only generated but not printed.",
          optional = true,
          defaultValue = "false")
    private boolean autoOrder;


    public CrontoTokenController(CrontoHandler crontoHandler, boolean autoOrder) {
        this.crontoHandler = crontoHandler;
        this.autoOrder = autoOrder;
    }


    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        // Wraps the same ID string, keeping the method id and the controller id identical.
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(ID);
    }


    @Override
    public String getTokenControllerId() {
        return ID;
    }


    public CrontoHandler getCrontoHandler() {
        return crontoHandler;
    }


    public boolean isAutoOrder() {
        return autoOrder;
    }
}
