/*
 * Base for provider configurations that carry an optional idle timeout and lifetime in whole
 * seconds. Both are declared as plugin integer properties with a minimum of 1. The base class
 * exposes them as typed durations wrapped in Optional.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.time.Duration;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public abstract class WafCredentialProviderTimeouts {
    /**
     * Protected constants for subclasses: credential names made of one or more letters, digits,
     * underscores, dots or hyphens, at most 50 characters.
     */
    protected static final String ALLOWED_WAF_CREDENTIAL_PATTERN = "[a-zA-Z0-9_.\\-]+";
    protected static final int MAX_WAF_CREDENTIAL_LENGTH = 50;
    /**
     * A null value means the property was not configured.
     */
    @IntegerProperty(
        displayName = "Idle Timeout [s]",
        description = "The WAF credential's idle timeout in seconds. The credential will be removed after the WAF session"
            + " has been idle for this duration.",
        optional = true,
        minValue = 1,
        exampleValues = { 60, 5 * 60, 60 * 60 })
    private Integer idleTimeout;
    @IntegerProperty(
        displayName = "Lifetime [s]",
        description = "The WAF credential's lifetime in seconds. The credential will be removed from the WAF session "
            + "after this duration.",
        optional = true,
        minValue = 1,
        exampleValues = { 60, 5 * 60, 60 * 60 })
    private Integer lifetime;

    /**
     * Final, so subclasses cannot change the conversion. Example: a lifetime of 300 becomes a
     * lifetime of Duration.ofSeconds(300), five minutes; null gives Optional.empty.
     */
    public final Optional<WafCredentialLifetime> getLifetime() {
        return Optional.ofNullable(this.lifetime)
            .map(l -> WafCredentialLifetime.lifetime(Duration.ofSeconds(l)));
    }

    /**
     * Same conversion for the idle timeout: 60 becomes a one-minute idle timeout.
     */
    public final Optional<WafCredentialIdleTimeout> getIdleTimeout() {
        return Optional.ofNullable(this.idleTimeout)
            .map(l -> WafCredentialIdleTimeout.idleTimeout(Duration.ofSeconds(l)));
    }
}
