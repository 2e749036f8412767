/*
 * Field-less marker type whose only content is its Jackson type name. Lombok's generated equals
 * treats any two instances as equal.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The private constructor prevents other code from creating instances with new.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@JsonTypeName(MigrationSelectionOptionsData.MIGRATION_SELECTION_OPTION_TYPE)
public final class MigrationSelectionOptionsData {
    public static final String MIGRATION_SELECTION_OPTION_TYPE = "authentication.migration.option";
}
