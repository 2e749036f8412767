/*
 * Configures one Boolean context data item: the name comes from a reusable
 * BooleanContextDataItemNameConfig, the column name defaults to that name, and the accessor built
 * from the resolved column reads the value. The read-only flag lives in ContextDataItemConfigBase
 * and is passed up through the builder constructor.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.infrastructure.db.contextdata.BooleanContextDataItemDbAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        description = "Context Data item of type Boolean." +
                "<p>The database column must either be of an integer type (e.g. TINYINT, INTEGER containing either 0 " +
                "or 1) or of a string type (e.g. VARCHAR, CHAR containing either \"0\" or \"1\")" +
                " and the values of this context data item are guaranteed to be of type <code>java.lang.Boolean</code>." +
                " If the persistency has a NULL value or its value does not match the values above, FALSE is assumed.</p>"
)
@NoArgsConstructor
public class BooleanContextDataItemConfig extends ContextDataItemConfigBase implements TypedContextDataItemConfig {

    @PluginProperty(description = "Defines the reusable context data item representing the name and type of a value in the context data.",
            optional = false)
    private BooleanContextDataItemNameConfig contextDataName;

    @StringProperty(description = DATABASE_COLUMN_NAME_DESCRIPTION, exampleValues = {"locked", "valid", "self_registered"},
            optional = true)
    private String databaseColumnName;

    @Override
    public String getContextDataName() {
        // Delegates to the nested name config, so a config built without contextDataName throws
        // NullPointerException here and in every getter that derives from this name.
        return contextDataName.getContextDataName();
    }

    @Override
    public String getDatabaseColumnName() {
        // Only null triggers the fallback: with name "locked" and no column set this returns
        // "locked", with column "is_locked" it returns "is_locked"; an empty string is returned
        // unchanged.
        return Optional.ofNullable(databaseColumnName).orElse(getContextDataName());
    }

    @Override
    public final DatabaseAccessor<Boolean> getDatabaseAccessor() {
        // Creates a new accessor for the resolved column on each call; final keeps subclasses from
        // swapping the accessor type.
        return new BooleanContextDataItemDbAccessor(getDatabaseColumnName());
    }

    @Override
    public Class<?> getContextDataClass() {
        return Boolean.class;
    }

    @Builder
    public BooleanContextDataItemConfig(boolean readonlyOnUpdate, BooleanContextDataItemNameConfig contextDataName,
            String databaseColumnName) {
        // The base class keeps readonlyOnUpdate private, so the builder constructor must hand it
        // to the base all-argument constructor.
        super(readonlyOnUpdate);
        this.contextDataName = contextDataName;
        this.databaseColumnName = databaseColumnName;
    }
}
