/*
 * Plugin configuration naming a red flag that one step raises for a later step to handle.
 * toRedFlag converts the configured name into the domain RedFlag, and Lombok supplies the getters,
 * builder, constructors and name-based equality.
 */
package com.taldezo.iam.flow.application.configuration.redflag;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "A step can raise a red flag to signal to a later step that some action must be performed before the flow can succeed." +
                "<p>Example: the password check step raises a red flag if a mandatory password change must be performed. " +
                "A step later in the flow requires the user to change his password if this red flag is raised. " +
                "If no subsequent step handles the red flag, the flow fails.</p>",
        displayName = "Red Flag")
@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class RedFlagConfigImpl implements RedFlagConfig {

    @StringProperty(description = "The name of the red flag.", optional = false)
    private String name;

    /**
     * Reads the name through the getter and returns a new RedFlag on each call. Two configs with
     * the same name are equal and yield flags built from the same name.
     */
    @Override
    public RedFlag toRedFlag() {
        return new RedFlag(getName());
    }

}
