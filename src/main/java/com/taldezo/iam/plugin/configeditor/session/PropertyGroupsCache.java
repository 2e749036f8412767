/*
 * Stores, per group id, whether a property group was last shown open, for as long as the editor
 * session that resolve binds it to. Callers read isOpen and use their own default when it is
 * empty.
 */
package com.taldezo.iam.plugin.configeditor.session;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers for the editor session which property groups (fold boxes) the user opened or closed,
 * so a plugin shows them the same way when it is selected again.
 */
public final class PropertyGroupsCache {

    private final Map<String, Boolean> openStates = new ConcurrentHashMap<>();

    /**
     * @return the cache of the current editor session
     */
    public static PropertyGroupsCache get() {
        return ConfigEditorSessionAccessor.resolve(PropertyGroupsCache.class);
    }

    public void setOpen(String groupId, boolean open) {
        // A later call for the same id overwrites the earlier state.
        openStates.put(groupId, open);
    }

    /**
     * @return empty when the user has not opened or closed the group yet
     */
    public Optional<Boolean> isOpen(String groupId) {
        return Optional.ofNullable(openStates.get(groupId));
    }
}
