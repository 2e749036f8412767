/*
 * Lombok @Value makes both doubles private final fields and adds getters, equals and hashCode.
 */
package com.taldezo.iam.common.domain.model.geolocation;

import com.taldezo.iam.common.api.domain.model.geolocation.Coordinates;

import lombok.Value;

/** Immutable {@link Coordinates} implementation. */
@Value
public class CoordinatesImpl implements Coordinates {

  double latitude;

  double longitude;
}
