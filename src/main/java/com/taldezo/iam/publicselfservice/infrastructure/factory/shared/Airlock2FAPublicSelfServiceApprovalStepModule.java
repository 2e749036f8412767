/*
 * Wires the Airlock 2FA approval step for public self-service. The step settings are built from
 * this step's config combined with the shared 2FA settings taken from that same config, and the
 * step session is looked up from the current flow session. The configure method binds the Futurae
 * request factories, the approval and authentication service implementations, the QR code reader
 * and the authentication status service. Only bindings marked @Exposed or passed to expose are
 * visible outside this module. Airlock2FASettings, AuthenticationStatusSettings, the request
 * factories, the authentication service and the QR reader serve only dependencies resolved inside
 * it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatusSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAApprovalServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiDeviceManagementRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeMessageApprovalRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepErrors;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStepSession;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStepSettings;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.taldezo.iam.publicselfservice.application.configuration.steps.Airlock2FAPublicSelfServiceApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(Airlock2FAPublicSelfServiceApprovalStepConfig.class)
public final class Airlock2FAPublicSelfServiceApprovalStepModule extends Airlock2FAModuleForConfigBase {
  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod() {
    // The authentication method id is fixed here, whereas the Cronto and device-token modules read
    // it from their configs.
    return AuthenticationMethodFactory.authMethodFor("AIRLOCK_2FA");
  }

  @Provides
  Airlock2FASettings provideAirlock2faSettings(Airlock2FAPublicSelfServiceApprovalStepConfig config) {
    // This binding is not exposed; it only feeds the step-settings and status-settings providers
    // below.
    return config.getAirlock2faSettings();
  }

  @Exposed
  @Provides
  Optional<Airlock2FAApprovalStepSession> provideAirlock2FAApprovalStepSession(FlowSession flowSession) {
    // Unlike retrieveStepSession in the other modules, this result is wrapped in Optional, so
    // consumers must handle the case where no session is returned.
    return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, Airlock2FAApprovalStepSession.class);
  }

  @Provides
  @Exposed
  Airlock2FAApprovalStepSettings provideAirlock2FAApprovalStepSettings(Airlock2FASettings airlock2FASettings, Airlock2FAPublicSelfServiceApprovalStepConfig config) {
    // Arguments are positional and must match the constructor order. Approval factors, cooldown,
    // redirect URI, scheme override, push-to-all and QR settings come from the step config.
    // Payload encryption and bypass mode come from the shared 2FA settings.
    return new Airlock2FAApprovalStepSettings(
        new Airlock2FADeviceSettings(
            config.getApprovalFactors(),
            config.getCooldownSettings(),
            airlock2FASettings.getPayloadEncryptionSettings()
        ),
        config.getMobileOnlyRedirectUri(),
        config.getMobileOnlySchemeOverride(),
        airlock2FASettings.isAllowFuturaeBypassMode(),
        config.isEnablePushToAll(),
        config.getShortLivedOnlineQrCodeSettings()
    );
  }

  @Exposed
  @Provides
  Airlock2FAApprovalStep.Airlock2FAApprovalStepActions provideAirlock2FAApprovalStepActions() {
    // This returns a shared constant, so every config of this step gets the same actions.
    return DefaultAirlock2FAApprovalStepActions.DEFAULT_AIRLOCK_2FA_APPROVAL_STEP_ACTIONS;
  }

  @Exposed
  @Provides
  Airlock2FAApprovalStep.Airlock2FAApprovalStepErrors provideAirlock2FAApprovalStepErrors() {
    return DefaultAirlock2FAApprovalStepErrors.DEFAULT_AIRLOCK_2FA_APPROVAL_STEP_ERRORS;
  }

  @Provides
  AuthenticationStatusSettings provideAuthenticationStatusSettings(Airlock2FASettings airlock2FASettings) {
    // Only the lock-on-fraud flag is carried over from the shared settings.
    return new AuthenticationStatusSettings(airlock2FASettings.isLockUserOnFraud());
  }

  @Exposed
  @Provides
  Optional<Airlock2FAApprovalAuthTokenIdService> provideAirlock2FAApprovalAuthTokenIdService() {
    // This always returns empty. Because it is exposed, consumers that inject this Optional
    // receive an empty value instead of failing on a missing binding.
    return Optional.empty();
  }

  @Override
  protected void configure() {
    // The base configuration runs first; dropping this call would lose whatever the base module
    // binds.
    super.configure();

    // Untargeted bindings make Guice build these concrete factories inside this private module, so
    // their dependencies resolve against its private bindings.
    bind(FuturaeAuthenticationRequestFactory.class);
    bind(FuturaeAuthApiPreAuthenticationRequestFactory.class);
    bind(FuturaeAuthApiDeviceManagementRequestFactory.class);
    bind(FuturaeMessageApprovalRequestFactory.class);

    // Both services are bound, but only the approval service is exposed below; the authentication
    // service stays private.
    bind(Airlock2FAApprovalService.class).to(Airlock2FAApprovalServiceImpl.class);
    bind(Airlock2FAAuthenticationService.class).to(Airlock2FAAuthenticationServiceImpl.class);
    expose(Airlock2FAApprovalService.class);

    // The QR reader is private and available only to classes built in this module.
    bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);

    // The status service is bound here, so it is constructed where the private
    // AuthenticationStatusSettings binding is visible, and then exposed.
    bind(AuthenticationStatusService.class);
    expose(AuthenticationStatusService.class);
  }
}
