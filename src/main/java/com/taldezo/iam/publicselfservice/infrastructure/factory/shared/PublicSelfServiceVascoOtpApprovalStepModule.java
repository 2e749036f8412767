/*
 * Guice private module that supplies the bindings for a one-time-password approval step from its
 * step config. It builds a VascoTokenVerifier through the plugin builder and resolves the
 * authentication method from the configured id. It also maps OTP history to NoOtpHistoryService
 * and OTP verification to TokenVerifierAdapter. Only AuthenticationMethod and
 * OtpVerificationService leave the module; TokenVerifier and OtpHistoryService can be injected
 * only by bindings inside it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.tokenverifier.vasco.VascoTokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.flow.shared.domain.service.otp.NoOtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpVerificationService;
import com.taldezo.iam.flow.shared.domain.service.otp.TokenVerifierAdapter;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceVascoOtpApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(PublicSelfServiceVascoOtpApprovalStepConfig.class)
public final class PublicSelfServiceVascoOtpApprovalStepModule extends PrivateModule {

  /**
   * Not exposed, so the verifier is visible only within this private module. Both the handler and
   * the token data provider come straight from the step config.
   */
  @Provides
  TokenVerifier provideTokenVerifier(PublicSelfServiceVascoOtpApprovalStepConfig config) {
    return PluginPropertyBuilderInitializer.pluginBuilder(
            VascoTokenVerifier.VascoTokenVerifierBuilder.class)
        .vascoHandler(config.getVascoHandler())
        .tokenDataProvider(config.getTokenDataProvider())
        .build();
  }

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(
      PublicSelfServiceVascoOtpApprovalStepConfig config) {
    // Turns the configured authentication method id into an AuthenticationMethod through the
    // shared factory. It is exposed so the surrounding step code can tag what it records with that
    // method.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Override
  protected void configure() {
    bind(OtpHistoryService.class).to(NoOtpHistoryService.class);
    bind(OtpVerificationService.class).to(TokenVerifierAdapter.class);
    // Only the verification interface is exported; the history binding stays private to this
    // module.
    expose(OtpVerificationService.class);
  }
}
