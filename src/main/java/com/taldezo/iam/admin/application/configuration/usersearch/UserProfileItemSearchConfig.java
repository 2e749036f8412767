package com.taldezo.iam.admin.application.configuration.usersearch;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Configuration of user profile search item. The property name must refer a configured User Profile Item of the
 * user list.<br>
 * <b>Note:</b> Currently only string and list items are supported by the search.
 */
@Plugin(
        description = "Configuration of user profile search item."
                + " The property name must refer a configured User Profile Item of the user list."
                + "<p><b>Note:</b> Currently only string and list items are supported by the search.</p>"
)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class UserProfileItemSearchConfig {

    /**
     * Must match the name of a configured User Profile Item of the user list; only string and list
     * items can be searched.
     */
    @StringProperty(description = "Name of the context-data field in which the value is stored.", optional = false,
            exampleValues = {"surname", "givenname", "email", "mtan_number"})
    @Getter
    private String propertyName;

    /**
     * The true default comes from the plugin configuration; the builder and the no-arg constructor
     * leave this primitive false.
     */
    @BooleanProperty(description = "Enables the profile item search to be active by default.", optional = true,
            defaultValue = "true")
    @Getter
    private boolean enabledByDefault;
}
