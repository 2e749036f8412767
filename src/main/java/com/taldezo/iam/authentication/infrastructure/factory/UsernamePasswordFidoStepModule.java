/*
 * Wires, in a private Guice module, what a sign-in step needs when it accepts either a username
 * and password or a FIDO credential. Nearly every value comes from the
 * UsernamePasswordFidoStepConfig linked by @ModuleForConfig. Provider methods turn that config
 * into settings objects, FIDO relying-party data and storage settings, while configure() binds
 * interfaces to implementations. FIDO settings pass down a chain: step config, then
 * FidoSettingsConfig, then FidoRepositoryConfig, then FidoRepositorySettings. Bindings stay
 * private unless marked @Exposed or passed to expose(), so internal pieces such as the credential
 * repositories, challenge generator and relying party can only be injected inside this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepActions;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepErrors;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordFidoStepConfig;
import com.taldezo.iam.authentication.domain.model.password.ConditionalFidoSettings;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordFidoStep;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordFidoStepSession;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactoryImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationServiceImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialAuthenticationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoRandomChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTimeout;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoCredentialRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoCredentialRepository;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoRelyingParty;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLoggerImpl;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.yubico.webauthn.CredentialRepository;

import java.util.Optional;
import java.util.Set;

@ModuleForConfig(UsernamePasswordFidoStepConfig.class)
public final class UsernamePasswordFidoStepModule extends PrivateModule {

    @Exposed
    @Provides
    UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings provideUsernamePasswordAuthSettings(UsernamePasswordFidoStepConfig config) {
        return UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings.builder()
                .policyToCheckOnLogin(config.getPolicyToCheckOnLogin())
                .build();
    }

    @Exposed
    @Provides
    E2eEncryptionStepSession provideE2EStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, UsernamePasswordFidoStepSession.class);
    }

    @Exposed
    @Provides
    Optional<UsernamePasswordFidoStepSession> provideStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, UsernamePasswordFidoStepSession.class);
    }

    @Provides
    UserPasswordRepository provideUserPasswordRepository(UsernamePasswordFidoStepConfig config, PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getPasswordRepository());
    }

    @Exposed
    @Provides
    Optional<RedFlag> provideRedFlag(UsernamePasswordFidoStepConfig config) {
        return config.getPasswordChangeRedFlag().map(RedFlagConfig::toRedFlag);
    }

    @Exposed
    @Provides
    Optional<PasswordAttributeName> providePasswordAttributeName(UsernamePasswordFidoStepConfig config) {
        return config.getPasswordAttributeName();
    }

    @Exposed
    @Provides
    ConditionalFidoSettings provideConditionalFidoSettings(UsernamePasswordFidoStepConfig config) {
        return ConditionalFidoSettings.builder()
                .primaryTagsOnSuccess(config.getTagsOnPasswordAuthSuccess())
                .tagsOnFidoAuthSuccess(config.getTagsOnFidoAuthSuccess())
                .defaultAuthMethod(AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId()))
                .build();
    }

    @Exposed
    @Provides
    AuthenticationStepResultFactory provideAuthenticationStepResultFactory() {
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
    }

    @Provides
    FidoSettingsConfig provideFidoSettingsConfig(UsernamePasswordFidoStepConfig stepConfig) {
        return stepConfig.getFidoSettings();
    }

    @Provides
    FidoCredentialAuthenticationSettings provideFidoAuthenticationSettings(FidoSettingsConfig fidoConfig) {
        return FidoCredentialAuthenticationSettings.builder()
                .authenticationTimeout(FidoTimeout.timeout(fidoConfig.getAuthenticationTimeout()))
                .userVerification(fidoConfig.getAuthenticationUserVerificationPreference())
                .transports(fidoConfig.getAllowedAuthenticationTransports())
                .build();
    }

    @Exposed
    @Provides
    FidoRelyingPartyId provideFidoRelyingPartyId(FidoSettingsConfig fidoConfig) {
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
    FidoRepositoryConfig provideFidoRepositoryConfig(FidoSettingsConfig fidoConfig) {
        return fidoConfig.getRepository();
    }

    @Provides
    FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
        return new FidoRepositorySettings(
                FidoJooqConfigFactory.createJooqConfig(repositoryConfig),
                repositoryConfig.isPersistTransports()
        );
    }

    @Provides
    FidoChallengeGenerator provideFidoChallengeGenerator() {
        return new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
    }

    @Provides
    FidoNewAttestationObjectFactory provideFidoAttestationObjectFactory(FidoSettingsConfig fidoConfig) {
        return FidoNewAttestationObjectFactoryImpl.fidoNewAttestationObjectFactory(
                fidoConfig.getMaximumAttestationObjectSizeInBytes());
    }


    @Exposed
    @Provides
    StepError provideStepError() {
        return UsernamePasswordAuthenticationStep.UsernamePasswordStepErrors.USERNAME_PASSWORD_WRONG;
    }

    @Exposed
    @Provides
    StepAction provideStepAction() {
        return UsernamePasswordFidoStep.UsernamePasswordFidoStepActions.PASSWORD_OR_FIDO_REQUIRED;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepActions provideFidoStepActions() {
        return FidoAuthenticationStepActions.FIDO_AUTHENTICATION_STEP_ACTIONS;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepErrors provideFidoStepErrors() {
        return FidoAuthenticationStepErrors.FIDO_AUTHENTICATION_STEP_ERRORS;
    }

    @Override
    protected void configure() {
        bind(UsernamePasswordAuthenticationService.class).to(UsernamePasswordAuthenticationServiceImpl.class);
        expose(UsernamePasswordAuthenticationService.class);

        bind(PasswordAuthenticationStepResultFactory.class).to(PasswordAuthenticationStepResultFactoryImpl.class);
        expose(PasswordAuthenticationStepResultFactory.class);

        bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
        expose(FidoUserRepository.class);

        // The internal credential repository and the WebAuthn library's CredentialRepository get
        // separate bindings, and neither is exposed.
        bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);
        bind(CredentialRepository.class).to(YubicoCredentialRepository.class);

        // The relying-party binding stays private.
        bind(FidoRelyingParty.class).to(YubicoRelyingParty.class);

        bind(FidoAuthenticationService.class).to(FidoAuthenticationServiceImpl.class);
        expose(FidoAuthenticationService.class);


        bind(FidoLoginLogger.class).to(FidoLoginLoggerImpl.class);
        expose(FidoLoginLogger.class);
    }

}
