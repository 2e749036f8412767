/*
 * Configures the processor that checks before and after each step that the user is valid, enabled
 * and unlocked. It has one property: the lock reasons that still let a locked user finish the
 * flow. The shared default instance comes from the framework builder and sets no lock reasons
 * itself.
 */
package com.taldezo.iam.flow.shared.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

@Getter
@Plugin(
        displayName = UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_DISPLAY_NAME,
        description = """
Processor that checks if a user is valid, enabled and unlocked before and after every step.
Users that do not fulfill these requirements are logged out (session termination)."""
)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public class UserValidityProcessorConfig implements FlowProcessorConfig {

    public static final String USER_VALIDITY_PROCESSOR_DISPLAY_NAME = "User Validity Processor";

    public static final UserValidityProcessorConfig USER_VALIDITY_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(UserValidityProcessorConfig.UserValidityProcessorConfigBuilder.class).build();

    /**
     * When present, the list needs at least one entry and no duplicates, but optional = true lets
     * it be left out. For example, listing LockReason.SelfLockout lets a self-locked user finish
     * the flow, while any other lock reason ends the session at once.
     */
    @StringListProperty(unique = true, minElements = 1,
            description = """
List of lock reasons that still <em>allow</em> the user to complete the flow,
but once the flow is completed, the session is terminated.
<p>Locked users with any lock reason not listed here are logged out immediately.</p>""",
            exampleElements = {"LockReason.SelfLockout"}, optional = true)
    List<String> allowedLockReasons;
}
