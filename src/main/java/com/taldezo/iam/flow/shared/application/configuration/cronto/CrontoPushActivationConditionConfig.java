/*
 * Configures a flow condition plugin that holds a reference to the Cronto handler and, when the
 * configuration is validated, rejects setups where that handler cannot send push notifications.
 * The validator resolves the handler's effective configuration and turns any failure into a
 * constraint violation on the handler property. It then hands the check to
 * CrontoPushConfigValidation, which inspects only the handler types it recognises.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.function.Function;

/**
 * Lombok generates getters, a builder, an empty constructor and a constructor over the single
 * instance field crontoHandler.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = CrontoPushActivationConditionConfig.PUSH_ACTIVATION_CONDITION_NAME,
        description = """
                      <p>Flow condition that determines if the Cronto device used during login (or registered during the authentication flow) can be activated \
                      for push. \
                      It also considers the "Push Notification Reminder Period" property of the Cronto handler to determine if the user should already \
                      be asked again.</p>\
                      <p>This condition is only useful in authentication flows and after a Cronto authentication or activation step.</p>""")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public final class CrontoPushActivationConditionConfig implements FlowConditionConfig {

    /**
     * Referenced by the Plugin annotation as the display name, so changing this string changes the
     * name under which the condition appears.
     */
    public static final String PUSH_ACTIVATION_CONDITION_NAME =
        "CrontoSign Swiss Push Activation Possible";

    /**
     * Mandatory, and by default it points at the global plugin globalCrontoSettings; the validator
     * reads this property by the name held in CRONTO_HANDLER_PROPERTY.
     */
    @PluginProperty(globalPluginReference = "globalCrontoSettings",
                    description = "Plugin to handle all Cronto-specific actions.", optional = false)
    private CrontoHandler crontoHandler;

    /**
     * Must equal the field name crontoHandler, because the validator looks the property up by this
     * string rather than through the field.
     */
    private static final String CRONTO_HANDLER_PROPERTY = "crontoHandler";

    /**
     * Runs during configuration validation, not while a flow executes; it signals a problem by
     * throwing ConfigurationException instead of returning a result.
     */
    @ConfigurationValidator
    static void validatePushActivationIsPossible(PluginConfiguration conditionConfig, ConfigurationEnvironment env,
                                                 ConfigurationContext context, Environment validationEnvironment)
        throws ConfigurationException {
        PluginConfiguration crontoHandlerConfig =
            PluginPropertyValueReader.effectivePluginPropertyValue(conditionConfig, CRONTO_HANDLER_PROPERTY, env, context);
        // Deferred factory, so the exception is created only when a check fails, and it always
        // names the crontoHandler property of this condition's configuration.
        Function<String, ConfigurationException> toException =
            msg -> new PropertyConstraintViolationException(CRONTO_HANDLER_PROPERTY, conditionConfig, env, context, msg);
        // Uses the type-dispatching check, so a handler that is neither CrontoEngineHandler nor
        // VascoCrontoHandler passes without any push check.
        CrontoPushConfigValidation.validateCrontoHandlerHasPushEnabled(crontoHandlerConfig, env, context, toException);
    }
}
