/*
 * Declares the configuration plugin for the processor that turns failures of user-identifying
 * steps into a generic AUTHENTICATION_FAILED result, with a display-name constant and one shared
 * instance.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The description states a placement rule that this class does not enforce: in a processor list,
 * this entry must come after the Default Authentication Processor and the User Validity Processor.
 */
@Plugin(
        displayName = "User Enumeration Protection Processor",
        description = "<p>Processor that protects against user enumeration attacks by changing any failure of a user identifying step to a generic AUTHENTICATION_FAILED result.</p>" +
                "<p>To ensure that all failed results are made generic, this processor must be configured <em>after</em> the \"Default Authentication Processor\" and the \"User Validity Processor\".</p>")
@Builder
@NoArgsConstructor
public class UserEnumerationProtectionProcessorConfig implements FlowProcessorConfig {

    public static final String USER_ENUMERATION_PROTECTION_PROCESSOR_DISPLAY_NAME = "User Enumeration Protection Processor";

    public static final UserEnumerationProtectionProcessorConfig USER_ENUMERATION_PROTECTION_PROCESSOR_CONFIG = PluginPropertyBuilderInitializer.builder(UserEnumerationProtectionProcessorConfigBuilder.class)
            .build();
}
