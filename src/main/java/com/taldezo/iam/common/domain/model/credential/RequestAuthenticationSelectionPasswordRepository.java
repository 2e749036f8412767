/*
 * Password lookup is delegated to the repository of the first mapping whose pattern matches the
 * user ID, with the default repository used when none matches. Both the mapping list and the
 * chosen repository are fetched from providers on each lookup.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.credential.RequestAuthenticationSelectionPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Selects the password repository of the first mapping whose pattern matches the user ID, or the default repository if none matches.
 */
@LogicForConfig(RequestAuthenticationSelectionPasswordRepositoryConfig.class)
public final class RequestAuthenticationSelectionPasswordRepository implements UserPasswordRepository {

	private final Provider<List<RequestAuthenticationPasswordRepositoryMapping>> mappings;
	private final Provider<UserPasswordRepository> defaultRepository;

	@Inject
	public RequestAuthenticationSelectionPasswordRepository(Provider<List<RequestAuthenticationPasswordRepositoryMapping>> mappings,
															Provider<UserPasswordRepository> defaultRepository) {
		this.mappings = mappings;
		this.defaultRepository = defaultRepository;
	}

	@Override
	public UserPassword getUserPassword(UserIdentity userIdentity) {
		// List order decides the outcome: when two mappings both match, only the earlier one is
		// used. An empty list always falls back to the default. Only the selected provider's get()
		// is called, so repositories of the other mappings are never obtained.
		Provider<UserPasswordRepository> repositoryProvider = mappings.get().stream()
				.filter(mapping -> mapping.matches(userIdentity.id()))
				.findFirst()
				.map(RequestAuthenticationPasswordRepositoryMapping::getRepositoryProvider)
				.orElse(defaultRepository);

		return repositoryProvider.get().getUserPassword(userIdentity);
	}

}
