package com.taldezo.iam.system.version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Represents a version of the gateway.
 */
@SuppressFBWarnings(value = "REDOS", justification = "Match of VERSION_PATTERN is never against untrusted input and REDOS is only theoretical.")
public final class GatewayVersion implements Comparable<GatewayVersion> {

    /**
     * Accepts a major number alone, major.minor, or major.minor.patch. A period-separated tag may
     * follow minor or patch; it is matched but never read. Possessive quantifiers keep digit runs
     * from backtracking.
     */
    private static final Pattern VERSION_PATTERN = Pattern
            .compile("(?<major>[0-9]++)(?:\\.(?<minor>[0-9]++)((?:\\.(?<patch>[0-9]++))?(?:\\.(?<prerelasetag>[A-Za-z0-9._-]++))?))?");

    private final int major;

    private final int minor;

    private final int patch;

    public static GatewayVersion create(int major, int minor, int patch) {
        return new GatewayVersion(major, minor, patch);
    }

    /**
     * Constructs an object from the {@code version} string. The version string consist of three numeric parts, separated by periods: "[MAJOR].[MINOR].[PATCH]", for example "8.6.0" or "8.6". Missing
     * tokens default to 0.
     * <p>
     * Examples: "6" -> 6.0.0; "6.1" -> 6.1.0; "6.1.2" -> 6.1.2.
     * <p>
     * A trailing tag after the patch, separated by a period, is ignored. <br>
     * Example: "6.1.2.3-preview-svn236" -> 6.1.2
     *
     * @param version the version string, null for empty
     * @return an {@link Optional} of {@link GatewayVersion}, never null.
     * @throws IllegalArgumentException if the version string does not match the expected pattern
     */
    public static Optional<GatewayVersion> from(String version) {
        // Null or blank means "no version" and is not an error. Any other string that does not
        // match throws.
        if ((version == null) || version.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown version pattern: " + version);
        }

        int major = parse(matcher.group("major"));
        int minor = parse(matcher.group("minor"));
        // Groups that did not take part in the match return null, which parse maps to 0, so "6"
        // becomes 6.0.0. Digit runs beyond the int range throw NumberFormatException.
        int patch = parse(matcher.group("patch"));

        return Optional.of(new GatewayVersion(major, minor, patch));
    }

    private static int parse(String number) {
        if (number == null || number.isBlank()) {
            return 0;
        }
        return Integer.parseInt(number);
    }

    private GatewayVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public int compareTo(GatewayVersion other) {
        // Components are compared numerically one after another, so 8.10.0 sorts after 8.9.0.
        return Comparator.comparingInt((GatewayVersion value) -> value.major).thenComparingInt(value -> value.minor).thenComparingInt(value -> value.patch).compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GatewayVersion that = (GatewayVersion) o;
        return compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        // Always prints three parts, for example from("6") prints "6.0.0".
        return IntStream.of(major, minor, patch).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
