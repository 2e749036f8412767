/*
 * Sort keys for chooser entries. Enum comparison follows declaration order, so ADD comes first,
 * then COMMON, then OTHER.
 */
package com.taldezo.iam.plugin.configeditor.data;

public enum EnvironmentSelectionSortOrder {
    ADD_ENVIRONMENT,
    COMMON_ENVIRONMENT,
    OTHER_ENVIRONMENT;
}
