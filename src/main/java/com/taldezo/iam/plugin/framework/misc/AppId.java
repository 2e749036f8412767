package com.taldezo.iam.plugin.framework.misc;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Represents an application identifier which enables to further subdivide plugin-specific configurations.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AppId {

    private final String id;

    /**
     * Returns the bare id, so an AppId prints exactly as the string it was built from.
     */
    @Override
    public String toString() {
        return id;
    }

    /**
     * This is the only factory; there is no null check, so appId(null) gives an AppId whose
     * toString returns null.
     */
    public static AppId appId(String id) {
        return new AppId(id);
    }

}
