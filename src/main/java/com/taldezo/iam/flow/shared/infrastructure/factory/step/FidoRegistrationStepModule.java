/*
 * Assembles the FIDO registration step in a private Guice module from a
 * FidoRegistrationStepConfig. A FidoSettingsConfig is taken from the step config, and most
 * providers turn its raw values into domain objects such as the relying party id and name,
 * origins, credential name, timeout and an authenticator metadata registry. Repository settings,
 * user and credential repositories and the Yubico WebAuthn adapters are bound privately. The step
 * session, relying party identity, attestation verifier, registration settings, registration
 * service, login logger and user credential repository are exposed; the remaining bindings stay
 * private.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.factor.application.configuration.fido.FidoAaguidMappingsConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoCustomAaguidMappingConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoDefaultAaguidMappingsConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoAttestationVerifier;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadata;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistry;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModel;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModelId;
import com.taldezo.iam.factor.domain.model.fido.FidoChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialName;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRegistrationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoKnownAuthenticatorMetadata;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoRandomChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTimeout;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactoryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.domain.service.fido.FidoRegistrationService;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoUserCredentialRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoCredentialRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoCredentialRepository;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoRelyingParty;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoRegistrationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLoggerImpl;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStepSession;
import com.taldezo.iam.flow.shared.infrastructure.service.fido.FidoRegistrationServiceImpl;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.yubico.webauthn.CredentialRepository;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@ModuleForConfig(FidoRegistrationStepConfig.class)
public final class FidoRegistrationStepModule extends PrivateModule {

	@Exposed
	@Provides
	FidoRegistrationStepSession provideFidoRegistrationStepSession(FlowSession flowSession) {
		// Fetches this step's own session object out of the flow session; FlowSession must be
		// bound outside this module, as nothing here binds it.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, FidoRegistrationStepSession.class);
	}

	@Provides
	FidoSettingsConfig provideFidoSettings(FidoRegistrationStepConfig stepConfig) {
		// Root of the config chain: the repository config, AAGUID mappings, origins and relying
		// party values below are all read from this one FidoSettingsConfig.
		return stepConfig.getFidoSettings();
	}

	@Provides
	FidoRepositoryConfig provideFidoRepositoryConfig(FidoSettingsConfig fidoConfig) {
		return fidoConfig.getRepository();
	}

	@Provides
	List<FidoAaguidMappingsConfig> provideAaguidMappings(FidoSettingsConfig settingsConfig) {
		// Bound under the generic type List<FidoAaguidMappingsConfig> so
		// provideFidoAuthenticatorRegistry can inject it by that exact type.
		return settingsConfig.getAaguidMappings();
	}

	@Provides
	FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
		// FidoJooqConfigFactory turns the repository config into the database config, and the
		// persist-transports flag travels alongside it.
		return new FidoRepositorySettings(FidoJooqConfigFactory.createJooqConfig(repositoryConfig), repositoryConfig.isPersistTransports());
	}

	@Exposed
	@Provides
	FidoRelyingPartyId provideFidoRelyingPartyId(FidoSettingsConfig fidoConfig) {
		// The configured id string is wrapped in FidoRelyingPartyId and, like the name below,
		// exposed to the parent injector.
		return FidoRelyingPartyId.relyingPartyId(fidoConfig.getRelyingPartyId());
	}

	@Exposed
	@Provides
	FidoRelyingPartyName provideFidoRelyingPartyName(FidoSettingsConfig fidoConfig) {
		return FidoRelyingPartyName.relyingPartyName(fidoConfig.getRelyingPartyName());
	}

	@Provides
	Set<FidoOrigin> provideFidoOrigins(FidoSettingsConfig fidoConfig) {
		return fidoConfig.getAllOrigins();
	}

	@Provides
	FidoCredentialName provideFidoCredentialName(FidoSettingsConfig fidoConfig, PluginConfigToLogic toLogic) {
		// map applies PluginConfigToLogic to the configured user information provider, if one is
		// set, and the mapped result is what credentialName receives.
		return FidoCredentialName.credentialName(fidoConfig.getUserInformationProvider().map(toLogic::getLogic));
	}

	@Provides
	FidoNewAttestationObjectFactory provideFidoAttestationObjectFactory(FidoSettingsConfig fidoConfig) {
		// The configured maximum attestation object size, in bytes, is handed to the factory for
		// new attestation objects.
		return FidoNewAttestationObjectFactoryImpl.fidoNewAttestationObjectFactory(fidoConfig.getMaximumAttestationObjectSizeInBytes());
	}
	
	@Provides
	@Exposed
	FidoAttestationVerifier provideFidoAttestationVerifier(FidoSettingsConfig fidoConfig, PluginConfigToLogic toLogic) {
		// The verifier is configured as a plugin, so PluginConfigToLogic turns that config into
		// the verifier object; PluginConfigToLogic itself has to be bound outside this module.
		return toLogic.getLogic(fidoConfig.getAttestationVerifier());
	}

	@Provides
	@Exposed
	FidoCredentialRegistrationSettings provideFidoRegistrationSettings(FidoSettingsConfig fidoConfig, FidoCredentialName credentialName) {
		// The relying party name is wrapped again from config here rather than taken from
		// provideFidoRelyingPartyName, and the credential name is the one built by
		// provideFidoCredentialName; every other option is copied or wrapped from the settings
		// config.
		return FidoCredentialRegistrationSettings.builder()
				.relyingPartyName(FidoRelyingPartyName.relyingPartyName(fidoConfig.getRelyingPartyName()))
				.credentialName(credentialName)
				.preferredAlgorithms(fidoConfig.getAllowedAlgorithms())
				.registrationTimeout(FidoTimeout.timeout(fidoConfig.getRegistrationTimeout()))
				.authenticatorType(fidoConfig.getAllowedAuthenticatorType())
				.residentKey(fidoConfig.getResidentKey())
				.userVerification(fidoConfig.getRegistrationUserVerificationPreference())
				.attestationType(fidoConfig.getAttestationType())
				.autoGenerateDisplayName(fidoConfig.isAutoGenerateDisplayName())
				.preventDoubleRegistration(fidoConfig.isPreventDoubleRegistration())
				.build();
	}

	@Provides
	FidoChallengeGenerator provideFidoChallengeGenerator() {
		// No scope is set, so each injection gets a new challenge generator backed by a new
		// SecureRandomNonceGenerator.
		return new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
	}

	@Provides
	FidoAuthenticatorMetadataRegistry provideFidoAuthenticatorRegistry(List<FidoAaguidMappingsConfig> config) {
		FidoAuthenticatorMetadataRegistryImpl.FidoAuthenticatorMetadataRegistryImplBuilder builder = FidoAuthenticatorMetadataRegistryImpl.builder();
		// Calls the builder's authenticators method once per mapping config, in list order; an
		// empty list builds the registry without any call, as the display-name change module does.
		config.forEach(c -> builder.authenticators(aaguidMappingLogic(c)));
		return builder.build();
	}

	/**
	 * A default mappings config expands to the full known-authenticator list, while a custom
	 * mapping becomes a one-element list pairing its AAGUID with its description as the model. Any
	 * other subtype throws IllegalStateException naming its class, which surfaces when Guice calls
	 * provideFidoAuthenticatorRegistry.
	 */
	private static List<FidoAuthenticatorMetadata> aaguidMappingLogic(FidoAaguidMappingsConfig config) {
		if (config instanceof FidoDefaultAaguidMappingsConfig) {
			return FidoKnownAuthenticatorMetadata.knownAuthenticatorMetadata();
		}
		if (config instanceof FidoCustomAaguidMappingConfig singleAuthenticatorMetadataConfig) {
			return Collections.singletonList(FidoAuthenticatorMetadata.authenticatorMetadata(
					FidoAuthenticatorModelId.authenticatorAaguid(singleAuthenticatorMetadataConfig.getAaguid()),
					FidoAuthenticatorModel.authenticatorModel(singleAuthenticatorMetadataConfig.getDescription())));
		}
		throw new IllegalStateException("Unknown type of " + config.getClass().getCanonicalName());
	}

	@Provides
	FidoExistingAttestationObjectFactory provideAttestationObjectFactory() {
		// Same existing-attestation factory as the display-name change module uses, bound
		// privately here.
		return FidoExistingAttestationObjectFactoryImpl.fidoExistingAttestationObjectFactory();
	}

	@Override
	protected void configure() {
		// local
		bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
		bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);
		// Binds the Yubico WebAuthn library's CredentialRepository interface to
		// YubicoCredentialRepository so it can be injected within this module; the relying party
		// below is likewise a Yubico-backed implementation.
		bind(CredentialRepository.class).to(YubicoCredentialRepository.class);
		bind(FidoRelyingParty.class).to(YubicoRelyingParty.class);

		// exposed
		bind(FidoRegistrationService.class).to(FidoRegistrationServiceImpl.class);
		// Bindings made in configure are exposed with expose(), the counterpart of @Exposed on the
		// provider methods.
		expose(FidoRegistrationService.class);

		bind(FidoLoginLogger.class).to(FidoLoginLoggerImpl.class);
		expose(FidoLoginLogger.class);
		
		// Kept private, unlike the credential repository below, which is exposed for the parent
		// injector.
		bind(FidoUserCredentialFactory.class).to(FidoUserCredentialFactoryImpl.class);
		
		bind(FidoUserCredentialRepository.class).to(FidoUserCredentialRepositoryImpl.class);
		expose(FidoUserCredentialRepository.class);
	}
}
