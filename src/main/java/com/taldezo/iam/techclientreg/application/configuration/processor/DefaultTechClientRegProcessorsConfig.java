/*
 * Registers a plugin for the TechClientRegistration module that supplies a fixed set of flow
 * processor configurations, with no configurable fields.
 */
package com.taldezo.iam.techclientreg.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(displayName = "Default Technical Client Registration Processors", description = DefaultTechClientRegProcessorsConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Builder
@NoArgsConstructor
public class DefaultTechClientRegProcessorsConfig implements FlowProcessorsConfig {
    protected static final String DESCRIPTION = "This plugin automatically configures the essential flow processors for technical client registration. " +
            "Currently, only the Renew Session ID Processor is used by default.";

    @Override
    public List<FlowProcessorConfig> getProcessors() {
        // List.of returns an unmodifiable one-element list, so callers cannot add processors to
        // it, and every call yields the same shared RENEW_SESSION_ID_PROCESSOR constant.
        return List.of(RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR);
    }
}
