/*
 * Servlet context listener for the LOGINAPP module. On startup it builds the Configuration
 * singleton and stores a SpaCustomTitle as a context attribute. On shutdown it deactivates the
 * configuration and closes its config activator.
 */
package com.taldezo.iam.login.app.misc.config;

import com.taldezo.iam.core.infrastructure.IamContextListenerBase;
import com.taldezo.iam.login.app.infrastructure.web.SpaCustomTitle;
import com.taldezo.iam.system.module.IamModule;

import jakarta.servlet.ServletContextEvent;

public final class ContextListener extends IamContextListenerBase {

	public ContextListener() {
		super(IamModule.LOGINAPP);
	}

	@Override
	protected void initContext(final ServletContextEvent e) {
		// Must run before anything calls Configuration.getInstance, which throws until this point.
		Configuration.initialize();
		e.getServletContext().setAttribute(SpaCustomTitle.class.getName(), new SpaCustomTitle());
	}

	@Override
	protected void destroyContext(final ServletContextEvent e) {
		Configuration.getInstance().deactivate();
		if (Configuration.getInstance().getConfigActivator() != null) {
			Configuration.getInstance().getConfigActivator().close();
		}
	}
}
