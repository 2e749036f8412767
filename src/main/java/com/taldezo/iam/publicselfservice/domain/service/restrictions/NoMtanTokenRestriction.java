/*
 * Refuses public self-service for an existing user when the injected Optional MtanItem is empty.
 * The item comes through a provider and is fetched again on each call. Unknown users get no
 * violation, and the violation carries a true flag.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.NoMtanTokenRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(NoMtanTokenRestrictionConfig.class)
public class NoMtanTokenRestriction implements PublicSelfServiceRestriction {

	private final Provider<Optional<MtanItem>> mtanItem;
	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public NoMtanTokenRestriction(
			Provider<Optional<MtanItem>> mtanItem,
			Provider<UserPrincipal> userPrincipal) {
		this.mtanItem = mtanItem;
		this.userPrincipal = userPrincipal;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		if (!userPrincipal.get().exists()) {
			return Optional.empty();
		}

		// Because the existence check runs first, an empty item for an unknown user is never
		// reported as NO_MTAN_TOKEN.
		if (mtanItem.get().isEmpty()) {
			return Optional.of(new RestrictionViolation(NoMtanTokenRestrictionCode.NO_MTAN_TOKEN, true));
		}
		return Optional.empty();
	}

	public enum NoMtanTokenRestrictionCode implements ViolationCode {

		NO_MTAN_TOKEN
	}
}
