/*
 * Settings for a provider that returns the mTAN label kept in the flow session during mTAN number
 * registration, with one switch that controls whether a missing label is an error.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "mTAN Registration Label Provider",
        description = "Provides the mTAN label stored in the flow session for mTAN number registration."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MtanRegistrationLabelProviderConfig implements StringValueProviderConfig {

    /**
     * This is the only property with a getter, which Lombok generates as isMandatory(); when it is
     * true, a null label is documented to cause a runtime exception rather than being returned.
     */
    @Getter
    @BooleanProperty(optional = true, defaultValue = "true",
            description = "<p>If enabled, the value provided is not allowed to be null.</p>\n" +
                    "<p>If this option is enabled and the value is null (e.g. if the there is no mTAN label in the flow session),\n" +
                    "an exception will be thrown at runtime.</p>")
    private boolean mandatory;

}
