/*
 * Holds a fixed integer that an integer value provider offers unchanged, with Lombok supplying the
 * getter, builder and constructors.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.IntegerValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A {@link IntegerValueProviderConfig configuration} which provides a constant integer value.
 *
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Defines a static integer value to be provided.",
        displayName = "Static Integer Value Provider")
public final class IntegerStaticValueProviderConfig implements IntegerValueProviderConfig {

    /**
     * This is a primitive int, so an instance built without a value holds 0 rather than null, even
     * though the property is marked required.
     */
    @IntegerProperty(description = "The value to be provided.", optional = false)
    private int value;
}
