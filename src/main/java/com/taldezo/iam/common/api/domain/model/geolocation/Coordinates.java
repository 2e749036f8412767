/*
 * Exposes a location's latitude and longitude as plain double values.
 */
package com.taldezo.iam.common.api.domain.model.geolocation;

public interface Coordinates {

    double getLatitude();

    double getLongitude();

}
