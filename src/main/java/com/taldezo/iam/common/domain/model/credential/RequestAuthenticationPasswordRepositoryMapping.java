/*
 * Pairs a user ID pattern with a password repository provider, so the selecting repository can
 * test each user and fetch the matching store.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.application.configuration.credential.RequestAuthenticationPasswordRepositoryMappingConfig;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.regex.Pattern;

import lombok.Getter;

/**
 * Maps user IDs matching a pattern to a password repository; used by {@link RequestAuthenticationSelectionPasswordRepository}.
 */
@LogicForConfig(RequestAuthenticationPasswordRepositoryMappingConfig.class)
public final class RequestAuthenticationPasswordRepositoryMapping {

	/**
	 * The pattern is fetched from its provider on every match, not cached in this object.
	 */
	private final Provider<Pattern> pattern;
	@Getter
	private final Provider<UserPasswordRepository> repositoryProvider;

	@Inject
	public RequestAuthenticationPasswordRepositoryMapping(Provider<Pattern> pattern,
														  Provider<UserPasswordRepository> repositoryProvider) {
		this.pattern = pattern;
		this.repositoryProvider = repositoryProvider;
	}

	public boolean matches(UserId userId) {
		// matches() requires the whole user ID to match, not just a part: for example, "adm.*"
		// matches "admin1" but not "xadmin".
		return pattern.get().matcher(userId.getValue()).matches();
	}

}
