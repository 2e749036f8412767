/*
 * Exposes a token-based generic token repository as a configurable plugin. The framework fills the
 * three annotated fields, and then the interface methods serve them. Each getRepository call
 * builds a new repository from the stored data provider and limit, plus the token type and
 * administrator passed in by the caller. The attribute getters delegate to the nested mapping
 * configuration. Lombok's builder and constructors let the class also be assembled directly in
 * code.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.application.configuration.token.generic.GenericTokenRepositoryConfig;
import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.application.service.token.generic.TokenBasedGenericTokenRepository;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "Token-based Generic Token Repository",
		description = "Repository that loads tokens from persistence.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenBasedGenericTokenRepositoryConfig implements GenericTokenRepositoryConfig {
	/**
	 * Required, because every repository built below loads tokens through this provider.
	 */
	@PluginProperty(description = "Data provider to load tokens from persistence.", optional = false)
	private TokenDataProvider tokenDataProvider;

	/**
	 * Integer rather than int, so an unset value stays null until the framework applies the
	 * declared default of 1; values below 1 are outside the allowed range.
	 */
	@IntegerProperty(displayName = "Max Tokens Per User", description = "Defines the maximum number of tokens per user.", exampleValues = {1, 2, 3}, defaultValue = 1, minValue = 1, optional = true)
	private Integer maxTokens;

	@PluginProperty(displayName = "Token Attribute Mapping", description = "Defines the set of supported attributes and optional name mappings.", defaultValue = TokenBasedAttributeMapping.class, optional = true)
	private GenericTokenAttributeMappingConfig attributeMapping;

	@Override
	public GenericTokenRepository getRepository(String tokenType, CurrentAdministrator administrator) {
		// The same limit and provider go into every repository. Only the token type and
		// administrator differ between calls.
		return TokenBasedGenericTokenRepository.builder()
				.tokenType(tokenType)
				.maxTokens(maxTokens)
				.administrator(administrator)
				.tokenDataProvider(tokenDataProvider)
				.build();
	}

	@Override
	public int getMaxTokensPerUser() {
		// Unboxes the configured limit into the primitive return type.
		return maxTokens;
	}

	@Override
	public GenericTokenAttributeMapping getAttributeMapping() {
		// Comes from the nested mapping configuration, by default the token-based one. The
		// repository built above never receives it.
		return attributeMapping.getMapping();
	}

	@Override
	public Optional<String> getEnabledProperty() {
		// Also comes from the mapping configuration, which decides which attribute name, if any,
		// stands for the enabled flag.
		return attributeMapping.getMappingForEnabled();
	}
}
