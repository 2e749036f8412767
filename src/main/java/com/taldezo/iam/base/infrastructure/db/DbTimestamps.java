/*
 * Converts between Instant and LocalDateTime using the JVM's default time zone in both directions,
 * with null-passing variants for nullable values. A value written under one default zone and read
 * under another comes back shifted.
 */
package com.taldezo.iam.base.infrastructure.db;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public final class DbTimestamps {

    public static LocalDateTime now() {
        return ofInstant(Instant.now());
    }

    public static LocalDateTime ofInstant(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    @Nullable
    public static LocalDateTime ofNullableInstant(@Nullable Instant instant) {
        return instant != null ? ofInstant(instant) : null;
    }

    public static Instant toInstant(LocalDateTime localDateTime) {
        // When the local time falls in a daylight-saving overlap, atZone uses the earlier offset.
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    @Nullable
    public static Instant toInstantFromNullable(@Nullable LocalDateTime localDateTime) {
        return localDateTime != null ? toInstant(localDateTime) : null;
    }

    // static helper class
    private DbTimestamps() {
        throw new AssertionError();
    }
}
