package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;

/**
 * This represents a migration subflow "selection option", and how to select it in the backchannel.
 *
 * @see AdvancedMigrationSelectionOptionConfig
 */
public interface MigrationSelectionOptionConfig extends CommonSelectionOptionConfig {
    /**
     * Option names may use only ASCII letters, digits, underscore and hyphen, with at least one
     * character, because they appear in REST paths.
     */
    String OPTION_NAME_PATTERN = "[A-Za-z0-9_-]+";
}
