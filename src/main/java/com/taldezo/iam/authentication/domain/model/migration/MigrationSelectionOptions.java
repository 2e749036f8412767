/*
 * Carries the names of selectable migration options, both as step result data and as a key-value
 * map under the "opts" key.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.Set;

import lombok.NonNull;
import lombok.Value;

/**
 * Migration-subflows that are selectable by the user. Lists the available options by their names.
 */
@Value
public class MigrationSelectionOptions implements StepResultDataCollection<String>, Mapifiable {

  private static final String OPTIONS_KEY = "opts";

  @NonNull
  Set<String> options;

  @Override
  public Collection<String> getElements() {
    // Returns the backing set itself, not a copy.
    return options;
  }

  @Override
  public MapifiedValues mapify() {
    // An empty set writes no key at all.
    return MapifiedValuesBuilder.mapifiedValues().putIfNotEmpty(OPTIONS_KEY, options).build();
  }

  public static MigrationSelectionOptions demapify(MapifiedValues values) {
    // Set.copyOf builds an unmodifiable set, so duplicate names in the stored list collapse and a
    // null element throws.
    return new MigrationSelectionOptions(Set.copyOf(values.getList(OPTIONS_KEY)));
  }
}
