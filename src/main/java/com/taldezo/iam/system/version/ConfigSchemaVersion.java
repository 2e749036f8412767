package com.taldezo.iam.system.version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

/**
 * Enumerates the config schema versions. Only the YAML constants are recognized when parsing a version string from a
 * {@code .iamconfig.yaml} file.
 */
public enum ConfigSchemaVersion {
    /**
     * Undefined schema version.
     */
    UNDEFINED_SCHEMA("UNDEFINED"),

    /**
     * The "XML" format version.
     */
    XML_CONFIG_SCHEMA("XML"),

    /**
     * The "iam.taldezo.com/v1" format version.
     */
    YAML_CONFIG_SPEC_8_4("iam.taldezo.com/v1"),

    /**
     * The "iam.taldezo.com/v1.1" format version.
     */
    YAML_CONFIG_SPEC_8_6("iam.taldezo.com/v1.1");

    /**
     * Only these two constants are matched by fromString and isValidVersion, so UNDEFINED_SCHEMA
     * and XML_CONFIG_SCHEMA never come out of parsing. A new YAML version is only recognized once
     * it is listed here.
     */
    private static final List<ConfigSchemaVersion> KNOWN_YAML_SCHEMA_VERSIONS = List.of(YAML_CONFIG_SPEC_8_4, YAML_CONFIG_SPEC_8_6);

    private final String versionString;

    ConfigSchemaVersion(String versionString) {
        this.versionString = versionString;
    }

    /**
     * Returns the schema version for a {@code .iamconfig.yaml} file.
     *
     * @return the schema version for a {@code .iamconfig.yaml} file.
     * @throws IllegalArgumentException throws an exception if the specified input string does not correspond to a known schema version
     */
    public static ConfigSchemaVersion fromString(String versionString) {
        return retrieveMatchingVersion(versionString).orElseThrow(() -> new IllegalArgumentException("Unknown schema version: " + versionString));
    }

    /**
     * Indicates whether the specified string matches a known schema version.
     */
    public static boolean isValidVersion(String versionString) {
        return retrieveMatchingVersion(versionString).isPresent();
    }

    private static Optional<ConfigSchemaVersion> retrieveMatchingVersion(String versionString) {
        // The input is trimmed, then compared exactly and case-sensitively, so "
        // iam.taldezo.com/v1 " yields YAML_CONFIG_SPEC_8_4. A null input throws
        // NullPointerException from trim().
        return KNOWN_YAML_SCHEMA_VERSIONS.stream().filter(knownVersion -> versionString.trim().equals(knownVersion.versionString)).findFirst();
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getVersionString() {
        return versionString;
    }
}
