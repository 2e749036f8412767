/*
 * Checks a public self-service UI configuration against the flow configuration it belongs to.
 * validate collects the flow's steps and the customized step UIs. With no customized UIs it runs
 * the inherited product-step check, and otherwise it runs the two inherited reference checks. It
 * then always runs the goto-button check and the Airlock 2FA mobile-only check. The overridden
 * hooks supply the inherited checks with the step UI list, the step types that have default UIs
 * and the exception they throw. The first failing check throws, and the later checks do not run.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.flow.ui.application.configuration.FlowStepUiConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.StepUiPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.publicselfservice.application.configuration.steps.Airlock2FAPublicSelfServiceApprovalStepConfig;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceUiRepository;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Specific {@link PublicSelfServiceUiConfig} validator.
 */
public final class PublicSelfServiceUiConfigValidator extends FlowStepUiConfigValidator {

   /**
    * Raw configuration of the UI plugin, from which the customized step UI list and goto-button
    * settings are read.
    */
   private final PluginConfiguration publicSelfServiceUiConfig;

   /**
    * Raw configuration of the flow whose steps the UI must fit.
    */
   private final PluginConfiguration flowConfig;

   public PublicSelfServiceUiConfigValidator(PluginConfiguration publicSelfServiceUiConfig,
         PluginConfiguration flowConfig, ConfigurationEnvironment environment, ConfigurationContext context) {
      super(environment, context);
      this.publicSelfServiceUiConfig = publicSelfServiceUiConfig;
      this.flowConfig = flowConfig;
   }

   public void validate() throws ConfigurationException {
      final List<FlowStepPluginConfiguration> stepConfigs = findAllFlowSteps(this.flowConfig);
      final List<StepUiPluginConfiguration> stepUiConfigs = getAllStepUiConfigs();
      // With no customized step UIs only verifyOnlyProductSteps runs. With at least one entry, the
      // two reference checks run in this order instead.
      if (stepUiConfigs.isEmpty()) {
         verifyOnlyProductSteps(stepConfigs);
      } else {
         verifyUsingFlowStepsFromReferencedFlow(stepUiConfigs, stepConfigs);
         verifyReferencedStepsHaveValidType(stepUiConfigs, stepConfigs);
      }
      // Runs in either branch, after the branch checks have passed.
      verifyInteractiveStepsWithGotoTargetsHaveStepIdWhenShowGotoButtons(this.publicSelfServiceUiConfig, stepConfigs);
      verifyAirlock2FAFactorStepHasMobileOnlyFalse(stepConfigs);
   }

   @Override
   protected List<StepUiPluginConfiguration> getAllStepUiConfigs() throws PropertyTypeMismatchException {
      // Reads the effective plugin list under the customizedStepUis key and wraps each entry with
      // the custom UI types, so inherited checks can tell configurable or JavaScript UIs from
      // others.
      return PluginListPropertyValueReader.effectivePluginListPropertyValue(this.publicSelfServiceUiConfig,
                                              PublicSelfServiceUiConfig.CUSTOMIZED_STEP_UIS, getEnv(),
                                              getContext())
                                                           .stream()
                                                           .map(plugin -> StepUiPluginConfiguration.wrapStepUiPluginConfiguration(plugin, customStepUiConfigTypes()))
                                                           .collect(Collectors.toList());
   }

   /**
    * The two customized step UI config classes passed to every wrapped entry.
    */
   private List<Class<?>> customStepUiConfigTypes() {
      return List.of(ConfigurablePublicSelfServiceStepUiConfig.class,
                     CustomJavaScriptPublicSelfServiceStepUiConfig.class);
   }

   @Override
   protected PropertyConstraintViolationException newStepUiConfigException(String message) {
      return new PropertyConstraintViolationException(PublicSelfServiceUiConfig.CUSTOMIZED_STEP_UIS,
                                                      this.publicSelfServiceUiConfig,
                                                      getEnv(), getContext(), message);
   }

   @Override
   protected Set<Class<? extends FlowStepConfig>> defaultUiCapableStepConfigTypes() {
      // The shared set of step config classes that have built-in UIs, taken from
      // PublicSelfServiceUiRepository.
      return PublicSelfServiceUiRepository.DEFAULT_UI_CAPABLE_PUBLIC_SELF_SERVICE_STEP_CONFIG_CLASSES;
   }

   private void verifyAirlock2FAFactorStepHasMobileOnlyFalse(List<FlowStepPluginConfiguration> flowStepConfigs)
         throws ConfigurationException {
      // Stops at the first Airlock 2FA approval step whose factors are mobile-only.
      for (FlowStepPluginConfiguration flowStepConfig : flowStepConfigs) {
         if (isAirlock2FAFactorStepConfig(flowStepConfig) && mobileOnlyIsTrue(flowStepConfig)) {
            throw newStepUiConfigException("The flow for this UI has a Airlock 2FA Factor Step with Mobile Only activated, " +
                                           "which is for REST only. Please deactivate Mobile Only to be able to use it in the UI.");
         }
      }
   }

   private boolean isAirlock2FAFactorStepConfig(FlowStepPluginConfiguration flowStepConfig) {
      return flowStepConfig.isOfType(Airlock2FAPublicSelfServiceApprovalStepConfig.class);
   }

   private boolean mobileOnlyIsTrue(FlowStepPluginConfiguration flowStepConfig) throws PropertyTypeMismatchException {
      List<String> approvalFactors = StringListPropertyValueReader.effectiveStringListConfigValue(
                                                                    flowStepConfig.getPluginConfiguration(),
                                                                    "approvalFactors", getEnv(), getContext());
      // True only for exactly one factor equal to "Mobile Only", compared case-sensitively. For
      // example, ["Mobile Only"] gives true, while ["Mobile Only", "X"] and an empty list give
      // false. The size check runs first, so getFirst is never called on an empty list.
      return approvalFactors.size() == 1 && approvalFactors.getFirst().equals("Mobile Only");
   }

}
