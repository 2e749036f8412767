/*
 * Turns the injected PasswordAuthenticationStepConfig into the bindings a password authentication
 * step needs: the authentication method, the login policy settings, an optional password-change
 * red flag and an optional password attribute name. Fixed values supply the wrong-password error,
 * the password-only action and a result factory for the password factor. Because this is a Guice
 * PrivateModule, the installing injector only sees bindings marked @Exposed or passed to expose().
 * The password repository stays private, so only bindings resolved inside this module can inject
 * it. The config and a PluginConfigToLogic must be bound by an enclosing injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.PasswordAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.password.PasswordAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactoryImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationServiceImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(PasswordAuthenticationStepConfig.class)
public final class PasswordAuthenticationStepModule extends PrivateModule {

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(
      final PasswordAuthenticationStepConfig config) {
    // Resolves the method from the configured id, so the exposed AuthenticationMethod follows the
    // config rather than being fixed to password.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Exposed
  @Provides
  UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings provideUsernamePasswordAuthSettings(
      final PasswordAuthenticationStepConfig config) {
    // Only the login policy is copied from the config; every other setting keeps the builder's
    // default.
    return UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings.builder()
        .policyToCheckOnLogin(config.getPolicyToCheckOnLogin()).build();
  }

  @Exposed
  @Provides
  E2eEncryptionStepSession provideStepSession(final FlowSession flowSession) {
    return StepSessionModuleHelper.retrieveStepSession(flowSession, PasswordAuthenticationStepSession.class);
  }

  /**
   * Not exposed, so the repository is visible only to bindings built inside this module;
   * PluginConfigToLogic turns the configured repository reference into a working repository
   * instance.
   */
  @Provides
  UserPasswordRepository provideUserPasswordRepository(
      final PasswordAuthenticationStepConfig config, PluginConfigToLogic toLogic) {
    return toLogic.getLogic(config.getPasswordRepository());
  }

  @Exposed
  @Provides
  Optional<RedFlag> provideRedFlag(final PasswordAuthenticationStepConfig config) {
    // Yields an empty Optional when no password-change red flag is configured; otherwise the flag
    // config is converted with toRedFlag.
    return config.getPasswordChangeRedFlag().map(RedFlagConfig::toRedFlag);
  }

  @Exposed
  @Provides
  Optional<PasswordAttributeName> providePasswordAttributeName(
      final PasswordAuthenticationStepConfig config) {
    return config.getPasswordAttributeName();
  }

  @Exposed
  @Provides
  StepError provideStepError() {
    return PasswordAuthenticationStep.PasswordStepErrors.PASSWORD_WRONG;
  }

  @Exposed
  @Provides
  StepAction provideStepAction() {
    return PasswordAuthenticationStep.PasswordStepActions.PASSWORD_ONLY_REQUIRED;
  }

  @Exposed
  @Provides
  AuthenticationStepResultFactory provideAuthenticationStepResultFactory() {
    return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
  }

  @Override
  protected void configure() {
    // Guice builds each implementation inside this private module, so its dependencies can come
    // from private bindings such as the password repository; expose then publishes only the
    // interface.
    bind(UsernamePasswordAuthenticationService.class).to(UsernamePasswordAuthenticationServiceImpl.class);
    expose(UsernamePasswordAuthenticationService.class);

    bind(PasswordAuthenticationStepResultFactory.class).to(PasswordAuthenticationStepResultFactoryImpl.class);
    expose(PasswordAuthenticationStepResultFactory.class);
  }
}
