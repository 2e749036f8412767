/*
 * Immutable value holding a migration deadline and whether the user may reject or skip the
 * migration. It converts to and from a key-value map under short fixed keys.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

import lombok.Value;

@Value
public class MigrationInfo implements Mapifiable {

  private static final String NOT_AFTER_KEY = "notAfter";
  private static final String REJECTABLE_KEY = "rejectable";
  private static final String SKIPPABLE_KEY = "skippable";

  @Nullable Date notAfter;
  boolean rejectPossible;
  boolean skipPossible;

  @Override
  public MapifiedValues mapify() {
    // The notAfter key is written only when a date is set, while both booleans are always written.
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(NOT_AFTER_KEY, Optional.ofNullable(notAfter).map(MapificationUtils::mapifyDate))
        .put(REJECTABLE_KEY, rejectPossible)
        .put(SKIPPABLE_KEY, skipPossible)
        .build();
  }

  @SuppressWarnings("unused")
  public static MigrationInfo demapify(MapifiedValues values) {
    // An absent notAfter key comes back as null, so a mapify/demapify round trip restores a null
    // deadline as null.
    return new MigrationInfo(
        values.demapifyOptional(NOT_AFTER_KEY, MapificationUtils::demapifyDate).orElse(null),
        values.get(REJECTABLE_KEY),
        values.get(SKIPPABLE_KEY));
  }
}
