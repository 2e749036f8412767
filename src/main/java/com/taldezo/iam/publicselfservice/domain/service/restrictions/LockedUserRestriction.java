/*
 * Decides whether a locked user may still use public self-service by comparing the user's lock
 * reason with a configured list of allowed reasons. Unknown and unlocked users pass. A locked user
 * passes only when the reason is non-blank and appears in that list exactly as stored. Each
 * refusal is logged at info level and returns USER_LOCKED with the config's feedback flag.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.LockedUserRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(LockedUserRestrictionConfig.class)
public final class LockedUserRestriction implements PublicSelfServiceRestriction {

	private static final ELogger LOG = ELoggerFactory.getLogger(LockedUserRestriction.class);

	private final Provider<LockedUserRestrictionConfig> config;
	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public LockedUserRestriction(Provider<LockedUserRestrictionConfig> config,
			Provider<UserPrincipal> userPrincipal) {
		this.config = config;
		this.userPrincipal = userPrincipal;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		if (!userPrincipal.get().exists()) {
			return Optional.empty();
		}
		PersistentUser user = userPrincipal.get().user();
		if (!user.isLocked()) {
			return Optional.empty();
		}
		String lockReason = user.getLockReason();
		// A null, empty or whitespace-only reason is refused before the list is consulted, so no
		// configured entry can allow it.
		if (StringUtils.isBlank(lockReason)) {
			LOG.info("User is locked without a lock reason.");
			return restricted();
		}
		List<String> allowedReasons = config.get().getAllowedLockReasons();
		// List.contains needs an exact, case-sensitive match, so "PASSWORD" in the list does not
		// allow a stored "password".
		if (allowedReasons.contains(lockReason)) {
			return Optional.empty();
		}
		LOG.info("User is locked with reason " + lockReason + " (allowed reasons: " + String.join(",", allowedReasons) + ")");
		return restricted();
	}

	private Optional<RestrictionViolation> restricted() {
		return Optional.of(new RestrictionViolation(LockedUserRestrictionCode.USER_LOCKED, config.get().isEnableFeedback()));
	}

	public enum LockedUserRestrictionCode implements ViolationCode {

		USER_LOCKED;
	}
}
