package com.taldezo.iam.common.api.domain.model.geolocation;

import java.util.Optional;
import java.util.TimeZone;

/**
 * Every part except the log string may be absent, so callers must handle empty Optionals.
 */
public interface Geolocation {

    Optional<Coordinates> getCoordinates();

    Optional<String> getContinentCode();

    Optional<String> getCountryCode();

    Optional<String> getSubdivisionCode();

    Optional<String> getCity();

    // kept as a string since postal code formats differ between countries
    Optional<String> getZip();

    Optional<TimeZone> getTimeZone();

    String toLogString();

}
