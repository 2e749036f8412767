/*
 * Guice wiring for an OAuth 2.0/OIDC single sign-on step, selected by OAuth2SsoStepConfig. The
 * step config supplies the provider id, which picks this provider's flow client settings out of
 * the shared client settings spec, and almost every other provider is derived from those settings.
 * Optional bindings act as feature switches: account registration, account linking, auto-linking
 * of existing users, logout propagation and the missing-link red flag each yield an empty Optional
 * when not configured. As a private module, only the @Exposed providers and the two types exposed
 * in configure are visible outside, while settings, stores and repositories stay internal.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.acknowledgemessage.AcknowledgeMessageId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientSettingsConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoStepConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationUserFactory;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicator;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorFactory;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SsoIdentificationServiceSettings;
import com.taldezo.iam.oauth2.domain.model.sso.OAuth2SsoStepSession;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccountRegistrationService;
import com.taldezo.iam.oauth2.domain.service.OAuth2SsoIdentificationService;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkAccountInfoProvider;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkAccountInfoProviderImpl;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepository;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepositoryImpl;
import com.taldezo.iam.oauth2.domain.service.accountlinking.UserLookupRepository;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;
import com.taldezo.iam.oauth2.domain.service.logout.LogoutPropagationService;
import com.taldezo.iam.oauth2.domain.service.logout.LogoutPropagationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.annotation.Nonnull;
import jakarta.inject.Provider;

import java.util.Optional;

import static java.util.Objects.nonNull;

@ModuleForConfig(OAuth2SsoStepConfig.class)
public class OAuth2SsoStepModule extends PrivateModule {

	@Provides
	@Exposed
	AuthenticationMethod provideAuthenticationMethod(OAuth2SsoStepConfig config) {
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Exposed
	@Provides
	OAuth2SsoStepSession provideOauth2SsoStepSession(FlowSession flowSession) {
		// Reads this step's typed session state out of the current FlowSession rather than
		// creating new state.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, OAuth2SsoStepSession.class);
	}

	@Exposed
	@Provides
	ProviderId provideProviderId(OAuth2SsoStepConfig config) {
		// Unwraps the provider reference in the step config; this ProviderId keys the settings
		// lookup in provideFlowClientSettings and is handed on to the registration service.
		return config.getProviderId().providerId();
	}

	@Provides
	OAuth2SsoFlowClientSettingsBase provideFlowClientSettings(ProviderId providerId,
			Optional<OAuth2ClientSettingsConfigSpec> clientSettings) {
		// Empty both when no client settings spec is bound at all and when the spec has no flow
		// settings for this provider; checkPresent treats both cases alike and puts the provider
		// id in its message.
		Optional<OAuth2SsoFlowClientSettingsBase> stepClientSettings = clientSettings
				.flatMap(spec -> spec.findFlowClientSettings(providerId));
		return ServiceConfigurationException.checkPresent(stepClientSettings, String
				.format("No OAuth 2.0 flow based settings with provider %s configured in OAuth 2.0 SSO settings.",
						providerId.id()));
	}

	@Provides
	OAuth2SsoIdentificationServiceSettings provideOAuth2SsoIdentificationServiceSettings(
			OAuth2SsoFlowClientSettingsBase flowClientSetting) {
		// accountInfo is present only when account-linking self-service is configured and itself
		// carries account info; the auto-link field is copied as is, possibly empty.
		return OAuth2SsoIdentificationServiceSettings.builder() //
				.accountInfo(flowClientSetting.getAccountLinkingSelfService().flatMap(
						AccountLinkingSelfServiceConfig::getAccountInfo)) //
				.autoLinkExistingUsersContextDataField(flowClientSetting.getAutoLinkExistingUsersContextDataField()) //
				.build();
	}

	@Provides
	Optional<AccountRegistrationUserFactory> provideAccountRegistrationUserFactory(
			OAuth2SsoFlowClientSettingsBase flowClientSetting,
			UserStore userStore) {
		// No registration config means no factory, which in turn switches off the registration
		// service below.
		return flowClientSetting.getAccountRegistrationConfig()
				.map(accountRegistrationConfig -> accountRegistrationConfig.logic(userStore));
	}

	@Provides
	@Exposed
	Optional<OAuth2AccountRegistrationService> provideOAuth2AccountRegistrationService(
			Optional<AccountRegistrationUserFactory> accountRegistrationUserFactory,
			AccountLinkAccountInfoProvider accountInfoProvider,
			Provider<IdentityProvidingService> identificationService,
			ProviderId providerId,
			Provider<InsertingUserStore> userStore,
			Optional<AccountLinkRepository> accountLinkRepository) {
		// Present only when a registration factory exists. The inserting user store is fetched
		// through its Provider inside the map, so the adapter check in provideInsertingUserStore
		// runs, and can fail, only when registration is configured; the identification service is
		// passed on still as an unresolved Provider.
		return accountRegistrationUserFactory.map(factory -> OAuth2AccountRegistrationService.builder()
				.accountRegistrationUserFactory(factory)
				.identificationService(identificationService)
				.providerId(providerId)
				.userStore(userStore.get())
				.accountLinkRepository(accountLinkRepository)
				.accountInfoProvider(accountInfoProvider)
				.build());
	}

	@Provides
	Optional<String> provideAutoLinkExistingUsersContextDataField(OAuth2SsoFlowClientSettingsBase flowClientSetting) {
		return flowClientSetting.getAutoLinkExistingUsersContextDataField();
	}

	@Provides
	Optional<AccountLinkPersister> provideAccountLinkPersister(
			Optional<OAuth2ClientSettingsConfigSpec> configSpecOptional) {
		// The persister comes from the shared client settings spec, not from this provider's flow
		// settings; a missing spec or a null persister config gives empty.
		return configSpecOptional
				.map(OAuth2ClientSettingsConfigSpec::getAccountLinkPersister)
				.map(AccountLinkPersisterConfig::persister);
	}

	@Provides
	Optional<AccountLinkRepository> provideAccountLinkRepository(
			Optional<AccountLinkPersister> optionalAccountLinkPersister,
			OAuth2SsoFlowClientSettingsBase flowClientSetting) {
		// With linking enabled a persister is mandatory and its absence is a configuration error;
		// with linking disabled the result is empty even if a persister is configured.
		if (flowClientSetting.isEnableAccountLinking()) {
			AccountLinkPersister accountLinkPersister = ServiceConfigurationException.checkPresent(optionalAccountLinkPersister,
					"No Account Link Persister configured in OAuth 2.0/OIDC Client settings.");
			return Optional.of(
					AccountLinkRepositoryImpl.builder().persister(accountLinkPersister).build());
		}
		return Optional.empty();
	}

	@Provides
	Optional<UserLookupRepository> provideUserLookupRepository(OAuth2SsoFlowClientSettingsBase flowClientSettings,
			UserStore userStore) {
		Optional<String> linkExistingUsersContextDataField = flowClientSettings
				.getAutoLinkExistingUsersContextDataField();
		// A lookup repository exists only when an auto-link context data field is configured, and
		// that field name is given to it together with the plain user store.
		return linkExistingUsersContextDataField.map(field -> new UserLookupRepository(userStore, field));
	}

	@Provides
	InsertingUserStore provideInsertingUserStore(UserStore userStore) {
		// Not every user store supports inserts; the adapter tries to view this one as an
		// InsertingUserStore, and provisioning throws FailureException when it cannot.
		return Adapter.adapt(userStore).ifPossibleTo(InsertingUserStore.class) //
				.orElseThrow(() -> new FailureException(
						"Configured user store does not support insertion of a user."));
	}

	@Provides
	@Exposed
	OAuth2ClientCommunicator provideCommunicator(PluginConfigToLogic configToLogic,
			OAuth2SsoFlowClientSettingsBase flowClientSettings) {
		OAuth2ClientCommunicatorFactory communicatorFactory = configToLogic.getLogic(flowClientSettings);
		// The redirect URI config is turned into logic separately and cast to
		// OAuth2RedirectUriService, so a redirect config that yields other logic fails here with
		// ClassCastException.
		return communicatorFactory.initCommunicator((OAuth2RedirectUriService) configToLogic.getLogic(flowClientSettings.getClientRedirectURI()));
	}

	@Provides
	@Exposed
	Optional<LogoutPropagationService> provideLogoutPropagation(OAuth2SsoFlowClientSettingsBase config) {
		// Only OpenID Connect settings can carry an end-session endpoint, so plain OAuth 2.0
		// providers never get logout propagation.
		if (config instanceof OpenIDConnectSsoFlowClientSettingsBase) {
			return logoutPropagationService((OpenIDConnectSsoFlowClientSettingsBase) config);
		}
		return Optional.empty();
	}

	@Provides
	@Exposed
	Optional<AcknowledgeMessageId> provideAcknowledgeMessageId(OAuth2SsoStepConfig config) {
		return Optional.ofNullable(config.getMessageId()).map(AcknowledgeMessageId::messageId);
	}

	@Provides
	@Exposed
	Optional<RedFlag> provideMissingAccountLinkRedflag(OAuth2SsoFlowClientSettingsBase config) {
		return config.getMissingAccountLinkRedFlag().map(RedFlagConfig::toRedFlag)
				//redFlag is not used if account linking is not enabled
				.filter(redFlag -> config.isEnableAccountLinking());
	}

	@Nonnull
	private Optional<LogoutPropagationService> logoutPropagationService(
			OpenIDConnectSsoFlowClientSettingsBase config) {
		// Without an end-session endpoint the service is omitted even for OIDC providers; the
		// support flag and post-logout redirect URL are passed through as configured.
		if (nonNull(config.getEndSessionEndpoint())) {
			return Optional.of(new LogoutPropagationServiceImpl(config.supportsEndSessionEndpoint(),
					config.getEndSessionEndpoint(), config.getPostLogoutRedirectUrl()));
		}
		return Optional.empty();
	}

	@Override
	protected void configure() {
		// Built inside this private module, so the implementation can use the private bindings
		// above; the same binding feeds provideOAuth2AccountRegistrationService.
		bind(AccountLinkAccountInfoProvider.class).to(AccountLinkAccountInfoProviderImpl.class);
		// Untargeted binding, so the identification service is constructed here, where the private
		// settings and repositories are visible to it, before being exposed.
		bind(OAuth2SsoIdentificationService.class);

		expose(AccountLinkAccountInfoProvider.class);
		expose(OAuth2SsoIdentificationService.class);
	}
}
