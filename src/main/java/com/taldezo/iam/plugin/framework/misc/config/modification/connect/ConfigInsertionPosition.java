/*
 * A closed set of four ways to place a new list element: at a numeric index, before or after a
 * named plugin, or at the end; the records compare by their components.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.connect;

public sealed interface ConfigInsertionPosition
        permits ConfigInsertionPosition.ConfigAtIndex, ConfigInsertionPosition.ConfigBefore, ConfigInsertionPosition.ConfigAfter, ConfigInsertionPosition.ConfigAtEnd {
    record ConfigAtIndex(int index) implements ConfigInsertionPosition {
    }

    record ConfigBefore(String plugin) implements ConfigInsertionPosition {
    }

    record ConfigAfter(String plugin) implements ConfigInsertionPosition {
    }

    record ConfigAtEnd() implements ConfigInsertionPosition {
    }
}
