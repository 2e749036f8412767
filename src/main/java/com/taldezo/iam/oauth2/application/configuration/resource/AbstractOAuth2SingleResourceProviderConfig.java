/*
 * Base for resource provider settings that yield one value: each carries a required identifier and
 * an optional condition that decides whether the value is added. Subclasses pass both through the
 * protected all-arguments constructor. The hand-written getCondition replaces the Lombok getter
 * for that field, so callers receive the built ClaimCondition in an Optional rather than the raw
 * config.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor(access = AccessLevel.PROTECTED)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractOAuth2SingleResourceProviderConfig implements OAuth2ResourceProviderConfig {

    @StringProperty(
            description = "The identifier of this resource provider.",
            exampleValues = {"user", "language"},
            optional = false)
    String identifier;

    /**
     * Equals the field name, so code in this package can refer to the property by string.
     */
    static final String IDENTIFIER_PROPERTY = "identifier";

    @PluginProperty(
            description = """
                    <p>This resource value will only be added to the response if the configured condition is satisfied.</p>
                    <p>If no condition is configured, the resource value will always be added.</p>""",
            optional = true)
    ClaimConditionConfig condition;

    static final String CONDITION_PROPERTY = "condition";

    /**
     * Returns empty when no condition is configured, which means the value is always added;
     * otherwise it maps the config to the result of its logic().
     */
    public Optional<ClaimCondition> getCondition() {
        return Optional.ofNullable(condition).map(ClaimConditionConfig::logic);
    }
}
