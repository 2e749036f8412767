/*
 * Guice private module that binds UserValidityService just-in-time in request scope and exposes
 * it, so each request shares one instance.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.user.UserValidityService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class UserValidityServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(UserValidityService.class).in(RequestScoped.class);
		expose(UserValidityService.class);
	}

}
