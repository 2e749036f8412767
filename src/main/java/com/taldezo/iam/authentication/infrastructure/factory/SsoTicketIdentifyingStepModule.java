/*
 * Builds the Guice wiring for the SSO ticket identifying step from one
 * SsoTicketIdentifyingStepConfig. As a PrivateModule it exposes only the authentication method,
 * the step settings and SsoTicketService. The ticket decoder, the extractor lists, the
 * accepted-ticket repository and the accepted-ticket service stay inside the module. Plugin
 * configs for the extractors and the repository are turned into logic objects through
 * PluginConfigToLogic and cast, so a plugin of the wrong type fails when it is first provided.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.sso.SsoTicketIdentifyingStepConfig;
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

@ModuleForConfig(SsoTicketIdentifyingStepConfig.class)
public class SsoTicketIdentifyingStepModule extends PrivateModule {

	@Provides
	@Exposed
	AuthenticationMethod provideAuthenticationMethod(SsoTicketIdentifyingStepConfig config) {
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Provides
	@Exposed
	SsoTicketStepSettings provideSsoTicketStepSettings(SsoTicketIdentifyingStepConfig config) {
		// Arguments are passed by position. Unlike the representation step module, this step
		// passes a constant false in the third slot, takes the fourth slot from
		// isIgnoreTicketDataOfTicketsForAuthenticatedUser and passes false in the last slot.
		return new SsoTicketStepSettings(config.getUsernameTicketKey(), Optional.empty(), false,
										 config.isIgnoreTicketDataOfTicketsForAuthenticatedUser(), Optional.empty(), false);
	}

	@Provides
	TicketDecoder provideTicketDecoder(SsoTicketIdentifyingStepConfig config) {
		return config.getTicketDecoder();
	}

	@Provides
	List<SsoTicketExtractor> provideSsoTicketExtractors(SsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		// The configured order is kept and an empty list gives an empty unmodifiable list. A
		// plugin whose logic is not an SsoTicketExtractor throws ClassCastException on provision.
		// The three lists that follow are built the same way.
		return config.getTicketExtractors().stream().map(toLogic::getLogic).map(SsoTicketExtractor.class::cast)
				.toList();
	}

	@Provides
	List<SsoTicketTagExtractor> provideSsoTicketTagExtractors(SsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		return config.getTicketTagExtractors().stream().map(toLogic::getLogic).map(SsoTicketTagExtractor.class::cast)
				.toList();
	}

	@Provides
	List<SsoTicketRoleExtractor> provideSsoTicketRoleExtractors(SsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		return config.getTicketRoleExtractors().stream().map(toLogic::getLogic).map(SsoTicketRoleExtractor.class::cast)
				.toList();
	}

	@Provides
	List<SsoTicketContextDataExtractor> provideSsoTicketContextDataExtractors(SsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		return config.getTicketContextDataExtractors().stream().map(toLogic::getLogic)
				.map(SsoTicketContextDataExtractor.class::cast).toList();
	}

	@Provides
	AcceptedSsoTicketRepository provideAcceptedSsoTicketRepository(SsoTicketIdentifyingStepConfig config,
			PluginConfigToLogic toLogic) {
		// The cast throws ClassCastException if the plugin's logic is not an
		// AcceptedSsoTicketRepository.
		return (AcceptedSsoTicketRepository) (toLogic.getLogic(config.getAcceptedSsoTicketRepository()));
	}

	@Provides
	Optional<AcceptedSsoTicketService> provideAcceptedSsoTicketService(AcceptedSsoTicketService service) {
		// Never empty, because AcceptedSsoTicketService is always bound in configure().
		return Optional.of(service);
	}

	@Override
	protected void configure() {
		// Not exposed, so AcceptedSsoTicketService can only be reached from inside this module,
		// such as by the Optional provider above.
		bind(AcceptedSsoTicketService.class).to(AcceptedSsoTicketServiceImpl.class);
		bind(SsoTicketService.class).to(SsoTicketServiceImpl.class);
		expose(SsoTicketService.class);
	}
}
