/*
 * Immutable lifetime length that can only hold a positive whole-second duration. TagLifetime adds
 * it to a tag's issue time.
 */
package com.taldezo.iam.flow.domain.model.tag;

import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.time.DurationFormatUtils;

@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
public final class TagLifetimeLength {

  private final Duration duration;

  private TagLifetimeLength(Duration duration) {
    if (!isValid(duration)) {
      throw new IllegalArgumentException("duration must be present and greater zero");
    }
    this.duration = duration;
  }

  public static TagLifetimeLength tagLifetimeLength(Duration duration) {
    return new TagLifetimeLength(duration);
  }

  public static boolean isValid(Duration duration) {
    // Sub-second and negative durations fail here. For example, 900 ms gives getSeconds() 0.
    return duration != null && duration.getSeconds() > 0;
  }

  @Override
  public String toString() {
    // Printed as zero-padded hours, minutes and seconds, for example 01:30:00 for 90 minutes.
    return DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss", true);
  }
}
