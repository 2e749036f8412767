/*
 * Ties the configuration lifecycle to the servlet context: startup initializes the Configuration
 * singleton, and shutdown deactivates it and then closes its config activator.
 */
package com.taldezo.iam.apipolicyservice.app.infrastructure;

import com.taldezo.iam.core.infrastructure.IamContextListenerBase;
import com.taldezo.iam.system.module.IamModule;

import jakarta.servlet.ServletContextEvent;

public final class ContextListener extends IamContextListenerBase {

    public ContextListener() {
        super(IamModule.API_POLICY_SERVICE);
    }

    @Override
    protected void initContext(final ServletContextEvent e) {
        Configuration.initialize();
    }

    @Override
    protected void destroyContext(final ServletContextEvent e) {
        // Deactivation comes first, so the plugin trees are unloaded before the activator is
        // closed.
        Configuration.getInstance().deactivate();
        if (Configuration.getInstance().getConfigActivator() != null) {
            Configuration.getInstance().getConfigActivator().close();
        }
    }
}
