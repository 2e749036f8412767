/*
 * Configures a fixed tag lifetime, entered as a whole number of seconds and handed out as a
 * TagLifetimeLength domain value.
 */
package com.taldezo.iam.flow.application.configuration.tag;

import com.taldezo.iam.flow.api.application.configuration.tag.TagTimeoutConfig;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Duration;

@EqualsAndHashCode
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Tag Lifetime", description = "Allows to define a tag's lifetime.")
public final class TagLifetimeConfig implements TagTimeoutConfig {
    @IntegerProperty(displayName = "Lifetime [s]",
            description = "The tag's lifetime in seconds.",
            exampleValues = {60, 300},
            minValue = 1,
            optional = false)
    private Integer lifetime;

    /**
     * Converts seconds to a Duration on each call, so 300 becomes a five-minute lifetime; the
     * field must be set, because a null Integer fails when it is unboxed for Duration.ofSeconds.
     */
    public TagLifetimeLength getLifetime() {
        return TagLifetimeLength.tagLifetimeLength(Duration.ofSeconds(lifetime));
    }
}
