package com.taldezo.iam.transactionapproval.infrastructure.factory;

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

/**
 * Guice module for configuring the RADIUS OTP (One-Time Password) authorization step.
 *
 * <p>
 * This module provides the necessary bindings for RADIUS-based OTP authentication,
 * configuring the RadiusAuthenticator and related components for use in the transaction approval flow.
 * </p>
 *
 * <p>
 * The module includes configurations for RADIUS server communication, OTP verification via RADIUS,
 * and authentication processing for granting the user the authorization to process a transaction.
 * </p>
 *
 * @see RadiusAuthenticator
 * @see OtpCheckingAdapter
 * @see OtpCheckStepSession
 * @see RadiusOtpAuthStepConfig
 */
@ModuleForConfig(RadiusOtpAuthStepConfig.class)
public final class RadiusOtpTransactionApprovalStepModule extends PrivateModule {

  /**
   * Provides a RadiusAuthenticator instance configured with RADIUS-specific settings.
   *
   * @param config the RADIUS OTP authorization step configuration
   * @return a configured {@link RadiusAuthenticator} instance
   */
  @Provides
  RadiusAuthenticator provideRadiusAuthenticator(RadiusOtpAuthStepConfig config) {
    // The credential-missing behaviour and token-only usage are fixed here and are not taken from
    // config. The reported method uses the same config value as provideAuthenticationMethod, so
    // the authenticator and the exposed method agree.
    return PluginPropertyBuilderInitializer.builder(RadiusAuthenticator.RadiusAuthenticatorBuilder.class)
        .accessChallengeRules(toAccessChallengeRules(config.getAccessChallengeRules()))
        .accessRejectRules(toAccessRejectRules(config.getAccessRejectRules()))
        .encoding(config.getEncoding())
        .ifCredentialIsMissing(RadiusAuthenticator.CredentialMissing.ASK_FOR_TOKEN_IN_FIRST_STEP)
        .logRadiusAttributes(config.isLogRadiusAttributes())
        .nasIdentifier(config.getNasIdentifier())
        .passwordAndTokenUsage(RadiusAuthenticator.PasswordAndTokenUsage.TOKEN_ONLY)
        .radiusServers(config.getRadiusServers())
        .reportedAuthMethod(KnownAuthenticationMethods.valueOf(config.getReportedAuthMethod()))
        .usernameTransformers(config.getUsernameTransformers())
        .build();
  }

  /**
   * Each config rule is converted one to one. Order is preserved, and an empty list yields an
   * empty list.
   */
  private List<AccessChallengeRule> toAccessChallengeRules(List<OtpCheckAccessChallengeRule> otpAccessChallengeRules) {
    return otpAccessChallengeRules.stream()
        .map(OtpCheckAccessChallengeRule::toAccessChallengeRule)
        .collect(Collectors.toList());
  }

  /**
   * Same conversion as for challenge rules: order is preserved, and empty input yields empty
   * output.
   */
  private List<AccessRejectRule> toAccessRejectRules(List<OtpCheckAccessRejectRule> otpAccessRejectRules) {
    return otpAccessRejectRules.stream()
        .map(OtpCheckAccessRejectRule::toAccessRejectRule)
        .collect(Collectors.toList());
  }

  /**
   * Provides an OtpCheckAuthenticator instance that wraps the RadiusAuthenticator.
   *
   * @param radiusAuthenticator the configured RadiusAuthenticator instance
   * @return an implementation of {@link OtpCheckAuthenticator}
   */
  @Provides
  OtpCheckAuthenticator provideOtpCheckAuthenticator(RadiusAuthenticator radiusAuthenticator) {
    // This adapter exposes the RADIUS authenticator through the OtpCheckAuthenticator interface.
    // It reports a fixed legacy context value and delegates everything else.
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
      public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
          Optional<PersistentUser> userData) throws AuthenticatorException {

        // AuthenticatorException from the RADIUS authenticator propagates unchanged.
        return radiusAuthenticator.getNextResult(session, credentials, userData);
      }
    };
  }

  /**
   * Provides the OTP check step session from the flow session.
   *
   * @param flowSession the flow session containing session data
   * @return the OTP check step session retrieved from the flow session
   */
  @Exposed
  @Provides
  OtpCheckStepSession provideOtpCheckStepSession(FlowSession flowSession) {
    // The session is read from the flow session, so OTP step state carries across the requests of
    // one flow.
    return StepSessionModuleHelper.retrieveStepSession(flowSession, OtpCheckStepSession.class);
  }

  /**
   * Provides the authentication method used for verification.
   *
   * @param config the RADIUS OTP authorization step configuration
   * @return the {@link AuthenticationMethod} instance
   */
  @Provides
  @Exposed
  AuthenticationMethod provideAuthenticationMethod(RadiusOtpAuthStepConfig config) {
    // This must stay in step with reportedAuthMethod on the authenticator, since both read the
    // same config value.
    return KnownAuthenticationMethods.valueOf(config.getReportedAuthMethod());
  }

  @Override
  protected void configure() {
    // Only the adapter, the step session and the authentication method leave this module. Both
    // authenticators stay private.
    bind(OtpCheckingAdapter.class);
    expose(OtpCheckingAdapter.class);
  }
}
