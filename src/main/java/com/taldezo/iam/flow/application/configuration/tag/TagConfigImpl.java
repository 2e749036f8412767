/*
 * Holds a tag's plugin configuration: a required name, turned into a TagName on request, and an
 * optional timeout policy returned as an Optional. Equality and hash code use only the name, so
 * two configs naming the same tag are equal whatever their timeouts.
 */
package com.taldezo.iam.flow.application.configuration.tag;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagTimeoutConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.Optional;

@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder(builderMethodName = "tagConfigBuilder")
@Plugin(displayName = "Tag", description = "Can be used for precondition and skip condition checks.")
public final class TagConfigImpl implements TagConfig {

    /**
     * Accepts one or more letters, digits, underscores, dots or hyphens, so "OTP_VERIFIED" passes
     * while "OTP VERIFIED" fails on the space; the upper length bound is taken from TagName.
     */
    @StringProperty(description = "The name of the tag.",
            optional = false,
            minLength = 1,
            maxLength = TagName.MAX_LENGTH,
            validationRegex = "[a-zA-Z0-9_.\\-]+",
            suggestedValues = {"PASSWORD_VERIFIED",
                    "MTAN_OTP_VERIFIED",
                    "CRONTO_OTP_VERIFIED",
                    "OATH_OTP_VERIFIED",
                    "VASCO_OTP_VERIFIED",
                    "OTP_VERIFIED",
                    "EMAIL_OTP_VERIFIED",
                    "MATRIX_VERIFIED",
                    "SSO_TICKET_VERIFIED"})
    private String name;

    // Not part of equality: two tags with the same name are considered equal
    @EqualsAndHashCode.Exclude
    @PluginProperty(displayName = "Timeout",
            description = "Configures tag timeouts. If not configured, the tag never expires.",
            optional = true)
    private TagTimeoutConfig timeout;

    @Override
    public TagName name() {
        // Builds a new TagName from the stored string on every call; nothing is cached.
        return TagName.tagName(name);
    }

    public Optional<TagTimeoutConfig> getTimeout() {
        // An unset timeout is returned as an empty Optional rather than null.
        return Optional.ofNullable(timeout);
    }

    /**
     * Overloads the no-argument builder method that Lombok generates under the same name, and
     * fills in the name so callers only add a timeout when they need one.
     */
    public static TagConfigImplBuilder tagConfigBuilder(final String name) {
        return new TagConfigImplBuilder().name(name);
    }
}
