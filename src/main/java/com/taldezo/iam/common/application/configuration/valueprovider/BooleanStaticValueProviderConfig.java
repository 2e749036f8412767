/*
 * Describes a value provider whose boolean comes straight from configuration; Lombok supplies the
 * no-argument, all-argument and builder constructors.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.BooleanValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Static Boolean Value Provider", description = "Defines a static boolean value to be provided.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class BooleanStaticValueProviderConfig implements BooleanValueProviderConfig {
    /**
     * Required property; as a primitive it is false after the no-argument constructor, so an
     * instance built without setting it yields false.
     */
    @Getter
    @BooleanProperty(
            optional = false, description = "The value to be provided. If the checkox is ticked, 'true' is provided. " +
            "Otherwise, 'false' is provided.")
    private boolean value;
}
