package com.taldezo.iam.system.version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;

import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains version information of an IAM Airlock version in semantic versioning format such as "6.1-preview", "6.1.2" or "7.0.0-M210". Versions always start with
 * major.minor, optionally followed by a patch number and text-labels. Such labels are e.g. "-preview" or "-preview-svn240" or even "-M210".
 */
@SuppressFBWarnings(value = "REDOS", justification = "Match of VERSION_PATTERN is never against untrusted input and ReDOS is only theoretical.")
public final class IamVersion implements Comparable<IamVersion> {

    // must have 2 numbers for major and minor, everything else is optional
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?<major>\\d+)\\.(?<minor>\\d+)(?:\\.(?<patch>\\d+))?+(?<labels>-[a-zA-Z0-9.-]+)?");

    private final String versionString;

    private final Integer major;

    private final Integer minor;

    private final Integer patch;

    /**
     * Parses a version string and returns a version object.
     */
    public static IamVersion fromString(String version) {
        // isValidVersion rejects null and checks the trimmed input. matches() below must still run
        // so that the named groups can be read.
        if (!isValidVersion(version)) {
            throw new IllegalArgumentException("Unknown version format: " + version);
        }

        // The trimmed string, labels included, is kept as the full version string.
        String versionString = version.trim();
        Matcher match = VERSION_PATTERN.matcher(versionString);
        if (!match.matches()) {
            throw new IllegalStateException();
        }

        // Patch defaults to 0, so "6.1-preview" becomes 6.1.0. Digit runs beyond the int range
        // throw NumberFormatException.
        return new IamVersion(versionString, parseOptionalInteger(match.group("major")).orElseThrow(IllegalStateException::new),
                parseOptionalInteger(match.group("minor")).orElseThrow(IllegalStateException::new), parseOptionalInteger(match.group("patch")).orElse(0));
    }

    /**
     * Checks if a version string has proper syntax
     */
    public static boolean isValidVersion(String version) {
        return version != null && VERSION_PATTERN.matcher(version.trim()).matches();
    }

    /**
     * @return true if the other version have same major and minor number
     */
    public boolean matchesMajorMinorVersionOf(IamVersion version) {
        // The fields are boxed Integers, so equals is needed here. With ==, values outside the
        // small Integer cache would compare as different objects.
        return major.equals(version.major) && minor.equals(version.minor);
    }

    @Override
    public String toString() {
        return toTechnicalVersionString();
    }

    /**
     * Returns the version string containing only major, minor and (non-zero) patch version. The returned version contains neither arbitrary version information nor pre-release information.
     *
     * @return the IAM Airlock version string, for example "8.0" or "8.0.1".
     */
    public String toTechnicalVersionString() {
        StringBuilder builder = new StringBuilder();
        builder.append(major);
        builder.append('.');
        builder.append(minor);
        // A zero patch is left out, so 8.0.0 and 8.0 both render as "8.0".
        if (patch > 0) {
            builder.append('.');
            builder.append(patch);
        }
        return builder.toString();
    }

    /**
     * Returns the full version string including all arbitrary version information.
     *
     * @return the version string, for example "8.4-preview".
     */
    public String toFullVersionString() {
        return versionString;
    }

    /**
     * @return the full major.minor version
     */
    public String toMajorMinor() {
        // Leaves out the patch number even when it is non-zero.
        return major + "." + minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        IamVersion version = (IamVersion) obj;

        // Labels do not take part in equality: "7.0.0-M210" equals "7.0" because both render
        // "7.0". hashCode uses the same string, so the two stay consistent.
        return this.toTechnicalVersionString().equals(version.toTechnicalVersionString());
    }

    @Override
    public int compareTo(@Nonnull IamVersion other) {
        // Labels do not affect ordering, which matches equals. All three fields must be non-null
        // here because they are unboxed.
        return Comparator.comparingInt((IamVersion v) -> v.major).thenComparingInt(v -> v.minor).thenComparingInt(v -> v.patch).compare(this, other);
    }

    @Override
    public int hashCode() {
        return toTechnicalVersionString().hashCode();
    }

    private static Optional<Integer> parseOptionalInteger(String numberString) throws NumberFormatException {
        return (numberString != null && !numberString.isEmpty()) ? Optional.of(Integer.parseInt(numberString)) : Optional.empty();
    }

    /**
     * No validation happens here. Callers must pass non-null numbers, or toTechnicalVersionString
     * and compareTo throw.
     */
    @SuppressFBWarnings(justification = "generated code")
    public IamVersion(String versionString, Integer major, Integer minor, Integer patch) {
        this.versionString = versionString;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }
}
