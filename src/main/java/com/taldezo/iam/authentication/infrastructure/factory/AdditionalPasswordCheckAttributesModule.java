/*
 * A Guice private module that exposes one request-scoped binding. The binding is the flow's
 * additional password check attributes, fetched from the flow attribute service and wrapped in an
 * Optional.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.login.domain.model.attribute.AdditionalPasswordCheckAttributes;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Module for getting {@link AdditionalPasswordCheckAttributes}.
 */
public final class AdditionalPasswordCheckAttributesModule extends PrivateModule
{
	/**
	 * Because of request scope, the lookup runs once per request and later injections in that
	 * request reuse the same Optional.
	 */
	@Provides
	@RequestScoped
	@Exposed
	Optional<AdditionalPasswordCheckAttributes> provide(FlowAttributeService attributeService)
	{
		return attributeService.findAttribute(AdditionalPasswordCheckAttributes.class);
	}

	@Override
	protected void configure()
	{
	}
}
