/*
 * Selects the list element to delete either by index or by string value; records of different
 * kinds are never equal.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.property;

public sealed interface ConfigDeletionTarget permits ConfigDeletionTarget.ConfigByIndex, ConfigDeletionTarget.ConfigByValue {

    record ConfigByIndex(int index) implements ConfigDeletionTarget {
    }

    record ConfigByValue(String value) implements ConfigDeletionTarget {
    }
}
