/*
 * Builds the user-by-data identification step for public self-service as a private Guice module.
 * The step config and the plugin logic lookup turn the configured context data items into service
 * settings, and an optional username transformer config becomes a username transformation. The
 * identification service implementations are bound here, and only the identity-providing service
 * and the settings reach the outside.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataService;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserDataService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserDataServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationServiceImpl;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserByDataIdentifyingStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The annotation ties this module to PublicSelfServiceUserByDataIdentifyingStepConfig, the same
 * config type that the provider below injects.
 */
@ModuleForConfig(PublicSelfServiceUserByDataIdentifyingStepConfig.class)
public class PublicSelfServiceUserByDataIdentifyingStepModule extends PrivateModule {
	/**
	 * Each configured item's logic must be a ContextDataItemDefinitionBase, otherwise the cast
	 * fails with a ClassCastException at injection. Items keep their configured order, and the
	 * ignore-case flag is passed through.
	 */
	@Exposed
	@Provides
	IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings provideContextDataItems(
			PublicSelfServiceUserByDataIdentifyingStepConfig config, PluginConfigToLogic toLogic) {
		// Besides being consumed inside this module, these settings are exposed, so code outside
		// the private module can inject the same item list and flag. For example, configured items
		// A then B with ignore-case true yield the logic of A, then B, and true.
		return new IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings(
				config.getContextDataItems().stream()
						.map(itemConfig -> (ContextDataItemDefinitionBase<?>) toLogic.getLogic(itemConfig))
						.collect(Collectors.toList()),
				config.isIgnoreCase());
	}

	/**
	 * Without a username transformer config, usernames pass through unchanged via the identity
	 * transformation.
	 */
	@Provides
	UsernameTransformation provideUsernameTransformation(
			Optional<FlowUserNameTransformerConfig> userNameTransformerConfig) {
		// The explicit type witness widens the Optional to UsernameTransformation, which lets
		// orElse accept the identity transformation. The transformer list is wrapped as one whole,
		// not per element, and, unlike the settings, this binding is not exposed.
		return userNameTransformerConfig
				.map(FlowUserNameTransformerConfig::getUsernameTransformers)
				.<UsernameTransformation>map(UsernameTransformerUsernameTransformation::new)
				.orElse(UsernameTransformation.identity());
	}

	@Override
	protected void configure() {
		// Only the identity-providing service is exposed. UserIdentificationService and
		// UserDataService stay private to this module as its dependencies.
		bind(IdentityProvidingByUserDataService.class).to(IdentityProvidingByUserDataServiceImpl.class);
		bind(UserIdentificationService.class).to(UserIdentificationServiceImpl.class);
		expose(IdentityProvidingByUserDataService.class);
		bind(UserDataService.class).to(UserDataServiceImpl.class);
	}
}
