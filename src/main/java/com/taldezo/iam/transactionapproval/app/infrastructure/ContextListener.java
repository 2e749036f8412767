/*
 * Hooks the Transaction Approval webapp's servlet lifecycle to the shared Configuration singleton.
 * The module constant goes to the base class, initContext calls Configuration.initialize, and
 * destroyContext deactivates the configuration and closes its activator. destroyContext relies on
 * getInstance, so initialization must have run first.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure;

import com.taldezo.iam.core.infrastructure.IamContextListenerBase;
import com.taldezo.iam.system.module.IamModule;

import jakarta.servlet.ServletContextEvent;

/**
 * Servlet context listener of the Transaction Approval webapp: loads and activates its
 * configuration on start, unloads it on stop.
 */
public final class ContextListener extends IamContextListenerBase {

    public ContextListener() {
        super(IamModule.TRANSACTION_APPROVAL);
    }

    @Override
    protected void initContext(final ServletContextEvent e) {
        Configuration.initialize();
    }

    @Override
    protected void destroyContext(final ServletContextEvent e) {
        // Plugins are unloaded before the activator is closed.
        Configuration.getInstance().deactivate();
        Configuration.getInstance().getConfigActivator().close();
    }
}
