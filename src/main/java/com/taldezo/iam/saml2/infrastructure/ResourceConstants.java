package com.taldezo.iam.saml2.infrastructure;

/**
 * Global SAML 2.0 related constants defined in the infrastructure layer.
 */
public final class ResourceConstants {
    public static final String META_ALIAS_PARAMETER = "metaAlias";
    /**
     * Allows 2 to 100 characters, and the first must be a letter or digit.
     */
    public static final String META_ALIAS_PATTERN = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}";

    private ResourceConstants() {
    }
}
