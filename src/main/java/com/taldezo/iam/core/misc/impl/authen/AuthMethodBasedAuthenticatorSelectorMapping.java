/*
 * Holds one configured pairing of an authentication method identifier with the second-step
 * authenticator that handles it. The pairing can be filled by the plugin framework through the
 * annotated fields, by the two-argument constructor, or by the nested builder. Getters return both
 * values unchanged, and the package-private setters are meant for tests.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@Plugin(displayName = "Authentication Method Identifier Mapping", description = "Maps authentication method identifiers to authenticators.")
public final class AuthMethodBasedAuthenticatorSelectorMapping {
    /**
     * Required identifier that is matched against the method value stored for a user. The
     * suggested values are only offered as choices; nothing here checks the value, so any other
     * string is kept as given.
     */
    @StringProperty(description = "Authentication method identifier. "
        + "Corresponds to the \"authentication method\" value stored in the user directory or database.", optional = false,
        suggestedValues = {"AIRLOCK_2FA", "CRONTO", "EMAILOTP", "FIDO", "MATRIX", "MTAN", "OATH_OTP", "OTP", "PASSWORD"})
    private String authMethodIdentifier;

    /**
     * Holds the exact name of the field above as text, so renaming authMethodIdentifier means
     * updating this constant too.
     */
    @VisibleForTesting
    static final String AUTH_METHOD_IDENTIFIER_FIELD = "authMethodIdentifier";

    @PluginProperty(description = "The authenticator to use for the identifier.", optional = false)
    private SecondAuthenticationStep authenticator;

    /**
     * Same rule for the authenticator field: this string must stay equal to the field's name.
     */
    static final String AUTHENTICATOR_FIELD = "authenticator";

    public String getAuthMethodIdentifier() {
        return authMethodIdentifier;
    }

    public SecondAuthenticationStep getAuthenticator() {
        return authenticator;
    }

    /**
     * Package-private so tests can set the identifier after no-arg construction without going
     * through the builder.
     */
    @VisibleForTesting
    void setAuthMethodIdentifier(final String authMethodIdentifier) {
        this.authMethodIdentifier = authMethodIdentifier;
    }

    @VisibleForTesting
    void setAuthenticator(final SecondAuthenticationStep authenticator) {
        this.authenticator = authenticator;
    }


    // generated code


    @SuppressFBWarnings(justification = "generated code")
    public static AuthMethodBasedAuthenticatorSelectorMappingBuilder builder() {
        return new AuthMethodBasedAuthenticatorSelectorMappingBuilder();
    }


    /**
     * Leaves both fields null until the plugin framework, the setters or the other constructor
     * assign them.
     */
    @SuppressFBWarnings(justification = "generated code")
    public AuthMethodBasedAuthenticatorSelectorMapping() {
    }


    @SuppressFBWarnings(justification = "generated code")
    public AuthMethodBasedAuthenticatorSelectorMapping(String authMethodIdentifier, SecondAuthenticationStep authenticator) {
        this.authMethodIdentifier = authMethodIdentifier;
        this.authenticator = authenticator;
    }


    /**
     * Collects values through chained setters that each return this builder. Calling build with a
     * value still unset gives a mapping holding null for it.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class AuthMethodBasedAuthenticatorSelectorMappingBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private String authMethodIdentifier;
        @SuppressFBWarnings(justification = "generated code")
        private SecondAuthenticationStep authenticator;


        @SuppressFBWarnings(justification = "generated code")
        AuthMethodBasedAuthenticatorSelectorMappingBuilder() {
        }


        @SuppressFBWarnings(justification = "generated code")
        public AuthMethodBasedAuthenticatorSelectorMappingBuilder authMethodIdentifier(String authMethodIdentifier) {
            this.authMethodIdentifier = authMethodIdentifier;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public AuthMethodBasedAuthenticatorSelectorMappingBuilder authenticator(SecondAuthenticationStep authenticator) {
            this.authenticator = authenticator;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public AuthMethodBasedAuthenticatorSelectorMapping build() {
            // Each call makes a new mapping from the builder's current values, so the builder can
            // be reused and later changes don't reach mappings already built.
            return new AuthMethodBasedAuthenticatorSelectorMapping(authMethodIdentifier, authenticator);
        }


        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "AuthMethodBasedAuthenticatorSelectorMapping.AuthMethodBasedAuthenticatorSelectorMappingBuilder(authMethodIdentifier="
                + authMethodIdentifier + ", authenticator=" + authenticator + ")";
        }
    }
}
