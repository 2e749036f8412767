/*
 * Configures the red flag raised when a mandatory password change is required, holding only the
 * flag's name, which is also the sole input to Lombok's equals and hashCode. toRedFlag turns that
 * name into a RedFlag.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Configuration for the mandatory password change red flag.
 */
@Plugin(displayName = "Mandatory Password Change Red Flag",
        description = "Red Flag for mandatory password change. "
                + "Typically raised by a 'password check step' and handled by a 'mandatory password change step'.")
@EqualsAndHashCode
@lombok.Builder
@AllArgsConstructor
@NoArgsConstructor
public final class MandatoryPasswordChangeRedFlagConfig implements RedFlagConfig {

    @StringProperty(defaultValue = "MANDATORY_PASSWORD_CHANGE",
            optional = true,
            description = "The name of the red flag.")
    private String name;

    @Override
    public RedFlag toRedFlag() {
        // Builds a fresh RedFlag from the name on each call; a null name, as from a builder given
        // none, is passed through unchanged.
        return new RedFlag(getName());
    }

    public String getName() {
        return name;
    }
}
