/*
 * Declares the authentication flow configuration contract on top of the general flow, username
 * transformer and request attribute configuration. It adds display-name and field-name constants,
 * the flag getters and a static entry point to the Lombok builder of AuthenticationFlowConfig.
 */
package com.taldezo.iam.authentication.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.shared.application.configuration.FlowRequestAttributeConfig;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;

import java.util.List;

public interface AuthenticationFlowConfigSpec extends FlowConfig, FlowUserNameTransformerConfig, FlowRequestAttributeConfig {

    String AUTHENTICATION_FLOW_DISPLAY_NAME = "Authentication Flow";
    String TEMP_LOCKING_ACTIVE_DISPLAY_NAME = "Enable Temporary Locking";
    String PERSISTENCY_LESS_FIELD = "persistencyless";

    /**
     * Returns the Lombok builder, so fields that are not set keep Java defaults rather than the
     * property annotation defaults.
     */
    static AuthenticationFlowConfig.AuthenticationFlowConfigBuilder builder() { return new AuthenticationFlowConfig.AuthenticationFlowConfigBuilder(); }

    boolean isPreventUserEnumeration();
    boolean isTemporaryLockingActive();
    boolean isAddRemainingAttemptsInfo();
    boolean isPersistencyless();
    /**
     * Null until initializeProcessors has run after activation.
     */
    List<FlowProcessorConfig> getInititalizedProcessors();

}
