/*
 * Holds a fixed string that is offered in four provider roles: string value, user profile value,
 * user information, and username to propagate. Lombok writes the builder and constructors. The
 * getter is written by hand so that an unset value reads as an empty string instead of null.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UserInformationProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * A {@link StringValueProviderConfig configuration} which provides a constant string value.
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Defines a static string value to be provided.",
        displayName = "Static String Value Provider")
public final class StringStaticValueProviderConfig implements StringValueProviderConfig, UserProfileValueProviderConfig,
        UserInformationProviderConfig, UsernameToPropagateProviderConfig {

    /**
     * This setting is optional and may stay null, so read it through getValue rather than directly
     * from the field.
     */
    @StringProperty(description = "<p>The value to be provided.</p>\n"
            + "<p>If this field is not configured, the provided value will be an empty string.</p>",
            optional = true)
    private String value;

    /**
     * @return Returns value if set and empty string otherwise.
     */
    public String getValue() {
        // For example, a builder call that sets no value stores null and this returns an empty
        // string, while a configured "abc" is returned as "abc".
        return Optional.ofNullable(value).orElse("");
    }
}
