/*
 * Shared base for context data item configs that stores the read-only-on-update flag and exposes
 * the column-name property key and description that subclasses reuse in their annotations.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public abstract class ContextDataItemConfigBase implements ContextDataItemConfig {
    /**
     * Matches the databaseColumnName field name used in the subclasses, so renaming that field
     * means changing this key too.
     */
    public static final String DATABASE_COLUMN_NAME_PROPERTY = "databaseColumnName";
    public static final String DATABASE_COLUMN_NAME_DESCRIPTION = "The name of the database column to load into the context data in case it differs from the Context Data Name.";

    @BooleanProperty(description = "If enabled, this context data field is treated readonly during updates of the user data." +
            " However, the field will still be persisted while inserting the user.",
            defaultValue = "false", optional = true)
    private boolean readonlyOnUpdate;

    @Override
    public boolean isReadonlyOnUpdate() {
        return readonlyOnUpdate;
    }
}
