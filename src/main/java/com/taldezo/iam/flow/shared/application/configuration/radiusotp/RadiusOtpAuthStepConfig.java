/*
 * Holds the settings for a flow step that checks a one-time password against one or more RADIUS
 * servers. Lombok generates getters for every field and a builder from the protected constructor,
 * while the public no-argument constructor leaves every field at its Java default. The group and
 * property annotations arrange the settings into named groups. A static validator runs a charset
 * check on the encoding property by name. The step type and its outcome actions are tied in
 * through the next-actions annotation and the two flow-type interfaces.
 */
package com.taldezo.iam.flow.shared.application.configuration.radiusotp;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.impl.authen.RadiusAuthenticator;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Every groupIdentifier used on the fields below must match one of the five strings in
 * groupSequence exactly. The first two groups are listed as open. Implementing both flow-type
 * interfaces lets one config class serve both kinds of flow, and its next actions come from the
 * generic OTP checking step's action set.
 */
@Plugin(displayName = "OTP Check via RADIUS Step", description = ""
    + "<p>Flow step to check an OTP by calling a RADIUS server (e.g. SecurID).</p>"
    + "<p>Note that the first request sent to the RADIUS server already contains the token code. "
    + "It is therefore limited to RADIUS servers accepting the OTP with the first request. "
    + "OTP authentication schemes that first send the OTP to the user (SMS, Email) are not supported.</p>"
    + "<p>The plugin usually works with the default configuration for basic use-cases. "
    + "To interpret vendor-specific features like \"new PIN required\", corresponding rules have to be configured. "
    + "</p>")
@Groups(groupSequence = {"Basic Settings", "Response Mapping Rules", "Tags/Guards", "Flow Control", "Advanced Settings"}, openGroups = {"Basic Settings",
    "Response Mapping Rules"})
@NextActions(GenericOtpCheckingStep.GenericOtpStepActions.class)
@Getter
public class RadiusOtpAuthStepConfig extends AbstractInteractiveFlowStepConfig
    implements StepConfigForAuthenticationFlows, StepConfigForTransactionApprovalFlows {

  // The field is required with minElements = 1, so an empty server list fails the property
  // constraint; the list order is what gives the failover order.
  @PluginListProperty(optional = false, minElements = 1,
      description = "The RADIUS server(s) to connect to. "
          + "If more than one is provided, the list is used for failover.")
  @GroupProperty(groupIdentifier = "Basic Settings")
  @TestletProperty(buttonToolTip = "Test connection to Radius server", testletClass = RadiusAuthenticator.RadiusAuthenticationTestlet.class)
  private List<RadiusConnectionSettings> radiusServers;

  // Defaults to false both through the annotation and as a Java primitive, so an unset builder or
  // no-arg instance also has logging off.
  @BooleanProperty(optional = true, defaultValue = "false",
      description = "If enabled, the RADIUS attributes sent to the server and received from the server "
          + "are logged at info level.<br/>"
          + "This is useful during integration and for debugging but it is generally not suitable for productive systems.")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean logRadiusAttributes;

  // Order matters: rules are evaluated in list order, so reordering entries can change which
  // result a reject reply maps to.
  @PluginListProperty(optional = true, description = ""
      + "<p>Defines a list of rules (processed in order of definition) that define "
      + "how to map RADIUS access reject response's reply messages to authentication results.</p>"
      + "If no rules are defined or no rule matches, an unspecified authentication failure is used for access reject responses.")
  @GroupProperty(groupIdentifier = "Response Mapping Rules")
  private List<OtpCheckAccessRejectRule> accessRejectRules;


  // Kept separate from the reject rules because challenge and reject responses are mapped by their
  // own rule lists, each in definition order.
  @PluginListProperty(optional = true, description = ""
      + "<p>Defines a list of rules (processed in order of definition) that define "
      + "how to map RADIUS access challenge response's reply messages to authentication results.</p>"
      + "If no rules are defined or no rule matches, an unspecified authentication failure is used for access challenge responses.")
  @GroupProperty(groupIdentifier = "Response Mapping Rules")
  private List<OtpCheckAccessChallengeRule> accessChallengeRules;

  // Unlike encoding, this is restricted by allowedValues to four fixed names, and its maxLength is
  // bound to the lock-reason constant so the reported method always fits that limit.
  @StringProperty(optional = true, maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, defaultValue = "RADIUS", allowedValues = {"RADIUS", "SECURID", "HW_OTP",
      "SW_OTP"}, description = "Defines how the RADIUS authentication process is reported in the log (used for auditing, information and statistics): "
          + "It can be desirable to report the actual authentication process type used on the RADIUS server side.")
  @GroupProperty(groupIdentifier = "Response Mapping Rules")
  private String reportedAuthMethod;

  // When set, it must be at least three characters long; when left empty, it stays null because it
  // has no defaultValue.
  @StringProperty(optional = true, minLength = 3, displayName = "NAS Identifier",
      description = "<p>The Network access server identifier (NAS Identifier) to set in all requests.</p>\n"
          + "<p>The NAS Identifier is used to notify the source of a RADIUS access request, enabling the RADIUS server to\n"
          + "choose a policy for that request.\nIf set, the RADIUS server does not have to rely on a set of, potentially changing, IP addresses\n"
          + "(for example when deploying multiple Airlock IAM servers).\n"
          + "Also, different flows may require different policies.</p>\n"
  )
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String nasIdentifier;

  // A list, so several transformers can be configured; with none configured, the builder yields an
  // empty list.
  @PluginListProperty(optional = true, displayName = "Username Transformation", description = ""
      + "<p>Transforms the user ID to the username that is sent to the RADIUS server.</p>"
      + "<p>Note that not all Username Transformer plugins are useful for this purpose "
      + "since here they are not used to find the user ID, but rather a user alias.</p>")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private List<UsernameTransformer> usernameTransformers;

  // Values are only suggested, not restricted, so an arbitrary charset name passes the annotation
  // and is left to the configuration validator below.
  @StringProperty(optional = true, defaultValue = "UTF-8", suggestedValues = {"UTF-8", "ISO-8859-1", "ISO-8859-15"},
      description = "The encoding for the RADIUS attributes in an authentication request. "
          + "The encoding should be the same as used on the RADIUS server.")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String encoding;

  // Must equal the name of the encoding field, because the validator looks the property up by this
  // string; renaming the field without this constant would point the check at a nonexistent
  // property.
  private static final String ENCODING_FIELD = "encoding";

  @ConfigurationValidator
  public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
      Environment validationEnvironment) throws ConfigurationException {
    // Passes config, env and context through but not validationEnvironment, so the check is the
    // same in every validation environment.
    CharsetValidator.validateCharsetProperty(ENCODING_FIELD, config, env, context);
  }

  // Leaves lists and strings null and logRadiusAttributes false; the annotation defaultValue
  // entries such as "RADIUS" and "UTF-8" are not applied by this constructor.
  public RadiusOtpAuthStepConfig() {
  }

  // In the generated builder, each @Singular list gets a one-element adder: tagOnSuccess as named,
  // and Lombok-singularized names such as radiusServer and accessRejectRule for the others. Those
  // lists come out empty rather than null when nothing is added. Lists without @Singular, such as
  // dynamicStepActivations, pass through as given and may be null. Unset strings stay null, so
  // building without calling encoding(...) gives a null encoding, not "UTF-8".
  @Builder
  protected RadiusOtpAuthStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
      @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
      @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes, List<ValueMapProviderConfig> customFailureResponseAttributes,
      @Singular List<RadiusConnectionSettings> radiusServers, boolean logRadiusAttributes,
      @Singular List<OtpCheckAccessRejectRule> accessRejectRules,
      @Singular List<OtpCheckAccessChallengeRule> accessChallengeRules, String reportedAuthMethod, String nasIdentifier,
      @Singular List<UsernameTransformer> usernameTransformers, String encoding) {
    // Forwards the ten shared step settings in the superclass constructor's parameter order;
    // swapping the two FlowConditionConfig or the two ValueMapProviderConfig lists would still
    // compile but mix up their meaning.
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos,
        customResponseAttributes, customFailureResponseAttributes);
    // The fields are assigned only after super returns, so superclass construction cannot see
    // these RADIUS-specific values.
    this.radiusServers = radiusServers;
    this.logRadiusAttributes = logRadiusAttributes;
    this.accessRejectRules = accessRejectRules;
    this.accessChallengeRules = accessChallengeRules;
    this.reportedAuthMethod = reportedAuthMethod;
    this.nasIdentifier = nasIdentifier;
    this.usernameTransformers = usernameTransformers;
    this.encoding = encoding;
  }

}
