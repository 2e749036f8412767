/*
 * Maps an identifier string to one of two YAML document kinds, a main configuration or a snippet,
 * and exposes each kind's identifier for the reverse direction.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Represents the type of a YAML document, i.e. either a main IdP configuration or a snippet.
 */
public enum YamlDocumentType {
    MAIN_DOCUMENT("IamConfig"),
    SNIPPET_DOCUMENT("IamSnippet");

    private final String identifier;

    /**
     * Scans values() in order using exact, case-sensitive String.equals, so "iamconfig" is
     * rejected; null or any unmatched value ends in IllegalArgumentException rather than returning
     * null.
     */
    public static YamlDocumentType fromIdentifier(String value) {
        for (YamlDocumentType docType : values()) {
            if (docType.getIdentifier().equals(value)) {
                return docType;
            }
        }
        throw new IllegalArgumentException("Unknown document type: " + value);
    }

    @SuppressFBWarnings(justification = "generated code")
    YamlDocumentType(final String identifier) {
        this.identifier = identifier;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getIdentifier() {
        return identifier;
    }
}
