/*
 * Selects UUID generation for identities; the class has no properties, so the no-argument
 * constructor and the builder both give the same empty configuration.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.common.api.application.configuration.identity.IdentityGeneratorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Generates a UUID as identity.", displayName = "UUID Identity Generator")
@Builder
@NoArgsConstructor
public class UuidIdentityGeneratorConfig implements IdentityGeneratorConfig {
	// No properties.
}
