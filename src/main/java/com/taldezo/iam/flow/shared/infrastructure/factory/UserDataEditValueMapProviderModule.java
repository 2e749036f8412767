/*
 * Exposes the UserDataEditChangeDescription that is already stored in the flow attributes. Unlike
 * the step module, this module never creates a description, so a user data edit step must have
 * stored one first.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserDataEditValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditChangeDescription;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Constructs all necessary objects for the {@link UserDataEditValueMapProvider}
 */
@ModuleForConfig(UserDataEditValueMapProviderConfig.class)
public class UserDataEditValueMapProviderModule extends PrivateModule {

	@Override
	protected void configure() {
		// all bindings are provided below
	}

	@Provides
	@Exposed
	UserDataEditChangeDescription provideUserDataEditChangeDescription(FlowAttributeService flowSessionAttributes) {
		// A missing description raises a FailureException naming the class, and the exception is
		// thrown when the binding is injected.
		return flowSessionAttributes.findAttribute(UserDataEditChangeDescription.class).orElseThrow(() ->
				new FailureException("No " + UserDataEditChangeDescription.class.getName() + " found in flow attributes"));
	}

}
