/*
 * Builds the settings of the SSI authentication step from its config and exposes them together
 * with the step's session and authentication method. The proof request asks for every additional
 * claim plus one claim for the user-name attribute, limited to the configured trusted issuers and
 * credential schema. The user attribute settings are also passed on their own as the first
 * settings argument. The boolean flag is false here. The passwordless module matches this one
 * except that it passes true.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.ssi.application.configuration.step.SsiAuthenticationStepConfig;
import com.taldezo.iam.ssi.domain.model.step.IssuerId;
import com.taldezo.iam.ssi.domain.model.step.ProofRequestParameters;
import com.taldezo.iam.ssi.domain.model.step.ProofSchema;
import com.taldezo.iam.ssi.domain.model.step.SsiAttributeSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiAuthenticationStepSession;
import com.taldezo.iam.ssi.domain.model.step.SsiAuthenticationStepSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiClaimSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

@ModuleForConfig(SsiAuthenticationStepConfig.class)
public final class SsiAuthenticationStepModule extends PrivateModule {

  @Exposed
  @Provides
  SsiAuthenticationStepSession provideSsiAuthenticationStepSession(FlowSession flowSession) {
    // The step session is looked up by type in the current flow session, not built here.
    return StepSessionModuleHelper.retrieveStepSession(
        flowSession, SsiAuthenticationStepSession.class);
  }

  @Exposed
  @Provides
  SsiAuthenticationStepSettings provideSsiAuthenticationStepSettings(
      SsiAuthenticationStepConfig config) {
    // Built first so it can be appended after the additional claims.
    SsiClaimSettings userClaimSettings = toUserClaimSettings(config);
    // The user claim always comes last: with additional claims A and B the list is [A, B, user].
    // Stream.toList returns an unmodifiable list.
    List<SsiClaimSettings> allClaimSettings =
        Stream.concat(
                toAdditionalClaimSettings(config).stream(), Stream.of(userClaimSettings))
            .toList();
    // getUserAttributeSettings runs a second time here, giving a separate instance built from the
    // same config values as the one inside the user claim.
    return new SsiAuthenticationStepSettings(
        getUserAttributeSettings(config),
        new ProofRequestParameters(
            new ProofSchema(config.getProofSchemaName()), allClaimSettings),
        false,
        new UsernameTransformerUsernameTransformation(config.getUsernameTransformers()));
  }

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(SsiAuthenticationStepConfig config) {
    // Resolves the configured method ID each time the method is provided.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  private static List<SsiClaimSettings> toAdditionalClaimSettings(SsiAuthenticationStepConfig config) {
    // Each configured claim is converted independently, in config order.
    return config.getAdditionalClaims().stream().map(SsiClaimSettingsHelper::toClaimSettings).toList();
  }

  private static SsiClaimSettings toUserClaimSettings(SsiAuthenticationStepConfig config) {
    SsiAttributeSettings userAttributeSettings = getUserAttributeSettings(config);
    // Issuer strings are wrapped in config order. An empty config list gives an empty issuer list.
    List<IssuerId> trustedIssuers = config.getTrustedIssuers().stream().map(IssuerId::new).toList();
    // The claim requests exactly one attribute, the user-name attribute.
    return SsiClaimSettings.builder().requestedAttributes(List.of(userAttributeSettings))
        .trustedIssuers(trustedIssuers).schemaName(config.getCredentialSchemaName()).build();
  }

  private static SsiAttributeSettings getUserAttributeSettings(SsiAuthenticationStepConfig config) {
    return new SsiAttributeSettings(
        config.getUserNameAttribute().getName(),
        getUserIdentifyingAttributeProviderKey(config));
  }

  /**
   * Falls back to the attribute name when no provider key is set. For example, name "email" with a
   * null key gives settings ("email", "email").
   */
  private static String getUserIdentifyingAttributeProviderKey(SsiAuthenticationStepConfig config) {
    return Optional.ofNullable(config.getUserNameAttribute().getProviderKey())
        .orElse(config.getUserNameAttribute().getName());
  }

  /**
   * Every binding comes from the provider methods above.
   */
  @Override
  protected void configure() {}
}
