/*
 * Supplies the passwordless variant of the SSI authentication step: its session, its settings and
 * its authentication method, all from the passwordless config. Settings are built as in
 * SsiAuthenticationStepModule. One claim is derived from the user-name attribute with the
 * configured trusted issuers and schema, and it is appended after all additional claims to form
 * the proof request. The only difference is the boolean passed to the settings, which is true
 * here. Any change to the claim assembly likely has to be mirrored in that module, since the code
 * is duplicated rather than shared.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.ssi.application.configuration.step.SsiPasswordlessAuthenticationStepConfig;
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

@ModuleForConfig(SsiPasswordlessAuthenticationStepConfig.class)
public final class SsiPasswordlessAuthenticationStepModule extends PrivateModule {

  @Exposed
  @Provides
  SsiAuthenticationStepSession provideSsiAuthenticationStepSession(FlowSession flowSession) {
    // The existing step session is retrieved from the flow session by its class.
    return StepSessionModuleHelper.retrieveStepSession(
        flowSession, SsiAuthenticationStepSession.class);
  }

  @Exposed
  @Provides
  SsiAuthenticationStepSettings provideSsiAuthenticationStepSettings(
      SsiPasswordlessAuthenticationStepConfig config) {
    // The user claim is built before concatenation so that it lands at the end of the list.
    SsiClaimSettings userClaimSettings = toUserClaimSettings(config);
    // With no additional claims the list is just [user]. With one claim X it is [X, user].
    List<SsiClaimSettings> allClaimSettings =
        Stream.concat(
                toAdditionalClaimSettings(config).stream(), Stream.of(userClaimSettings))
            .toList();
    // The user attribute settings are rebuilt for this first argument instead of reusing the
    // instance inside the user claim.
    return new SsiAuthenticationStepSettings(
        getUserAttributeSettings(config),
        new ProofRequestParameters(
            new ProofSchema(config.getProofSchemaName()), allClaimSettings),
        true,
        new UsernameTransformerUsernameTransformation(config.getUsernameTransformers()));
  }

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(SsiPasswordlessAuthenticationStepConfig config) {
    // Maps the configured ID to an AuthenticationMethod through the shared factory.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  private static List<SsiClaimSettings> toAdditionalClaimSettings(
      SsiPasswordlessAuthenticationStepConfig config) {
    // Delegates each additional claim to SsiClaimSettingsHelper, keeping config order.
    return config.getAdditionalClaims().stream().map(SsiClaimSettingsHelper::toClaimSettings).toList();
  }

  private static SsiClaimSettings toUserClaimSettings(SsiPasswordlessAuthenticationStepConfig config) {
    SsiAttributeSettings userAttributeSettings = getUserAttributeSettings(config);
    // Trusted issuers apply only to the user claim. Additional claims carry their own issuer
    // lists.
    List<IssuerId> trustedIssuers = config.getTrustedIssuers().stream().map(IssuerId::new).toList();
    // The user claim requests a single attribute under the configured credential schema name.
    return SsiClaimSettings.builder().requestedAttributes(List.of(userAttributeSettings))
        .trustedIssuers(trustedIssuers).schemaName(config.getCredentialSchemaName()).build();
  }

  private static SsiAttributeSettings getUserAttributeSettings(SsiPasswordlessAuthenticationStepConfig config) {
    return new SsiAttributeSettings(
        config.getUserNameAttribute().getName(),
        getUserIdentifyingAttributeProviderKey(config));
  }

  private static String getUserIdentifyingAttributeProviderKey(
      SsiPasswordlessAuthenticationStepConfig config) {
    // A null provider key falls back to the attribute name. Name "uid" with key "login" gives
    // ("uid", "login"), and with no key it gives ("uid", "uid").
    return Optional.ofNullable(config.getUserNameAttribute().getProviderKey())
        .orElse(config.getUserNameAttribute().getName());
  }

  /**
   * Nothing to bind beyond the provider methods.
   */
  @Override
  protected void configure() {}
}
