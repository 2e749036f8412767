/*
 * Reusable plugin configuration naming a date-and-time context data field;
 * DateAndTimeContextDataItemConfig embeds it and takes from it the context data name and, when no
 * column is given, the database column name.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Context Data item of type Date and Time (a moment in time without timezone information).",
        displayName = "Date And Time Context Data Item Name"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class DateAndTimeContextDataItemNameConfig implements ContextDataItemNameConfig {

    @StringProperty(description = "The name of the context data field under which the date value is stored.",
            exampleValues = {"self_registration_date", "auth_migration_date"}, optional = false)
    private String contextDataName;

    @Override
    public String getContextDataName() {
        // Returns the name as set, or null for a config made with the empty constructor.
        return contextDataName;
    }
}
