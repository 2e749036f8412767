/*
 * Tracks a session's tag changes against a fixed set of initial tag names. Additions and removals
 * are kept as pending sets that cancel each other by name, so the later call wins. getAllTagNames
 * merges the initial names with those pending changes, and updateUsedInitialTags records which
 * initial names were used. Every getter returns an unmodifiable copy.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class FlowSessionTags {

  private final Set<TagName> initialTags;
  private final Set<TagName> usedInitialTags = new HashSet<>();
  private final Set<Tag> tagsToAdd = new HashSet<>();
  private final Set<TagName> tagsToRemove = new HashSet<>();

  public FlowSessionTags(Collection<TagName> initialTags) {
    // Copied so that later changes to the caller's collection have no effect; Set.copyOf rejects
    // null elements.
    this.initialTags = Set.copyOf(initialTags);
  }

  public void addTags(Set<Tag> obtainedTags) {
    tagsToAdd.addAll(obtainedTags);
    Set<TagName> obtainedTagNames = obtainedTags.stream().map(Tag::name).collect(Collectors.toSet());
    // Re-adding a name withdraws any pending removal of it. For example, removeTags({b}) followed
    // by addTags({b}) leaves b only in tagsToAdd.
    tagsToRemove.removeIf(obtainedTagNames::contains);
  }

  public Set<Tag> getTagsToAdd() {
    return Set.copyOf(tagsToAdd);
  }

  public void removeTags(Set<TagName> removedTags) {
    tagsToRemove.addAll(removedTags);
    // Pending additions with a removed name are dropped. Removed names need not be initial ones.
    tagsToAdd.removeIf(tagToAdd -> removedTags.contains(tagToAdd.name()));
  }

  public Set<TagName> getTagsToRemove() {
    return Set.copyOf(tagsToRemove);
  }

  public Set<TagName> getAllTagNames() {
    // Computed as (initial minus removed) plus the names of added tags. For example, initial
    // {a,b}, remove {b} and add c gives {a,c}.
    return Set.copyOf(Sets.union(Sets.difference(initialTags, tagsToRemove), Tag.tagNamesOf(tagsToAdd)));
  }

  public Set<TagName> getUsedInitialTagNames() {
    return Set.copyOf(usedInitialTags);
  }

  public Set<TagName> getInitialTagNames() {
    return Set.copyOf(initialTags);
  }

  public void updateUsedInitialTags(Set<TagName> usedTags) {
    // Only names that are also initial are recorded, so used names outside the initial set are
    // ignored.
    Sets.SetView<TagName> initialTagsToAdd = Sets.intersection(initialTags, usedTags);
    usedInitialTags.addAll(initialTagsToAdd);
  }

  /**
   * initialTags is kept; only the pending changes and the used names are cleared.
   */
  public void destroy() {
    tagsToAdd.clear();
    tagsToRemove.clear();
    usedInitialTags.clear();
  }
}
