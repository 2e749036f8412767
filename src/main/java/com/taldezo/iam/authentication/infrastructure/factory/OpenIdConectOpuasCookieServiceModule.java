/*
 * Binds OpenIdConnectOpuasCookieService to its implementation inside a private module and exposes
 * only the interface, so other modules never see the implementation class.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.oauth2.domain.service.OpenIdConnectOpuasCookieService;
import com.taldezo.iam.oauth2.infrastructure.service.oidc.OpenIdConnectOpuasCookieServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Provides the {@link OpenIdConnectOpuasCookieService} implementation.
 *
 */
public final class OpenIdConectOpuasCookieServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(OpenIdConnectOpuasCookieService.class).to(OpenIdConnectOpuasCookieServiceImpl.class);

		expose(OpenIdConnectOpuasCookieService.class);
	}
}
