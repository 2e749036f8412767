/*
 * Configures the Vaadin servlet that serves ServiceContainerUI in production mode, with idle
 * sessions closed. Once the servlet is initialised, it registers a session-init listener. Each new
 * session then gets a bootstrap listener that edits the generated host page before it is sent.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinServlet;

import jakarta.servlet.ServletException;

@VaadinServletConfiguration(
		productionMode = true,
		ui = ServiceContainerUI.class,
		closeIdleSessions = true
)
public class ServiceContainerServlet extends VaadinServlet {

	@Override
	protected void servletInitialized() throws ServletException {
		super.servletInitialized();
		// Added after the superclass setup; each session created from then on receives its own
		// HeaderBootstrapListener.
		getService().addSessionInitListener(new ServiceContainerSessionInitListener());
	}

	private static final class ServiceContainerSessionInitListener implements SessionInitListener {

		@Override
		public void sessionInit(SessionInitEvent event) throws ServiceException {
			event.getSession().addBootstrapListener(new HeaderBootstrapListener());
		}
	}

	private static final class HeaderBootstrapListener implements BootstrapListener {

		@Override
		public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
			// unused in this context
		}

		@Override
		public void modifyBootstrapPage(BootstrapPageResponse response) {
			// Add a meta tag that disables the msapplication config
			response.getDocument().head().prependElement("meta")
					.attr("name", "msapplication-config")
					.attr("content", "none");
		}
	}
}
