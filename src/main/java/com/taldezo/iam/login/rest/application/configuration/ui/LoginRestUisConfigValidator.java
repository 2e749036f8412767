/*
 * Checks that IDs referenced inside the login REST UI configuration point at UIs that are
 * configured in the same configuration. Each public validate method first builds a set of IDs that
 * have a UI: application IDs from authentication UIs, or flow IDs from self-registration or public
 * self-service flow UIs. It then walks the referencing configs and throws
 * PropertyConstraintViolationException, naming the offending property, on the first reference
 * missing from that set. Every property read goes through the effective-value readers with the
 * shared environment and context. The validate methods are independent of each other, and each
 * returns early when the section holding its references is absent.
 */
package com.taldezo.iam.login.rest.application.configuration.ui;

import static com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigValidatorUtil.authenticationUiConfigs;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.flow.ui.application.configuration.StepUiPluginConfiguration.wrapStepUiPluginConfiguration;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.collectPluginConfigurationsFromSubTree;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.pluginsOfClass;
import static org.apache.commons.lang3.Strings.CS;

import com.taldezo.iam.authentication.application.configuration.ui.AuthFlowRedirectTargetConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigValidator;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigValidatorUtil;
import com.taldezo.iam.authentication.application.configuration.ui.LinkConfigurationAuthenticationStepUiConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceFlowLinkConfig;
import com.taldezo.iam.flow.ui.application.configuration.StepUiPluginConfiguration;
import com.taldezo.iam.flow.ui.application.configuration.UserSelfRegFlowLinkConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Validates consistency of the login REST UI configuration.
 */
@AllArgsConstructor
public class LoginRestUisConfigValidator {

  /**
   * Root UI configuration; its userSelfRegUi, publicSelfServiceUi and authenticationUi properties
   * are the sections all checks read from.
   */
  private final PluginConfiguration uiConfig;
  /**
   * Environment and context are passed unchanged to every effective-value read and to every thrown
   * exception.
   */
  private final ConfigurationEnvironment environment;
  private final ConfigurationContext context;

  // Validate references from self-reg success page "redirect to application" to the applications ID.
  public void validateReferencedApplicationId() throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    PluginConfiguration selfRegUiConfigs = selfRegUiConfigs();
    if (selfRegUiConfigs == null) {
      return; // then no self-registration anyway
    }

    // Built once before the loop, so every self-registration UI is checked against the same set of
    // application IDs.
    Set<String> applIdsWithUi = collectApplicationIdsWithUi();
    List<PluginConfiguration> selfRegUis = PluginListPropertyValueReader.effectivePluginListPropertyValue(selfRegUiConfigs,
        "flowUis", environment, context);
    for (PluginConfiguration selfRegUi : selfRegUis) {
      // Empty when the completion target is unset or is not an authentication flow redirect, so
      // such UIs pass without a check.
      Optional<String> referencedApplId = findReferencedApplId(selfRegUi);
      if (referencedApplId.isPresent() && !applIdsWithUi.contains(referencedApplId.get())) {
        // For example, a completionTarget referencing application "shop" fails when the
        // authentication UIs only target "portal".
        throw new PropertyConstraintViolationException("completionTarget", selfRegUi, environment, context,
            "There is no authentication & authorization user interface configured for the referenced "
                +
                "application ID " + quote(referencedApplId.get()));
      }
    }
  }

  // Validate references from the authentication step "user self-registration" link to the self-reg flow ID.
  public void validateReferencedSelfRegFlowId()
      throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    Optional<PluginConfiguration> authUiConfigs = authenticationUisConfig(uiConfig, environment, context);
    if (authUiConfigs.isEmpty()) {
      return; // then no authentication UIs anyway
    }
    // An empty set here means every present self-registration link reference fails.
    Set<String> selfRegFlowIdsWithUi = collectSelfRegFlowIdsWithUi();
    List<StepUiPluginConfiguration> linkConfigurationStepUis = collectAllLinkConfigurationAuthStepUis(authUiConfigs.get());
    for (StepUiPluginConfiguration stepUi : linkConfigurationStepUis) {
      // Only links of type UserSelfRegFlowLinkConfig yield a flow ID; other link types are
      // skipped.
      Optional<String> referencedFlowId = findReferencedSelfRegFlowId(stepUi);
      if (referencedFlowId.isPresent() && !selfRegFlowIdsWithUi.contains(referencedFlowId.get())) {
        throw new PropertyConstraintViolationException("userSelfRegistrationLink", stepUi.getPluginConfiguration(),
            environment, context,
            "There is no user self-registration user interface configured for the referenced flow ID " +
                quote(referencedFlowId.get()));
      }
    }
  }

  // Validate references from the authentication step "public self-service" link to the public self-service flow ID.
  public void validateReferencedPublicSelfServiceFlowId()
      throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    Optional<PluginConfiguration> authUiConfigs = authenticationUisConfig(uiConfig, environment, context);
    if (authUiConfigs.isEmpty()) {
      return; // then no authentication UIs anyway
    }
    // Collected once before walking the step UIs, like the other checks.
    Set<String> publicSelfServiceFlowIdsWithUi = collectPublicSelfServiceFlowIdsWithUi();
    List<StepUiPluginConfiguration> passwordStepUis = collectAllLinkConfigurationAuthStepUis(authUiConfigs.get());
    for (StepUiPluginConfiguration stepUi : passwordStepUis) {
      // Only links of type PublicSelfServiceFlowLinkConfig yield a flow ID; other link types are
      // skipped.
      Optional<String> referencedFlowId = findReferencePublicSelfServiceFlowId(stepUi);
      if (referencedFlowId.isPresent() && !publicSelfServiceFlowIdsWithUi.contains(referencedFlowId.get())) {
        throw new PropertyConstraintViolationException("publicSelfServiceLink", stepUi.getPluginConfiguration(),
            environment, context,
            "There is no public self-service user interface configured for the referenced flow ID " +
                quote(referencedFlowId.get()));
      }
    }
  }

  // Validate references from authentication step "additional authentication" buttons to additional authentication flow ID.
  public void validateReferencedAdditionalAuthenticationFlowIds()
      throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    Optional<PluginConfiguration> authUiConfigs = authenticationUisConfig(uiConfig, environment, context);
    if (authUiConfigs.isEmpty()) {
      return; // then no authentication UIs anyway
    }
    // The buttons carry application IDs, so they are matched against the application IDs of
    // configured authentication UIs, not against a flow ID set.
    Set<String> authenticationFlowIdsWithUi = collectApplicationIdsWithUi();
    List<StepUiPluginConfiguration> passwordStepUis = collectAllLinkConfigurationAuthStepUis(authUiConfigs.get());
    for (StepUiPluginConfiguration stepUi : passwordStepUis) {
      for (PluginConfiguration additionalAuthenticationFlow : stepUi
          .getEffectivePluginListPropertyValue("additionalAuthenticationButtons", environment, context)) {
        // Each button config is read as an ID config; buttons whose ID cannot be extracted are not
        // checked.
        Optional<String> referencedAppId = AuthenticationUiConfigValidatorUtil
            .extractApplicationIdFromIdConfig(additionalAuthenticationFlow, environment, context);
        if (referencedAppId.isPresent() && !authenticationFlowIdsWithUi.contains(referencedAppId.get())) {
          // The exception points at the step UI that owns the button, not at the button config
          // itself.
          throw new PropertyConstraintViolationException("additionalAuthenticationButtons", stepUi.getPluginConfiguration(),
              environment, context,
              "There is no authentication user interface configured for the referenced application ID " +
                  quote(referencedAppId.get()));
        }
      }
    }
  }

  /**
   * A null effective authenticationUi value, meaning the property is not set, becomes an empty
   * Optional, which the validate methods use to skip their check.
   */
  public static Optional<PluginConfiguration> authenticationUisConfig(
      PluginConfiguration uiConfig, ConfigurationEnvironment environment, ConfigurationContext context)
      throws PropertyTypeMismatchException {
    return Optional.ofNullable(
        PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "authenticationUi", environment, context));
  }

  private List<StepUiPluginConfiguration> collectAllLinkConfigurationAuthStepUis(PluginConfiguration authUisConfig) {
    // Gathers every configuration of class LinkConfigurationAuthenticationStepUiConfig found
    // anywhere below the authentication UIs config. It wraps each one with the custom step UI
    // config types so callers can read link and button properties through
    // getEffectivePluginPropertyValue.
    return collectPluginConfigurationsFromSubTree(
        authUisConfig, environment, context,
        pluginsOfClass(LinkConfigurationAuthenticationStepUiConfig.class))
            .stream()
            .map(plugin -> wrapStepUiPluginConfiguration(
                plugin, AuthenticationUiConfigValidator.customStepUiConfigTypes()))
            .collect(Collectors.toList());
  }

  private Set<String> collectApplicationIdsWithUi() throws PropertyTypeMismatchException {
    // The possibly empty Optional from authenticationUisConfig is handed on as is; the list of
    // individual authentication UIs comes from the shared validator utility.
    List<PluginConfiguration> authUis = authenticationUiConfigs(
        authenticationUisConfig(uiConfig, environment, context), environment, context);
    Set<String> result = new HashSet<>();
    for (PluginConfiguration authUi : authUis) {
      // Each authentication UI names the application it serves in targetApplicationId, held as an
      // ID config rather than a plain string.
      PluginConfiguration applicationIdConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
          authUi, "targetApplicationId", environment, context);
      Optional<String> appId =
          AuthenticationUiConfigValidatorUtil.extractApplicationIdFromIdConfig(applicationIdConfig, environment, context);
      // IDs that cannot be extracted are skipped, and the HashSet drops duplicates when several
      // UIs target the same application.
      appId.ifPresent(result::add);
    }
    return result;
  }

  private Set<String> collectSelfRegFlowIdsWithUi() throws PropertyTypeMismatchException {
    PluginConfiguration selfRegUiConfigs = selfRegUiConfigs();
    if (selfRegUiConfigs == null) {
      // With no self-registration section, no flow ID counts as configured.
      return Set.of();
    }
    List<PluginConfiguration> selfRegUis = PluginListPropertyValueReader.effectivePluginListPropertyValue(selfRegUiConfigs,
        "flowUis", environment, context);
    Set<String> result = new HashSet<>();
    for (PluginConfiguration selfRegUi : selfRegUis) {
      // Each flow UI declares its flow through the flowId property, read as an ID config.
      PluginConfiguration flowIdConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
          selfRegUi, "flowId", environment, context);
      // Flow IDs that cannot be extracted are left out of the set.
      FlowStepIdConfigValidators.extractFlowIdFromIdConfig(flowIdConfig, environment, context).ifPresent(result::add);
    }
    return result;
  }

  private Set<String> collectPublicSelfServiceFlowIdsWithUi() throws PropertyTypeMismatchException {
    PluginConfiguration publicSelfServiceUiConfigs = publicSelfServiceUiConfigs();
    if (publicSelfServiceUiConfigs == null) {
      // With no public self-service section, no flow ID counts as configured, so any present
      // publicSelfServiceLink reference then fails validation.
      return Set.of();
    }
    List<PluginConfiguration> publicSelfServiceUis =
        PluginListPropertyValueReader.effectivePluginListPropertyValue(
            publicSelfServiceUiConfigs, "flowUis", environment, context);
    Set<String> result = new HashSet<>();
    for (PluginConfiguration ui : publicSelfServiceUis) {
      PluginConfiguration flowIdConfig =
          PluginPropertyValueReader.effectivePluginPropertyValue(ui, "flowId", environment, context);
      FlowStepIdConfigValidators
          .extractFlowIdFromIdConfig(flowIdConfig, environment, context).ifPresent(result::add);
    }
    return result;
  }

  private Optional<String> findReferencedApplId(PluginConfiguration selfRegUi) throws PropertyTypeMismatchException {
    PluginConfiguration targetUrl =
        PluginPropertyValueReader.effectivePluginPropertyValue(selfRegUi, "completionTarget", environment, context);
    // The type is tested by plugin class name with a case-sensitive, null-safe comparison. Only
    // AuthFlowRedirectTargetConfig targets carry an application ID to verify, so other completion
    // target types yield empty.
    if (targetUrl != null && CS.equals(targetUrl.getPluginClassName(), AuthFlowRedirectTargetConfig.class.getName())) {
      // The application ID is read from the target's applicationId property.
      return AuthenticationUiConfigValidatorUtil.extractApplicationId(
          targetUrl, "applicationId", environment, context);
    }
    return Optional.empty();
  }

  private Optional<String> findReferencedSelfRegFlowId(StepUiPluginConfiguration stepUi) throws PropertyTypeMismatchException {
    Optional<PluginConfiguration> linkConfig =
        stepUi.getEffectivePluginPropertyValue("userSelfRegistrationLink", environment, context);
    // Both a present link and the matching class name are required before the flowId property is
    // read.
    if (!linkConfig.isEmpty() &&
        CS.equals(linkConfig.get().getPluginClassName(), UserSelfRegFlowLinkConfig.class.getName())) {
      return FlowStepIdConfigValidators.extractFlowId(linkConfig.get(), "flowId", environment, context);
    }
    return Optional.empty();
  }

  /**
   * Callers treat a null result as meaning no self-registration UI is configured.
   */
  private PluginConfiguration selfRegUiConfigs() throws PropertyTypeMismatchException {
    return PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "userSelfRegUi", environment, context);
  }

  private PluginConfiguration publicSelfServiceUiConfigs() throws PropertyTypeMismatchException {
    // Callers treat a null result as meaning no public self-service UI is configured.
    return PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "publicSelfServiceUi", environment, context);
  }

  private Optional<String> findReferencePublicSelfServiceFlowId(StepUiPluginConfiguration stepUi)
      throws PropertyTypeMismatchException {
    Optional<PluginConfiguration> linkConfig =
        stepUi.getEffectivePluginPropertyValue("publicSelfServiceLink", environment, context);
    // Mirrors findReferencedSelfRegFlowId, but for the publicSelfServiceLink property and
    // PublicSelfServiceFlowLinkConfig.
    if (!linkConfig.isEmpty() &&
        CS.equals(linkConfig.get().getPluginClassName(), PublicSelfServiceFlowLinkConfig.class.getName())) {
      return FlowStepIdConfigValidators.extractFlowId(linkConfig.get(), "flowId", environment, context);
    }
    return Optional.empty();
  }
}
