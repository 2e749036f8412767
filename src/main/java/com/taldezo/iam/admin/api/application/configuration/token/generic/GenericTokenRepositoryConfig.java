package com.taldezo.iam.admin.api.application.configuration.token.generic;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;

import java.util.Optional;

/**
 * Parameter for the {@link GenericTokenConfig}
 */
public interface GenericTokenRepositoryConfig {

	/**
	 * A repository is requested for one token id and one administrator, not shared across them.
	 */
	GenericTokenRepository getRepository(String tokenId, CurrentAdministrator
			currentAdministrator);

	/**
	 * Maximum number of tokens a user is able to have assigned at a time.
	 */
	int getMaxTokensPerUser();

	/**
	 * Defaults to empty, meaning no enabled property unless an implementation names one.
	 */
	default Optional<String> getEnabledProperty() {
		return Optional.empty();
	}

	GenericTokenAttributeMapping getAttributeMapping();

}
