package com.taldezo.iam.base.infrastructure.db;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Optional;

public final class DbInstantConverter {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    /**
     * {@link Instant#MAX} exceeds the maximum value of a long in nano-seconds. This constant holds the Instant, where
     * {@code Long.MAX_VALUE} are nano-seconds after the EPOCH. Only {@link Instant instants} up to this one can be
     * converted with {@link #toNanoSecondsSinceEpoch(Instant)} without resulting in overflows.
     */
    static final Instant MAX_CONVERTIBLE_INSTANT = Instant.ofEpochSecond(
            Math.floorDiv(Long.MAX_VALUE, NANOS_PER_SECOND), Math.floorMod(Long.MAX_VALUE, NANOS_PER_SECOND));
    /**
     * {@link Instant#MIN} exceeds the minimum value of a long in nano-seconds. This constant holds the Instant, where
     * {@code Long.MIN_VALUE} are nano-seconds after the EPOCH. Only {@link Instant instants} from this one on can be
     * converted with {@link #toNanoSecondsSinceEpoch(Instant)} without resulting in overflows.
     */
    static final Instant MIN_CONVERTIBLE_INSTANT = Instant.ofEpochSecond(
            Math.floorDiv(Long.MIN_VALUE, NANOS_PER_SECOND), Math.floorMod(Long.MIN_VALUE, NANOS_PER_SECOND));

    // static utility class
    private DbInstantConverter() {
        throw new AssertionError("factory class");
    }

    /**
     * Returns an {@link Instant instant} for a DateTime/Timestamp. A DateTime/Timestamp is persisted with nano-second
     * precision.
     *
     * @param nanoSecondsSinceEpoch nanoSecondsSinceEpoch
     * @return Returns an Instant representing the nanoSecondsSinceEpoch
     */
    public static Instant toInstant(long nanoSecondsSinceEpoch) {
        // floorDiv and floorMod keep the nano adjustment within 0..999999999 for negative input.
        // Example: -1 ns gives second -1 and 999999999 nanos.
        long epochSeconds = Math.floorDiv(nanoSecondsSinceEpoch, NANOS_PER_SECOND);
        long nanoAdjustment = Math.floorMod(nanoSecondsSinceEpoch, NANOS_PER_SECOND);
        return Instant.ofEpochSecond(epochSeconds, nanoAdjustment);
    }

    public static Optional<Instant> toInstant(Optional<Long> nanoSecondsSinceEpoch) {
        return nanoSecondsSinceEpoch.map(DbInstantConverter::toInstant);
    }

    /**
     * @param instant instant
     * @return Return nano-seconds since EPOCH of given instant
     */
    public static long toNanoSecondsSinceEpoch(Instant instant) {
        // An instant outside the range fails with IllegalArgumentException.
        Preconditions.checkArgument(
                !instant.isBefore(MIN_CONVERTIBLE_INSTANT) && !instant.isAfter(MAX_CONVERTIBLE_INSTANT),
                String.format(
                        "The instant '%s' cannot be converted to a long, since its number of nano-seconds since EPOCH"
                                + " would overflow. The instant to be converted needs to be within (inclusive) '%s' and '%s'. ",
                        instant, MIN_CONVERTIBLE_INSTANT, MAX_CONVERTIBLE_INSTANT));

        if (instant.getEpochSecond() >= 0) {
            return toNanos(instant.getEpochSecond(), instant.getNano());
        }
        // For negative seconds, seconds times 1e9 alone would overflow at the lower bound.
        // Shifting up one second and making the nanos negative avoids this: -9223372036e9 +
        // (145224192 - 1e9) = Long.MIN_VALUE. Example: -1 ns gives 0 * 1e9 + (999999999 - 1e9) =
        // -1.
        return toNanos(instant.getEpochSecond() + 1, instant.getNano() - NANOS_PER_SECOND);
    }

    private static long toNanos(long numberOfSeconds, long numberOfNanoSeconds) {
        // Exact arithmetic throws ArithmeticException instead of wrapping around.
        return Math.addExact(Math.multiplyExact(numberOfSeconds, NANOS_PER_SECOND), numberOfNanoSeconds);
    }

    public static Optional<Long> toNanoSecondsSinceEpoch(Optional<Instant> instant) {
        return instant.map(DbInstantConverter::toNanoSecondsSinceEpoch);
    }
}
