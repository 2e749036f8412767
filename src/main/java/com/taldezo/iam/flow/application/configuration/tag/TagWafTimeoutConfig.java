/*
 * Configures a tag timeout with two optional limits, a lifetime and an idle timeout, both in
 * seconds, of which at least one must be present. The plugin annotations express that rule for
 * configuration input through mandatoryUnless, and the constructor behind the builder enforces it
 * again in code. The accessors convert each set value to its domain length type and report an
 * unset value as an empty Optional.
 */
package com.taldezo.iam.flow.application.configuration.tag;

import com.taldezo.iam.flow.api.application.configuration.tag.TagTimeoutConfig;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.google.common.base.Preconditions;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

@EqualsAndHashCode
@NoArgsConstructor
@Plugin(displayName = "Tag Timeout Using Gateway (WAF)",
        description = "Allows to define a tag's lifetime and idle timeout."
                + "<br/><b>Warning:</b> Requires Airlock Gateway (WAF), "
                + "which must be configured using the 'Airlock Gateway Settings' in the 'Loginapp REST Settings'. "
                + "If no Airlock Gateway Settings are present, "
                + "the tag will time out immediately after flow completion.")
public class TagWafTimeoutConfig implements TagTimeoutConfig {

    /**
     * mandatoryUnless points at the lifetime field, and the lifetime field points back here, so
     * together they require at least one of the two values.
     */
    @IntegerProperty(displayName = "Idle Timeout [s]",
            description = "The tag's idle timeout in seconds. "
                    + "If no value is defined, the tag will not idle out if no requests are sent.",
            exampleValues = {60, 300},
            minValue = 1,
            optional = true,
            mandatoryUnless = LIFETIME_FIELD_NAME)
    private Integer idleTimeout;
    /**
     * Must match the field name as spelled in code, because the lifetime annotation refers to
     * idleTimeout by this string.
     */
    private static final String IDLE_TIMEOUT_FIELD_NAME = "idleTimeout";

    @IntegerProperty(displayName = "Lifetime [s]",
            description = "The tag's lifetime in seconds. "
                    + "If no value is defined, the tag will be valid as long as the user's session.",
            exampleValues = {60, 300},
            minValue = 1,
            optional = true,
            mandatoryUnless = IDLE_TIMEOUT_FIELD_NAME)
    private Integer lifetime;
    private static final String LIFETIME_FIELD_NAME = "lifetime";

    @Builder
    public TagWafTimeoutConfig(final Integer lifetime, final Integer idleTimeout) {
        // Throws IllegalArgumentException when both are null; objects created through the
        // no-argument constructor do not pass this check.
        Preconditions.checkArgument(lifetime != null || idleTimeout != null, "Either the lifetime or idle timeout must be set");
        this.lifetime = lifetime;
        this.idleTimeout = idleTimeout;
    }

    public Optional<TagLifetimeLength> lifetime() {
        // For example, a lifetime of 60 maps to a one-minute TagLifetimeLength, while a null
        // lifetime gives an empty Optional.
        return nullableDuration(lifetime).map(TagLifetimeLength::tagLifetimeLength);
    }

    public Optional<TagIdleTimeoutLength> idleTimeout() {
        return nullableDuration(idleTimeout).map(TagIdleTimeoutLength::tagIdleTimeoutLength);
    }

    /**
     * Used by both accessors: null seconds stay empty, and any other value becomes a Duration.
     */
    private static Optional<Duration> nullableDuration(final Integer seconds) {
        return Optional.ofNullable(seconds).map(Duration::ofSeconds);
    }
}
