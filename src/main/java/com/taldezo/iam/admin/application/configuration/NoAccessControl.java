/*
 * Supplies an admin app access controller config that hands out one EnablingAllAccessController to
 * every caller and ignores recovery mode changes.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.impl.authorization.EnablingAllAccessController;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Does not restrict access control to the adminapp.",
        displayName = "No Access Control")
@NoArgsConstructor
@Builder
public class NoAccessControl implements AdminappAccessControllerConfig {

    /**
     * A single controller shared by all NoAccessControl instances.
     */
    private static final AccessController ACCESS_CONTROLLER = new EnablingAllAccessController();

    @Override
    public AccessController getAccessController() {
        return ACCESS_CONTROLLER;
    }

    @Override
    public void setRecoveryMode(boolean isEnabled) {
        // noop
    }

}
