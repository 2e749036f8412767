/*
 * Hooks the service container module into the servlet lifecycle: on startup it creates the
 * Controller and starts loading configuration; on shutdown it deactivates the Controller and then
 * closes its config activator.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.server;

import com.taldezo.iam.core.infrastructure.IamContextListenerBase;
import com.taldezo.iam.system.module.IamModule;

import jakarta.servlet.ServletContextEvent;

public final class ContextListener extends IamContextListenerBase {

    public ContextListener() {
        super(IamModule.SERVICE_CONTAINER);
    }

    @Override
    protected void initContext(ServletContextEvent e) {
        Controller.initialize();
    }

    @Override
    protected void destroyContext(ServletContextEvent event) {
        // getInstance throws IllegalStateException if initContext never ran.
        Controller.getInstance().deactivate();

        if (Controller.getInstance().getConfigActivator() != null) {
            Controller.getInstance().getConfigActivator().close();
        }
    }
}
