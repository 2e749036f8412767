/*
 * Wires the content security policy service for the admin app: the optional policy is read from
 * the Adminapp configuration per request, and the service implementation is bound together with an
 * empty processor list. Only ContentSecurityPolicyService leaves the module; the policy and the
 * processor list stay visible inside it alone.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyProcessor;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.common.infrastructure.csp.ContentSecurityPolicyServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Object mapper module that creates and exposes the content security policy adminapp.
 */
public final class AdminappContentSecurityPolicyServiceModule extends PrivateModule {

	@Provides
	@RequestScoped
	Optional<ContentSecurityPolicy> provideContentSecurityPolicy(Adminapp adminapp) {
		// Passes on the Optional from the configuration unchanged.
		return adminapp.getContentSecurityPolicy().getPolicy();
	}

	@Override
	protected void configure() {
		// The anonymous TypeLiteral subclass keeps the generic argument so Guice can bind
		// List<ContentSecurityPolicyProcessor>; the empty list means no processors are registered
		// for the admin app.
		bind(new TypeLiteral<List<ContentSecurityPolicyProcessor>>() {
		}).toInstance(Collections.emptyList());
		bind(ContentSecurityPolicyService.class).to(ContentSecurityPolicyServiceImpl.class).in(RequestScoped.class);
		expose(ContentSecurityPolicyService.class);
	}
}
