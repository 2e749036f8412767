/*
 * Binds ExistingAuthServerService to ExistingAuthServerServiceImpl and exposes only the interface.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.oauth2.application.service.validation.ExistingAuthServerService;
import com.taldezo.iam.oauth2.application.service.validation.ExistingAuthServerServiceImpl;
import com.google.inject.PrivateModule;

public final class OAuth2ExistingAuthServerServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(ExistingAuthServerService.class).to(ExistingAuthServerServiceImpl.class);
		expose(ExistingAuthServerService.class);
	}
}
