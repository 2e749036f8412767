/*
 * A Guice private module exposes a request-scoped cache-control response header service. The
 * service's CacheControlResponseHeader dependency is created privately for each request from the
 * value in the authorization server config. Because both bindings use the servlet request scope,
 * they can only be resolved while an HTTP request is in progress.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.common.domain.model.response.CacheControlResponseHeader;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderServiceImpl;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class CacheControlResponseHeaderServiceModule extends PrivateModule {
	
	@Provides
	@RequestScoped
	CacheControlResponseHeader provideCacheControlResponseHeader(OAuth2AuthorizationServerConfigSpec configSpec) {
		return new CacheControlResponseHeader(configSpec.getCacheControlResponseHeader());
	}
	
	@Override
	protected void configure() {
		// Request scope gives each HTTP request its own service instance, matching the per-request
		// header value it depends on.
		bind(CacheControlResponseHeaderService.class).to(CacheControlResponseHeaderServiceImpl.class).in(RequestScoped.class);
		
		expose(CacheControlResponseHeaderService.class);
	}
}
