/*
 * validate reads two properties of the flow UI config, each with its effective value for the
 * stored environment and context. It throws a PropertyConstraintViolationException on
 * showCancelButtonOnFirstPage when that is true and no cancellation target resolves. The
 * constructor arguments serve only this check; the validator has no other state.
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
 * Checks the cancellation settings of a flow UI: a cancel button on the first page needs a
 * cancellation target to redirect to.
 */
public final class CancellationTargetConfigValidator {

  /**
   * Property names as they appear in the flow UI config. The error is attached to the button
   * property, not to the target.
   */
  private static final String CANCELLATION_TARGET = "cancellationTarget";
  private static final String SHOW_CANCEL_BUTTON_ON_FIRST_PAGE = "showCancelButtonOnFirstPage";

  private final PluginConfiguration flowUiConfig;
  private final ConfigurationEnvironment env;
  private final ConfigurationContext context;

  public CancellationTargetConfigValidator(PluginConfiguration flowUiConfig, ConfigurationEnvironment env,
                                           ConfigurationContext context) {
    this.flowUiConfig = flowUiConfig;
    this.env = env;
    this.context = context;
  }

  public void validate() throws ConfigurationException {
    // The Boolean may be null when the property is unset. Boolean.TRUE.equals treats null like
    // false, so only an explicit true is checked.
    Boolean showOnFirstPage =
      BooleanPropertyValueReader.effectiveBooleanPropertyValue(flowUiConfig, SHOW_CANCEL_BUTTON_ON_FIRST_PAGE, env, context);
    PluginConfiguration target =
      PluginPropertyValueReader.effectivePluginPropertyValue(flowUiConfig, CANCELLATION_TARGET, env, context);
    // Example: button true and no target throws. Button true with a target, or button false or
    // unset, passes.
    if (Boolean.TRUE.equals(showOnFirstPage) && target == null) {
      throw new PropertyConstraintViolationException(SHOW_CANCEL_BUTTON_ON_FIRST_PAGE, flowUiConfig, env, context,
        "A cancel button can only be shown on the first page if a cancellation target is configured.");
    }
  }
}
