/*
 * Supplies the identity mapping for generic tokens, under which every attribute passes unchanged
 * in both directions.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.domain.model.token.generic.IdentityAttributeMappingImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "Identity Attribute Mapping",
        description = "Filters and maps attributes from the outside to the generic token and vice versa.\n<p>This plugin forwards all entries unchanged and works with all token repositories.</p>"
)
@Builder
@NoArgsConstructor
public final class IdentityAttributeMapping implements GenericTokenAttributeMappingConfig {

    /**
     * Holds the same text as the plugin display name above, but the annotation uses its own
     * literal, so editing one leaves the other as it was.
     */
    public static final String IDENTITY_ATTRIBUTE_MAPPING_DISPLAY_NAME = "Identity Attribute Mapping";

    @Override
    public GenericTokenAttributeMapping getMapping() {
        // Returns a new instance on each call, so callers share no mapping object.
        return new IdentityAttributeMappingImpl();
    }

    @Override
    public Optional<String> getMappingForEnabled() {
        // Empty means that no mapped attribute stands for the enabled state of the token.
        return Optional.empty();
    }
}
