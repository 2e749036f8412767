/*
 * Checks that flow references in a management UI configuration point to protected self-service
 * flows that are actually configured. A subclass's validate calls validateFlow once per property
 * name. Each call reads a flow ID from the base configuration, returns quietly when none is set,
 * looks the ID up in the protected self-service configuration, and throws a property constraint
 * violation when no flow matches. The four values given to the constructor are kept for the
 * validator's lifetime and shared by every check and error report.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

public abstract class ManagementUiConfigValidatorBase {
    private final PluginConfiguration baseConfig;
    private final PluginConfiguration protectedSelfServicesConfig;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;

    /**
     * Package-private, so only subclasses in this package can implement it; each one names the
     * flow properties its UI uses.
     */
    abstract void validate() throws ConfigurationException;

    protected void validateFlow(String flowProperty) throws ConfigurationException {
        Optional<String> flowId = FlowStepIdConfigValidators.extractFlowId(baseConfig, flowProperty, env, context);

        if (flowId.isEmpty()) {
            return; // this property is optional
        }

        // The ID is resolved against the protected self-service configuration, not the base
        // configuration, so a flow must be declared there to pass.
        Optional<PluginConfiguration> flow = ProtectedSelfServiceUiConfigValidator.findFlowConfigForId(flowId.get(),
                protectedSelfServicesConfig, env, context);

        validateFlowExists(flow, flowId.get(), flowProperty);
    }

    /**
     * Reports the failure on the referring property of the base configuration, with the missing ID
     * quoted in the message; a present flow passes with no further checks.
     */
    protected void validateFlowExists(Optional<PluginConfiguration> flow, String flowId, String property)
            throws ConfigurationException {
        if (flow.isEmpty()) {
            throw new PropertyConstraintViolationException(
                    property, getBaseConfig(), getEnv(), getContext(),
                    "The referenced protected self-service flow with ID "
                            + LogUtil.quote(flowId) + " is not configured.");
        }
    }

    @SuppressFBWarnings(justification = "generated code")
    public ManagementUiConfigValidatorBase(PluginConfiguration baseConfig,
                                           PluginConfiguration protectedSelfServicesConfig,
                                           ConfigurationEnvironment env, ConfigurationContext context) {
        // Inputs are stored as given, without null checks, and every later validateFlow call
        // relies on them.
        this.baseConfig = baseConfig;
        this.protectedSelfServicesConfig = protectedSelfServicesConfig;
        this.env = env;
        this.context = context;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected PluginConfiguration getBaseConfig() {
        return baseConfig;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected PluginConfiguration getProtectedSelfServicesConfig() {
        return protectedSelfServicesConfig;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected ConfigurationEnvironment getEnv() {
        return env;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected ConfigurationContext getContext() {
        return context;
    }
}
