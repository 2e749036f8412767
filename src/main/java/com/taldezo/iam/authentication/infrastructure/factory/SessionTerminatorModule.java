/*
 * Exposes a WafSessionTerminator backed by WafSessionTerminatorImpl, with one instance per HTTP
 * request.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.login.domain.model.existingsessionbehavior.WafSessionTerminator;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.WafSessionTerminatorImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class SessionTerminatorModule extends PrivateModule {

	@Override
	protected void configure() {
		// RequestScoped needs the Guice servlet request scope to be active; resolving this binding
		// outside a request fails with an out-of-scope error.
		bind(WafSessionTerminator.class).to(WafSessionTerminatorImpl.class).in(RequestScoped.class);
		expose(WafSessionTerminator.class);
	}
}
