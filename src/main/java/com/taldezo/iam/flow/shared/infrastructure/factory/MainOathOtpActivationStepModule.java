/*
 * Abstract Guice private module shared by OATH OTP activation step modules. It turns one
 * OathOtpActivationStepConfig into the pieces the step needs: activation settings, OTP settings,
 * credential persister, authentication method and token verifier. The step session is the
 * exception; it comes from the current flow session. The OTP settings, persister and verifier are
 * all derived from the same config.getOathOtpSettings() value, so they stay consistent with each
 * other. Subclasses supply the config binding and annotation; configure adds the activation event
 * factory.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.event.OathOtpDeviceActivatedEventFactory;
import com.taldezo.iam.common.domain.model.event.OathOtpDeviceActivatedEventFactoryImpl;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathTokenVerifierDelegate;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepSession;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Base class for Guice modules that create components for OATH OTP activation steps. This class
 * has no {@link com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig} annotation because
 * derived classes define the annotation.
 */
@SkipAutoRegistration
public abstract class MainOathOtpActivationStepModule extends PrivateModule {


  /**
   * Unscoped, so a new settings object holding the overwrite-existing-shared-secret flag is built
   * on every injection.
   */
  @Provides
  @Exposed
  OathOtpActivationStepSettings provideOathOtpActivationStepSettings(
      OathOtpActivationStepConfig config) {
    return new OathOtpActivationStepSettings(config.isOverwriteExistingSharedSecret());
  }

  @Provides
  @Exposed
  OathOtpActivationStepSession provideOathOtpEnrollmentStepSession(
      FlowSession flowSession) {
    // The step session is looked up per injection through the helper, keyed by the session class,
    // from whatever flow session is current.
    return StepSessionModuleHelper.retrieveStepSession(flowSession, OathOtpActivationStepSession.class);
  }

  @Provides
  @Exposed
  OathOtpSettings provideOathOtpSettings(OathOtpActivationStepConfig config) {
    return config.getOathOtpSettings();
  }

  @Exposed
  @Provides
  CredentialPersister provideCredentialPersister(OathOtpActivationStepConfig config) {
    // The persister is read from the same OATH settings exposed above, not configured separately.
    return config.getOathOtpSettings().getCredentialPersister();
  }

  @Provides
  @Exposed
  AuthenticationMethod provideAuthenticationMethod(OathOtpActivationStepConfig config) {
    // The configured id is turned into an AuthenticationMethod by the factory, so the step reports
    // the method named in config.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Provides
  @Exposed
  OathTokenVerifierDelegate provideOathOtpTokenVerifier(
      OathOtpActivationStepConfig config) {
    // The verifier is built from the same OATH settings, so verification uses the parameters the
    // other beans see.
    return OathTokenVerifierDelegate.oathTokenVerifierDelegate(config.getOathOtpSettings());
  }

  @Override
  protected void configure() {
    // Binds the event factory interface to its implementation and exposes it, making it available
    // to the activation step.
    bind(OathOtpDeviceActivatedEventFactory.class).to(OathOtpDeviceActivatedEventFactoryImpl.class);
    expose(OathOtpDeviceActivatedEventFactory.class);
  }
}
