/*
 * Records a pending user-data edit as a map of attribute values to set and a set of attribute
 * names to remove. addChange, removeValue and mergeWith keep the two collections disjoint, so a
 * name is either changed or removed but never both. addChange and removeValue change this instance
 * in place, while mergeWith builds a new instance and alters neither input. mapify and demapify
 * convert to and from MapifiedValues under the "changes" and "removals" keys.
 */
package com.taldezo.iam.flow.shared.domain.model.step.data;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyMap;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyMap;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.common.domain.service.mapification.Mapifier.getInstance;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("java:S6212")
public class UserDataEditChangeDescription
    implements ChangeDescriptionFlowAttribute<UserDataEditChangeDescription> {

  private static final String CHANGES_KEY = "changes";
  private static final String REMOVALS_KEY = "removals";

  private final Map<String, Object> changes;
  private final Set<String> removals;

  /**
   * Starts with empty mutable collections. Because the constructor is private, instances come only
   * from here, mergeWith or demapify.
   */
  public static UserDataEditChangeDescription createNewChange() {
    return new UserDataEditChangeDescription(new HashMap<>(), new HashSet<>());
  }

  public <T> void addChange(String attributeName, T value) {
    changes.put(attributeName, value);
    // Dropping the name from removals keeps the collections disjoint; for example,
    // removeValue("email") then addChange("email", x) leaves only the change.
    removals.remove(attributeName);
  }

  public void removeValue(String key) {
    changes.remove(key);
    removals.add(key);
  }

  public Map<String, Object> getChanges() {
    // Callers get an immutable copy and cannot alter this state; Map.copyOf throws
    // NullPointerException if any change was added with a null value.
    return Map.copyOf(changes);
  }

  public Set<String> getRemovals() {
    return Set.copyOf(removals);
  }

  @Override
  public UserDataEditChangeDescription mergeWith(UserDataEditChangeDescription newAttribute) {
    Map<String, Object> newChanges = new HashMap<>(changes);
    Set<String> newRemovals = new HashSet<>(removals);

    // Newer changes override older ones and cancel older removals of the same name.
    newChanges.putAll(newAttribute.getChanges());
    newRemovals.removeAll(newAttribute.getChanges().keySet());

    // Newer removals are applied last, so they win over older changes. Example: old {a=1},
    // removals {b}; new {b=2}, removals {a}; the result is changes {b=2}, removals {a}.
    newRemovals.addAll(newAttribute.getRemovals());
    newAttribute.getRemovals().forEach(newChanges::remove);

    return new UserDataEditChangeDescription(newChanges, newRemovals);
  }

  public String description() {
    return "User Data Edit Change";
  }

  public MapifiedValues mapify() {
    return mapifiedValues()
        .put(
            CHANGES_KEY,
            mapifyMap(changes, getInstance()::mapify)
        )
        .put(REMOVALS_KEY, removals.stream().toList())
        .build();
  }

  /**
   * Each change value goes back through the Mapifier, and each removal entry is cast to String.
   */
  public static UserDataEditChangeDescription demapify(MapifiedValues mapified) {
    return new UserDataEditChangeDescription(
        demapifyMap(
            mapified.getValues(CHANGES_KEY).asMap(),
            getInstance()::demapify
        ),
        mapified.demapifySimpleSet(REMOVALS_KEY, String.class::cast)
    );
  }
}
