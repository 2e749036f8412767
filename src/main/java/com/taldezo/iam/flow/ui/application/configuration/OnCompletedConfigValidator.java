/*
 * Validates one flow UI configuration against a single cross-property rule: it reads the effective
 * confirmation-page flag and completion target for the given environment and context, and rejects
 * the pair when the page is explicitly disabled and no target is set. Callers construct it with
 * the three inputs and call validate once.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

/**
 * Checks the completion settings of a flow UI: without a confirmation page, the completion target
 * is mandatory.
 */
public final class OnCompletedConfigValidator {

  private static final String COMPLETION_TARGET = "completionTarget";
  private static final String SHOW_CONFIRMATION_PAGE = "showConfirmationPage";

  private final PluginConfiguration flowUiConfig;
  private final ConfigurationEnvironment env;
  private final ConfigurationContext context;

  public OnCompletedConfigValidator(PluginConfiguration flowUiConfig, ConfigurationEnvironment env,
                                    ConfigurationContext context) {
    this.flowUiConfig = flowUiConfig;
    this.env = env;
    this.context = context;
  }

  public void validate() throws ConfigurationException {
    Boolean showConfirmationPage =
      BooleanPropertyValueReader.effectiveBooleanPropertyValue(flowUiConfig, SHOW_CONFIRMATION_PAGE, env, context);
    PluginConfiguration target =
      PluginPropertyValueReader.effectivePluginPropertyValue(flowUiConfig, COMPLETION_TARGET, env, context);
    // Only an explicit false fails: an unset flag (null) or true passes, and so does false with
    // any target. Example: false with no target throws; null with no target does not.
    if (Boolean.FALSE.equals(showConfirmationPage) && target == null) {
      throw new PropertyConstraintViolationException(COMPLETION_TARGET, flowUiConfig, env, context,
        "A completion target is required if the confirmation page is not shown.");
    }
  }
}
