/*
 * Per-session state for the migration selection step: the offered options and whether skipping or
 * rejecting is allowed. It converts to and from a key-value map using the public key constants.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.application.configuration.selection.step.OptionMapificationUtil;

import java.util.Collection;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stores information about the offered migration options associated with a flow-engine session.
 */
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public final class MigrationSelectionStepSession implements StepSession {

  public static final String IS_SKIP_POSSIBLE_KEY = "isSkipPossible";
  public static final String IS_REJECT_POSSIBLE_KEY = "isRejectPossible";
  public static final String MIGRATION_OPTIONS_KEY = "migrationOptions";

  /** Whether the user may skip the migration */
  @Getter @Setter private boolean isSkipPossible;

  /**
   * Whether the user may reject the migration; Lombok exposes isRejectPossible() and
   * setRejectPossible().
   */
  @Getter @Setter private boolean isRejectPossible;

  /**
   * Starts as an empty set, so a fresh session never returns null options.
   */
  @Getter private Set<Option> migrationOptions = Set.of();

  public void setOptions(Collection<Option> options) {
    // Set.copyOf makes an unmodifiable copy, collapses duplicate options and throws on a null
    // element.
    this.migrationOptions = Set.copyOf(options);
  }

  @Override
  public MapifiedValues mapify() {
    // Options are omitted when empty, while both flags are always written.
    return MapifiedValuesBuilder.mapifiedValues()
        .put(IS_SKIP_POSSIBLE_KEY, isSkipPossible)
        .put(IS_REJECT_POSSIBLE_KEY, isRejectPossible)
        .putIfNotEmpty(MIGRATION_OPTIONS_KEY,
            MapificationUtils.mapifyCollection(migrationOptions, OptionMapificationUtil::mapify))
        .build();
  }

  public static MigrationSelectionStepSession demapify(MapifiedValues values) {
    // The private all-args constructor takes fields in declaration order (skip, reject, options),
    // so reordering the fields would swap these arguments.
    return new MigrationSelectionStepSession(
        values.get(IS_SKIP_POSSIBLE_KEY),
        values.get(IS_REJECT_POSSIBLE_KEY),
        values.demapifySet(MIGRATION_OPTIONS_KEY, OptionMapificationUtil::demapify));
  }
}
