/*
 * Rejects any plugin whose class name starts with the transaction approval package prefix, because
 * such plugins cannot appear in an authentication flow. The entry point builds a
 * RecursivePluginValidator and passes it the per-plugin check. That check yields an empty Optional
 * for other plugins, or a PropertyConfigurationException with the plugin's display name, parent
 * and property name.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.framework.misc.config.validation.RecursivePluginValidator;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

public final class ValidateNoTransactionApprovalPlugins {

    /**
     * Used as a plain string prefix with no trailing dot, so a class in, for example,
     * com.taldezo.iam.transactionapprovalx would match as well.
     */
    private static final String TRANSACTION_APPROVAL_PACKAGE = "com.taldezo.iam.transactionapproval";

    private ValidateNoTransactionApprovalPlugins() {
    }

    static void validateNoTransactionApprovalPlugins(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        // Hands the per-plugin check to a validator built from the four configuration inputs.
        new RecursivePluginValidator(pc, env, context, valEnv).validate(
                ValidateNoTransactionApprovalPlugins::validateNoTransactionApprovalPlugin);
    }

    private static Optional<PropertyConfigurationException> validateNoTransactionApprovalPlugin(RecursivePluginValidator.ValidatorArguments arguments) {
        // Strings.CS makes the prefix test case-sensitive, and it returns false rather than
        // failing when the class name is null.
        if (Strings.CS.startsWith(arguments.pluginConfig().getPluginClassName(), TRANSACTION_APPROVAL_PACKAGE)) {
            return Optional.of(
                    new PropertyConfigurationException(
                            arguments.parent(), arguments.env(), arguments.context(),
                            "Plugin of type " + LogUtil.quote(arguments.pluginConfig().getPluginClassDisplayName()) +
                                    " is a Transaction Approval plugin and cannot be configured in an authentication flow.",
                            new String[]{arguments.propertyName()}));
        }
        return Optional.empty();
    }

}
