/*
 * Holds geolocation parts that may each be null and exposes them as Optionals. The time zone is
 * stored as an ID string and resolved on each read. Lombok's equals, hashCode and toString use the
 * raw fields, while toLogString prints "<unknown>" for each missing part.
 */
package com.taldezo.iam.common.domain.model.geolocation;

import com.taldezo.iam.common.api.domain.model.geolocation.Coordinates;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.google.common.base.MoreObjects;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.TimeZone;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** {@link Geolocation} implementation whose parts are all optional. */
@Builder
@EqualsAndHashCode(doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public class GeolocationImpl implements Geolocation {

  @Nullable private final String continentCode;
  @Nullable private final String countryCode;
  @Nullable private final String subdivisionCode;
  @Nullable private final String city;
  @Nullable private final String zip;
  @Nullable private final Coordinates coordinates;
  /**
   * Kept as an ID string and turned into a TimeZone only inside getTimeZone.
   */
  @Nullable private final String timeZoneId;

  @Override
  public Optional<Coordinates> getCoordinates() {
    return Optional.ofNullable(coordinates);
  }

  @Override
  public Optional<String> getContinentCode() {
    return Optional.ofNullable(continentCode);
  }

  @Override
  public Optional<String> getCountryCode() {
    return Optional.ofNullable(countryCode);
  }

  @Override
  public Optional<String> getSubdivisionCode() {
    return Optional.ofNullable(subdivisionCode);
  }

  @Override
  public Optional<String> getCity() {
    return Optional.ofNullable(city);
  }

  @Override
  public Optional<String> getZip() {
    return Optional.ofNullable(zip);
  }

  @Override
  public Optional<TimeZone> getTimeZone() {
    if (timeZoneId == null) {
      return Optional.empty();
    }
    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize. So a present but
    // unknown ID yields GMT rather than an empty result.
    return Optional.of(TimeZone.getTimeZone(timeZoneId));
  }

  @Override
  public String toLogString() {
    // Latitude and longitude are turned into strings so that missing coordinates can use the same
    // placeholder. With no coordinates, both print as <unknown>.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("continentCode", unknownIfNull(continentCode))
        .append("countryCode", unknownIfNull(countryCode))
        .append("subdivisionCode", unknownIfNull(subdivisionCode))
        .append("city", unknownIfNull(city))
        .append("zip", unknownIfNull(zip))
        .append(
            "latitude",
            unknownIfNull(
                getCoordinates()
                    .map(Coordinates::getLatitude)
                    .map(Object::toString)
                    .orElse(null)))
        .append(
            "longitude",
            unknownIfNull(
                getCoordinates()
                    .map(Coordinates::getLongitude)
                    .map(Object::toString)
                    .orElse(null)))
        .append("timezone", unknownIfNull(timeZoneId))
        .toString();
  }

  private String unknownIfNull(final String value) {
    // The placeholder replaces only null; an empty string is printed as is.
    return MoreObjects.firstNonNull(value, "<unknown>");
  }
}
