/*
 * Holds a set of tag names and answers presence checks for them, passing every checked name to a
 * consumer before answering. The two factories supply either the caller's consumer or one that
 * ignores each name.
 */
package com.taldezo.iam.flow.api.domain.model.tag;

import java.util.Set;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CurrentFlowTags {
    private final Set<TagName> currentTagNames;
    private final Consumer<TagName> usageUpdater;

    public static CurrentFlowTags currentFlowTags(Set<TagName> currentTagNames, Consumer<TagName> usageUpdater) {
        return new CurrentFlowTags(currentTagNames, usageUpdater);
    }

    public static CurrentFlowTags currentFlowTagsWithoutUpdater(Set<TagName> currentTagNames) {
        return currentFlowTags(currentTagNames, tag -> {});
    }

    public Set<TagName> getCurrentTagNames() {
        // Set.copyOf returns an unmodifiable copy, so callers cannot change the held set through
        // it.
        return Set.copyOf(currentTagNames);
    }

    public boolean checkTagPresent(TagName tagName) {
        // The updater runs for every queried name, whether or not it turns out to be present.
        usageUpdater.accept(tagName);
        return currentTagNames.contains(tagName);
    }
}
