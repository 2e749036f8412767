/*
 * Builds the settings and services for a send-email-link step from its SendEmailLinkStepConfig in
 * a private module. The exposed pieces are the step settings, the recipient address provider, the
 * continuation token service, the email message provider, the continuation link factory and the
 * stealth mode indicator. Email message settings, the value map provider, the database config and
 * the token repository stay private, so only bindings inside this module can inject them.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.shared.api.domain.model.message.EmailMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.continuation.SendEmailLinkStepConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericEmailMessageProvider;
import com.taldezo.iam.flow.shared.domain.model.step.continuation.EmailContinuationLinkFactory;
import com.taldezo.iam.flow.shared.domain.model.step.continuation.SendEmailLinkStepSettings;
import com.taldezo.iam.flow.shared.domain.model.step.continuation.StealthModeIndicator;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenRepository;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenServiceImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.continuation.EmailContinuationLinkFactoryImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.flow.shared.infrastructure.repository.FlowContinuationTokenRepositoryImpl;
import com.taldezo.iam.publicselfservice.domain.model.user.PublicSelfServiceStealthModeIndicator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(SendEmailLinkStepConfig.class)
public final class PublicSelfServiceSendEmailLinkStepModule extends PrivateModule {

	@Exposed
	@Provides
	SendEmailLinkStepSettings provideSendEmailLinkStepSettings(SendEmailLinkStepConfig config,
			ExternalUriInfo externalUriInfo) {
		// The last argument is the external request URI up to the context path, so the settings
		// carry the base address of the current request; the target flow is passed as its plain
		// ID.
		return new SendEmailLinkStepSettings(config.getTargetFlowId().getId(), config.getTokenValidityDuration(),
				config.getEmailService(), config.isSendAsHtml(), config.getContinuationUrl(),
				externalUriInfo.getRequestUriUpToContextPath());
	}

	@Exposed
	@Provides
	ValueProvider<String> provideRecipientAddressValueProvider(SendEmailLinkStepConfig config, PluginConfigToLogic toLogic) {
		// The recipient address is configured as a plugin config, and PluginConfigToLogic turns it
		// into the value provider that yields the address.
		return toLogic.getLogic(config.getRecipientAddress());
	}

	@Provides
	GenericEmailMessageProvider.GenericEmailMessageProviderSettings provideGenericEmailMessageProviderSettings(
			SendEmailLinkStepConfig config) {
		// Subject and body are passed as resource keys, not text, together with the flag for
		// escaping HTML in inserted values.
		return new GenericEmailMessageProvider.GenericEmailMessageProviderSettings(config.getSubjectResourceKey(),
				config.getBodyResourceKey(), config.isEscapeHtmlValues());
	}

	@Provides
	ValueMapProvider provideValueMapProvider(SendEmailLinkStepConfig config, PluginConfigToLogic toLogic) {
		// Each configured value provider is converted with the same PluginConfigToLogic before
		// being combined into a single ValueMapProvider.
		return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
	}

	@Provides
	JooqConfig provideJooqConfig(SendEmailLinkStepConfig config) {
		FlowContinuationRepositoryConfig repositoryConfig = config.getRepository();
		// Only an Oracle data source gets the sequence name flow_continuation_token_seq; for any
		// other database type the sequence argument is null. The tenant ID from the repository
		// config is wrapped into a TenantId.
		return new JooqConfig(repositoryConfig.getSqlDataSource(), repositoryConfig.getSqlDataSource().getDbType(),
				repositoryConfig.getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "flow_continuation_token_seq"
						: null,
				List.of(), repositoryConfig.isLogQueries(), TenantId.tenantId(repositoryConfig.getTenantId()));
	}

	@Override
	protected void configure() {
		// The repository is bound but not exposed, so token storage is reachable from outside only
		// through FlowContinuationTokenService.
		bind(FlowContinuationTokenRepository.class).to(FlowContinuationTokenRepositoryImpl.class);
		bind(FlowContinuationTokenService.class).to(FlowContinuationTokenServiceImpl.class);
		expose(FlowContinuationTokenService.class);
		bind(EmailMessageProvider.class).to(GenericEmailMessageProvider.class);
		expose(EmailMessageProvider.class);
		bind(EmailContinuationLinkFactory.class).to(EmailContinuationLinkFactoryImpl.class);
		expose(EmailContinuationLinkFactory.class);
		bind(StealthModeIndicator.class).to(PublicSelfServiceStealthModeIndicator.class);
		expose(StealthModeIndicator.class);
	}
}
