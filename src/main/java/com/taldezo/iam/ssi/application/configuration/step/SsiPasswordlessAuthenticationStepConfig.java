/*
 * Holds the settings of an interactive SSI passwordless authentication step. These cover which SSI
 * service and proof schema to request, which credential schema and attribute yield the username,
 * and which issuers are accepted. They also cover how the username is transformed, which extra
 * claims to ask for, and the key under which failed attempts are counted. The annotations describe
 * each setting for configuration tooling and place it under one of the group identifiers in the
 * class-level sequence. Instances come from the public no-arg constructor, which leaves every
 * field of this class null, or from the Lombok builder over the package-private constructor, which
 * hands the common flow-step settings to the superclass and stores the SSI-specific ones
 * unchanged.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig;
import com.taldezo.iam.ssi.application.configuration.SsiClaimConfig;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * The SSI passwordless authentication step. It identifies the user and stores all verified attributes in the flow session.
 * <p>One of the attributes of the presented credential identifies the user; its value can be transformed with the
 * configured username transformers.
 * <p>If no trusted issuers are supplied, a credential is accepted from any issuer.
 */
@Groups(openGroups = {"Basic Settings", "Username Claim Settings"},
    groupSequence = {"Basic Settings", "Username Claim Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(SsiVerificationStep.SsiVerificationActions.class)
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@Plugin(displayName = SsiPasswordlessAuthenticationStepConfig.SSI_PASSWORDLESS_AUTHENTICATION_STEP_NAME,
    description = "The SSI passwordless authentication step identifies the user and stores all verified attributes in "
        + "the flow session, from which they can be read using the 'SSI Verification Data Provider'."
        + "<p>The authentication step, passwordless authentication step, and verification step all use the same UI. "
        + "If translations need to differentiate between them,\n"
        + " use <a href='https://docs.taldezo.com/iam/latest/index/1642782415579.html'>customization"
        + " with the design kit</a>.</p>" + "<p><b>This feature is incubating. Please consult the documentation for more "
        + "information.</b></p>")
@NoArgsConstructor
public final class SsiPasswordlessAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig
    implements StepConfigForAuthenticationFlows {

  // A compile-time constant, so it can be used inside the @Plugin annotation above, which only
  // accepts constant expressions.
  public static final String SSI_PASSWORDLESS_AUTHENTICATION_STEP_NAME = "SSI Passwordless Authentication Step";

  // Required. The proof schema named below must exist on the service configured here, per that
  // property's description.
  @PluginProperty(description = "The SSI service to be used by this step.", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SsiServiceConfig service;

  // Required. Names the proof schema on the configured service, which decides which attributes the
  // holder is asked to present; nothing in this class checks that the schema exists.
  @StringProperty(description = "<p>Restricts credential to this proof schema name.</p>\n"
      + "<p>This schema name must exist on the configured service. The proof schema defines which attributes are "
      + "requested from the user, see\n"
      + "<a href='https://docs.procivis.ch/core/proof-schema-management'>Procivis Documentation</a> "
      + "for more information.</p>", displayName = "Proof Schema Name", exampleValues = {"Airlock Customer"},
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String proofSchemaName;

  // Required. Names the credential schema from which the attribute given by userNameAttribute is
  // extracted.
  @StringProperty(description = "Name of the credential schema from which to extract the username attribute.",
      exampleValues = {"Person with Age Check"}, optional = false)
  @GroupProperty(groupIdentifier = "Username Claim Settings")
  private String credentialSchemaName;

  // Issuer DIDs a credential must come from; per the description, an empty list means any issuer
  // is accepted. Through the builder this list is never null, because @Singular yields an empty
  // list when no issuer is added; after the no-arg constructor it is null.
  @StringListProperty(exampleElements = {"did:key:zDnaedCJsgVRW7Ap4p7fa8squDoX5h4SVJ5EjdeQ3pZNw73nQ"},
      description = "Restricts credential to these issuer DIDs. If left empty, a credential is accepted from any issuer.",
      minElements = 1, optional = true)
  @GroupProperty(groupIdentifier = "Username Claim Settings")
  private List<String> trustedIssuers;

  // Required. Names the attribute whose value becomes the username before the transformers below
  // and the flow's own transformers are applied.
  @PluginProperty(description = "Attribute in the schema which identifies the user. The received attribute value can be "
      + "transformed to a User ID with the username transformers configured for the authentication flow.",
      optional = false)
  @GroupProperty(groupIdentifier = "Username Claim Settings")
  private SsiAttributeConfig userNameAttribute;

  // Applied to the username read from the credential before the flow's username transformation.
  // Per the description, if one of these interrupts the chain, the flow-level transformers are
  // skipped.
  @PluginListProperty(displayName = "Username Transformation", description = "Transforms the username obtained from the "
      + "verifiable credential. "
      + "The transformation precedes the flow's Username Transformation. If one of the transformers configured here interrupts "
      + "the transformation chain, username transformations in the authentication flow's configuration will be skipped.",
      optional = true)
  @GroupProperty(groupIdentifier = "Username Claim Settings")
  private List<UsernameTransformer> usernameTransformers;

  // Each entry asks the holder for attributes and predicates from one further credential, on top
  // of the proof schema. The builder yields an empty list when none are added.
  @PluginListProperty(
      description = "The list of additional claims to be requested from the holder.\n"
          + "Each item in the list specifies the attributes and predicates to be obtained from a single verifiable credential.",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<SsiClaimConfig> additionalClaims;

  // Key of the failed-login counter for this step, at most
  // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH characters. Steps that share an
  // identifier share one counter, so a success in one resets the count for the other. Steps of the
  // same type that check different credentials therefore need distinct values.
  @StringProperty(displayName = "Authentication Method ID",
      description = "The identifier of the authentication method for this step. "
          + "Since the authentication method is also the identifier for failed login attempts for this step, "
          + "distinct identifiers must be chosen if multiple instances of the same step type are used to "
          + "check different credentials (e.g., two password step instances check two different passwords)."
          + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
          + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
          + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password "
          + "as follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts "
          + "on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login "
          + "on flow A."
          + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, "
          + "to PASSWORD1 and PASSWORD2, respectively.</p>",
      maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, optional = true, defaultValue = "SSI")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String authenticationMethodId;

  // Lombok generates a builder from this package-private constructor. For the three @Singular
  // lists it offers adders named trustedIssuer, usernameTransformer and additionalClaim, which
  // collect elements one at a time and yield an unmodifiable list, empty if nothing was added.
  // Parameters not set on the builder arrive as null, or as false for requiresActivation.
  @Builder
  SsiPasswordlessAuthenticationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
      boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
      List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes, SsiServiceConfig service,
      String proofSchemaName, String credentialSchemaName, @Singular List<String> trustedIssuers,
      SsiAttributeConfig userNameAttribute, @Singular List<UsernameTransformer> usernameTransformers,
      String authenticationMethodId, @Singular List<SsiClaimConfig> additionalClaims) {
    // Java requires the superclass call first. It receives the ten settings common to interactive
    // flow steps: conditions, activation, tags, step id, goto targets, dynamic activations,
    // failure gotos and both custom response attribute lists. This class stores only its own
    // eight.
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
        dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
    this.service = service;
    this.proofSchemaName = proofSchemaName;
    this.credentialSchemaName = credentialSchemaName;
    this.trustedIssuers = trustedIssuers;
    this.userNameAttribute = userNameAttribute;
    this.usernameTransformers = usernameTransformers;
    // Stored as passed. Unlike the property annotation, this path applies no "SSI" default, so a
    // builder that never sets it leaves the field null.
    this.authenticationMethodId = authenticationMethodId;
    this.additionalClaims = additionalClaims;
  }

  // Each getter returns the stored reference without copying; after the no-arg constructor any of
  // them returns null.
  public SsiServiceConfig getService() {
    return service;
  }

  public String getProofSchemaName() {
    return proofSchemaName;
  }

  public String getCredentialSchemaName() {
    return credentialSchemaName;
  }

  // An empty result means no issuer restriction, per the field's description.
  public List<String> getTrustedIssuers() {
    return trustedIssuers;
  }

  public SsiAttributeConfig getUserNameAttribute() {
    return userNameAttribute;
  }

  // When built through the builder this is an unmodifiable list, so callers cannot add
  // transformers to it.
  public List<UsernameTransformer> getUsernameTransformers() {
    return usernameTransformers;
  }

  public List<SsiClaimConfig> getAdditionalClaims() {
    return additionalClaims;
  }

  // Returns null when built without an identifier, since the "SSI" default is declared only in the
  // annotation.
  public String getAuthenticationMethodId() {
    return authenticationMethodId;
  }

}
