/*
 * Builds an OTP check backed by RADIUS for a flow step. The step config's challenge and reject
 * rules, servers, encoding, NAS identifier and username transformers are fed into a
 * RadiusAuthenticator. An anonymous OtpCheckAuthenticator wraps that authenticator and delegates
 * session and result calls to it. Both objects stay private to this module. Code outside sees only
 * OtpCheckingAdapter, the OtpCheckStepSession taken from the FlowSession, and the reported
 * AuthenticationMethod. The step config and the FlowSession must come from the installing
 * injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.OtpCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.RadiusAuthenticator;
import com.taldezo.iam.core.misc.impl.authen.radius.AccessChallengeRule;
import com.taldezo.iam.core.misc.impl.authen.radius.AccessRejectRule;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.radiusotp.OtpCheckAccessChallengeRule;
import com.taldezo.iam.flow.shared.application.configuration.radiusotp.OtpCheckAccessRejectRule;
import com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckStepSession;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckingAdapter;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(RadiusOtpAuthStepConfig.class)
public class RadiusOtpAuthenticationStepModule extends PrivateModule {
  @Provides
  RadiusAuthenticator provideRadiusAuthenticator(final RadiusOtpAuthStepConfig stepConfig) {
    // Two behaviours are fixed whatever the config says: a missing credential makes the step ask
    // for the token first, and only the token is sent (TOKEN_ONLY). The reported method is looked
    // up by name exactly as in provideAuthenticationMethod, so the method carried in RADIUS
    // results matches the exposed binding.
    return PluginPropertyBuilderInitializer.builder(RadiusAuthenticator.RadiusAuthenticatorBuilder.class)
        .accessChallengeRules(toAccessChallengeRules(stepConfig.getAccessChallengeRules()))
        .accessRejectRules(toAccessRejectRules(stepConfig.getAccessRejectRules()))
        .encoding(stepConfig.getEncoding())
        .ifCredentialIsMissing(RadiusAuthenticator.CredentialMissing.ASK_FOR_TOKEN_IN_FIRST_STEP)
        .logRadiusAttributes(stepConfig.isLogRadiusAttributes())
        .nasIdentifier(stepConfig.getNasIdentifier())
        .passwordAndTokenUsage(RadiusAuthenticator.PasswordAndTokenUsage.TOKEN_ONLY)
        .radiusServers(stepConfig.getRadiusServers())
        .reportedAuthMethod(KnownAuthenticationMethods.valueOf(stepConfig.getReportedAuthMethod()))
        .usernameTransformers(stepConfig.getUsernameTransformers())
        .build();
  }

  /**
   * Converts each configured rule in list order into a RADIUS access-challenge rule. An empty list
   * gives an empty list, and a null list throws NullPointerException at stream().
   */
  private List<AccessChallengeRule> toAccessChallengeRules(
      final List<OtpCheckAccessChallengeRule> otpAccessChallengeRules) {
    return otpAccessChallengeRules.stream()
        .map(OtpCheckAccessChallengeRule::toAccessChallengeRule).collect(Collectors.toList());
  }

  /**
   * Same conversion as for challenge rules, applied to access-reject rules, with the same order
   * and empty-list behaviour.
   */
  private List<AccessRejectRule> toAccessRejectRules(
      final List<OtpCheckAccessRejectRule> otpAccessRejectRules) {
    return otpAccessRejectRules.stream().map(OtpCheckAccessRejectRule::toAccessRejectRule)
        .collect(Collectors.toList());
  }


  @Provides
  OtpCheckAuthenticator provideOtpCheckAuthenticator(
      final RadiusAuthenticator radiusAuthenticator) {
    // Presents the RADIUS authenticator through the OtpCheckAuthenticator interface with a fixed
    // legacy plugin context value. Session and result calls go straight to the wrapped instance,
    // so any AuthenticatorException it throws reaches the caller unchanged.
    return new OtpCheckAuthenticator() {

      @Override
      public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.LOGIN_REST_OTP_CHECK_AUTHENTICATOR;
      }

      @Override
      public AuthenticationSession getAuthenticationSession() {
        return radiusAuthenticator.getAuthenticationSession();
      }

      @Override
      public AuthenticationResult getNextResult(final AuthenticationSession session,
          final Credential credential, final Optional<PersistentUser> persistentUser)
          throws AuthenticatorException {
        return radiusAuthenticator.getNextResult(session, credential, persistentUser);
      }
    };
  }

  @Exposed
  @Provides
  OtpCheckStepSession provideOtpCheckStepSession(final FlowSession flowSession) {
    return StepSessionModuleHelper.retrieveStepSession(flowSession, OtpCheckStepSession.class);
  }

  @Provides
  @Exposed
  AuthenticationMethod provideAuthenticationMethod(final RadiusOtpAuthStepConfig stepConfig) {
    return KnownAuthenticationMethods.valueOf(stepConfig.getReportedAuthMethod());
  }

  @Override
  protected void configure() {
    // An untargetted binding lets Guice create OtpCheckingAdapter inside this private module, so
    // the dependencies it declares can be met from the private RadiusAuthenticator and
    // OtpCheckAuthenticator bindings.
    bind(OtpCheckingAdapter.class);
    expose(OtpCheckingAdapter.class);

  }
}
