/*
 * Configures one date-and-time context data item: the name comes from a reusable
 * DateAndTimeContextDataItemNameConfig, the column name defaults to that name, and the accessor is
 * built from the resolved column. Values are typed as java.util.Date, and the read-only flag is
 * kept by ContextDataItemConfigBase.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.DateAndTimeContextDataItemDbAccessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.Optional;

@Plugin(
        description = "Context Data item of type Date and Time without time zone information (corresponds to java.util.Date)." +
                "<p>The database column must be of a date with time type (e.g. DATETIME (TIMESTAMP on Oracle))" +
                " and the values of this context data item are guaranteed to be of type <code>java.util.Date</code>.</p>"
)
@NoArgsConstructor
public class DateAndTimeContextDataItemConfig extends ContextDataItemConfigBase implements TypedContextDataItemConfig {

    @PluginProperty(description = "Defines the reusable context data item representing the name and type of a value in the context data.", optional = false)
    private DateAndTimeContextDataItemNameConfig contextDataName;

    @StringProperty(description = DATABASE_COLUMN_NAME_DESCRIPTION, exampleValues = {"self_registration_date", "auth_migration_date"},
            optional = true)
    private String databaseColumnName;

    @Override
    public String getContextDataName() {
        // Throws NullPointerException when the config was built without a name object, which also
        // breaks the column and accessor getters.
        return contextDataName.getContextDataName();
    }

    @Override
    public String getDatabaseColumnName() {
        // With name "self_registration_date" and no column set this returns that name; only null,
        // not an empty string, falls back.
        return Optional.ofNullable(databaseColumnName).orElse(getContextDataName());
    }

    @Override
    public final DatabaseAccessor<Date> getDatabaseAccessor() {
        // Builds a fresh accessor for the resolved column on every call; final keeps subclasses
        // from replacing it.
        return new DateAndTimeContextDataItemDbAccessor(getDatabaseColumnName());
    }

    @Override
    public Class<?> getContextDataClass() {
        return Date.class;
    }

    @Builder
    public DateAndTimeContextDataItemConfig(boolean readonlyOnUpdate,
            DateAndTimeContextDataItemNameConfig contextDataName, String databaseColumnName) {
        // Passes the flag to the base constructor, since the base field is private.
        super(readonlyOnUpdate);
        this.contextDataName = contextDataName;
        this.databaseColumnName = databaseColumnName;
    }
}
