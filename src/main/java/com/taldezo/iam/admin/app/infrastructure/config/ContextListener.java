/*
 * Hooks the Configuration singleton into the servlet lifecycle for the ADMINAPP module.
 * initContext creates the singleton. destroyContext depends on that having happened, because it
 * fetches the same instance to shut it down.
 */
package com.taldezo.iam.admin.app.infrastructure.config;

import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.core.infrastructure.IamContextListenerBase;
import com.taldezo.iam.system.module.IamModule;

import jakarta.servlet.ServletContextEvent;

/**
 * Starts the Adminapp: loads and activates its configuration when the web application starts,
 * and releases it when it stops.
 */
public final class ContextListener extends IamContextListenerBase {

    public ContextListener() {
        super(IamModule.ADMINAPP);
    }

    @Override
    protected void initContext(final ServletContextEvent e) {
        Configuration.initialize();
    }

    @Override
    protected void destroyContext(final ServletContextEvent e) {
        // Deactivating before closing the activator unloads the plugin trees first; getInstance
        // throws if initContext never ran.
        Configuration.getInstance().deactivate();
        // The activator may be absent, so it is closed only when present. In either case
        // deactivate has already run.
        if (Configuration.getInstance().getConfigActivator() != null) {
            Configuration.getInstance().getConfigActivator().close();
        }
    }
}
