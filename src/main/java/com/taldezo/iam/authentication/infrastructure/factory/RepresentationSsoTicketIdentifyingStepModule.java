/*
 * Builds the Guice wiring for the representation SSO ticket identifying step from one
 * RepresentationSsoTicketIdentifyingStepConfig, which every provider here takes as input. As a
 * PrivateModule it shows the rest of the injector only the authentication method, the step
 * settings and SsoTicketService. The ticket decoder, the four extractor lists, the accepted-ticket
 * repository and the accepted-ticket service stay inside the module. The extractors and the
 * repository are plugin configs that PluginConfigToLogic turns into logic objects, so a plugin of
 * the wrong kind only fails when it is first injected.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.sso.RepresentationSsoTicketIdentifyingStepConfig;
import com.taldezo.iam.authentication.domain.model.sso.SsoTicketTagExtractor;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.sso.SsoTicketContextDataExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketRepository;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketService;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketServiceImpl;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService;
import com.taldezo.iam.common.domain.service.sso.SsoTicketServiceImpl;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;

@ModuleForConfig(RepresentationSsoTicketIdentifyingStepConfig.class)
public class RepresentationSsoTicketIdentifyingStepModule extends PrivateModule {

	@Provides
	@Exposed
	AuthenticationMethod provideAuthenticationMethod(RepresentationSsoTicketIdentifyingStepConfig config) {
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Provides
	@Exposed
	SsoTicketStepSettings provideSsoTicketStepSettings(RepresentationSsoTicketIdentifyingStepConfig config) {
		// Arguments are passed by position. Unlike SsoTicketIdentifyingStepModule, this step
		// passes config.isAllowLockedUsers() in the third slot, a constant false in the fourth
		// slot and true in the last slot, so keep the two modules in step when the constructor
		// changes.
		return new SsoTicketStepSettings(config.getUsernameTicketKey(), Optional.empty(), config.isAllowLockedUsers(),
				false, Optional.empty(), true);
	}

	@Provides
	TicketDecoder provideTicketDecoder(RepresentationSsoTicketIdentifyingStepConfig config) {
		return config.getTicketDecoder();
	}

	@Provides
	List<SsoTicketExtractor> provideSsoTicketExtractors(RepresentationSsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		// Each plugin config is turned into logic and cast, and the list keeps the configured
		// order. An empty config list gives an empty unmodifiable list. A plugin that is not an
		// SsoTicketExtractor throws ClassCastException at provision time.
		return config.getTicketExtractors().stream().map(toLogic::getLogic).map(SsoTicketExtractor.class::cast)
				.toList();
	}

	@Provides
	List<SsoTicketTagExtractor> provideSsoTicketTagExtractors(RepresentationSsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		return config.getTicketTagExtractors().stream().map(toLogic::getLogic).map(SsoTicketTagExtractor.class::cast)
				.toList();
	}

	@Provides
	List<SsoTicketRoleExtractor> provideSsoTicketRoleExtractors(RepresentationSsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		return config.getTicketRoleExtractors().stream().map(toLogic::getLogic).map(SsoTicketRoleExtractor.class::cast)
				.toList();
	}
	@Provides
	List<SsoTicketContextDataExtractor> provideSsoTicketContextDataExtractors(RepresentationSsoTicketIdentifyingStepConfig config,
	                                                                          PluginConfigToLogic toLogic) {
		return config.getTicketContextDataExtractors().stream().map(toLogic::getLogic)
				.map(SsoTicketContextDataExtractor.class::cast).toList();
	}

	@Provides
	AcceptedSsoTicketRepository provideAcceptedSsoTicketRepository(
			RepresentationSsoTicketIdentifyingStepConfig config, PluginConfigToLogic toLogic) {
		// The cast fails with ClassCastException if the configured plugin's logic is not an
		// AcceptedSsoTicketRepository.
		return (AcceptedSsoTicketRepository) (toLogic.getLogic(config.getAcceptedSsoTicketRepository()));
	}

	@Provides
	Optional<AcceptedSsoTicketService> provideAcceptedSsoTicketService(AcceptedSsoTicketService service) {
		// Always present here, because the service is bound in configure(), so anything in this
		// module that injects the Optional form always gets the service.
		return Optional.of(service);
	}

	@Override
	protected void configure() {
		// This binding is not exposed, so only bindings inside this module can reach
		// AcceptedSsoTicketService, for example the Optional provider above.
		bind(AcceptedSsoTicketService.class).to(AcceptedSsoTicketServiceImpl.class);
		bind(SsoTicketService.class).to(SsoTicketServiceImpl.class);
		// Of the bindings made in configure(), only this one leaves the private module; the
		// @Exposed providers add the others that are visible outside.
		expose(SsoTicketService.class);
	}
}
