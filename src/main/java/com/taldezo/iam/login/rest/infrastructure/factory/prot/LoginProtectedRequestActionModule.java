/*
 * Provides a request-scoped string, named RequestAction, that describes the current request.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.ws.rs.container.ContainerRequestContext;

public class LoginProtectedRequestActionModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Named("RequestAction")
	@Exposed
	String provide(ContainerRequestContext requestContext) {
		String method = requestContext.getMethod();
		String path = requestContext.getUriInfo().getPath();
		// The result is the HTTP method, one space, then the request path joined under /protected/
		// by UrlUtils.appendPathElementToUrl.
		return method + " " + UrlUtils.appendPathElementToUrl("/protected/", path);
	}

	@Override
	protected void configure() {
	}
}
