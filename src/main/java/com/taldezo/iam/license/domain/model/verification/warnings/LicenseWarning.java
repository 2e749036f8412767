/*
 * Base value for license warnings: an id that callers can match on, a severity, a readable text
 * and a map of the values the text mentions. SystemLicenseVerifier creates the expiry warning
 * directly with LICENSE_EXPIRES_SOON, and UserCountWarning supplies the two user count ids.
 */
package com.taldezo.iam.license.domain.model.verification.warnings;

import java.util.Map;

/**
 * A finding that does not stop the system, but that an administrator should act on. The
 * arguments hold the values the text refers to (numbers, dates).
 */
public class LicenseWarning {

    public enum Severity {
        LOW, MEDIUM, HIGH
    }

    public static final String LICENSE_EXPIRES_SOON = "LICENSE_EXPIRES_SOON";

    private final String id;
    private final Severity severity;
    private final String text;
    private final Map<String, Object> arguments;

    public LicenseWarning(String id, Severity severity, String text, Map<String, Object> arguments) {
        this.id = id;
        this.severity = severity;
        this.text = text;
        // Map.copyOf makes the arguments unmodifiable and rejects null keys and values, so every
        // argument must be set.
        this.arguments = Map.copyOf(arguments);
    }

    public String getId() {
        return id;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getText() {
        return text;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return severity + " " + id + ": " + text;
    }
}
