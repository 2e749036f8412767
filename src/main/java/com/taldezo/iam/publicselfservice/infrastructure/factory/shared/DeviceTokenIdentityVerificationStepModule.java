/*
 * Wires device-token identity verification from its step config. The device-token settings are
 * split into private bindings for the token data provider, allowed signature algorithms and token
 * validity. These are available to DeviceTokenAuthenticationService, which is built inside this
 * module and exposed. The step session and the authentication method are exposed as well.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenAuthStepSession;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;
import com.taldezo.iam.publicselfservice.application.configuration.steps.DeviceTokenIdentityVerificationStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.Set;

@ModuleForConfig(DeviceTokenIdentityVerificationStepConfig.class)
public final class DeviceTokenIdentityVerificationStepModule extends PrivateModule {
  @Exposed
  @Provides
  DeviceTokenAuthStepSession provideStepSession(FlowSession flowSession) {
    return StepSessionModuleHelper.retrieveStepSession(flowSession, DeviceTokenAuthStepSession.class);
  }

  @Provides
  DeviceTokenSettings provideDeviceTokenSettings(DeviceTokenIdentityVerificationStepConfig config) {
    // This binding is private; the three providers below each take one part of it.
    return config.getDeviceTokenSettings();
  }

  @Provides
  TokenDataProvider provideTokenDataProvider(DeviceTokenSettings settings) {
    return settings.getTokenDataProvider();
  }

  @Provides
  Set<JwsAlgorithmEc> provideAllowedSignatureAlgorithms(DeviceTokenSettings settings) {
    // These Set and Duration bindings carry no qualifier. Inside this module, any injected
    // Set<JwsAlgorithmEc> or Duration resolves to these settings values.
    return settings.getAllowedSignatureAlgorithms();
  }

  @Provides
  Duration provideTokenValidity(DeviceTokenSettings settings) {
    return settings.getTokenValidity();
  }

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(DeviceTokenIdentityVerificationStepConfig config) {
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Override
  protected void configure() {
    // The untargeted binding makes Guice build the service in this module, where the private token
    // bindings above are visible; it is then exposed.
    bind(DeviceTokenAuthenticationService.class);
    expose(DeviceTokenAuthenticationService.class);
  }
}
