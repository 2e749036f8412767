/*
 * Holds the settings for a SQL-backed store of the last option a user picked in a selection step:
 * the data source, a query-logging switch and an optional tenant ID. The plugin annotations
 * describe each setting to the configuration framework, and Lombok generates getters for every
 * field, a builder and both constructors. SelectionStepConfig embeds one of these as its optional
 * lastSelectionRepository and reuses the description constant declared here.
 */
package com.taldezo.iam.flow.shared.application.configuration.selection;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Repository that remembers the last selection the user made."
        + " There is only one last selection per step,\nuser and tenant."
        + " If there are multiple selection steps with different step IDs, a user can have multiple\nlast selections.")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class LastSelectionRepositoryConfig {

    // Public so that SelectionStepConfig can use it as the description of its
    // lastSelectionRepository property, keeping both texts identical.
    public static final String LAST_SELECTION_REPOSITORY_DESCRIPTION =
            "A repository which persists the last selection for this step."
                    + " If this repository is configured, a step ID is mandatory as the selection is identified by the step ID"
                    + " among other things. This also means, that the last selection is lost if the step ID is altered.";


    // Required property; the builder does not enforce this, so a builder-made instance can hold
    // null here unless a data source is set.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Must equal the name of the sqlDataSource field; renaming the field without updating this
    // string breaks whatever looks the property up by name.
    @VisibleForTesting
    static final String SQL_DATA_SOURCE_FIELD = "sqlDataSource";

    // The defaultValue applies to framework-loaded configs; a builder-made instance gets the
    // primitive default false unless logQueries(true) is called.
    @BooleanProperty(
            displayName = "Log Queries",
            description = "<p>If enabled, all SQL queries executed on this repository will be written to the module's"
                    + "\ncorresponding log file. This is only effective if the log level is set to at least INFO.</p>"
                    + "\n<p>Warning: query values (including potentially sensitive data) will be logged as well.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // The lookahead makes the literal value no_tenant fail when the regex is matched against the
    // whole input, while a value such as no_tenantA still passes; null stays allowed because the
    // property is optional.
    @StringProperty(
            displayName = "Tenant ID",
            description =
                    "The value which is added to user consents to distinguish between different tenants. The value is"
                            + " also used when retrieving user consents from the persistence. <br/>"
                            + "If no value is configured, then 'no_tenant' is used as value on the database.",
            optional = true,
            maxLength = 50,
            exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Nullable
    private String tenantId;

}
