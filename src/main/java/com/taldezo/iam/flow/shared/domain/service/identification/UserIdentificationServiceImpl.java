package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.transform.TransformWithLogContextUpdate;
import com.taldezo.iam.common.domain.service.SingleRequestPerUserService;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/** Implementation of {@link UserIdentificationService}. */
public final class UserIdentificationServiceImpl implements UserIdentificationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserIdentificationServiceImpl.class);

	/**
	 * Collaborators are held as Providers and resolved with get() on each use, not captured once
	 * at construction.
	 */
	private final Provider<UsernameTransformation> usernameTransformation;
	private final Provider<SingleRequestPerUserService> singleRequestPerUserService;
	private final Provider<UserPrincipal> principal;
	private final Provider<UserPrincipalService> userPrincipalService;

	@Inject
	public UserIdentificationServiceImpl(
			Provider<UsernameTransformation> usernameTransformation,
			Provider<SingleRequestPerUserService> singleRequestPerUserService,
			Provider<UserPrincipal> principal,
			Provider<UserPrincipalService> userPrincipalService) {
		this.usernameTransformation = usernameTransformation;
		this.singleRequestPerUserService = singleRequestPerUserService;
		this.principal = principal;
		this.userPrincipalService = userPrincipalService;
	}

	/**
	 * Transform first, then either keep a mismatching principal untouched or load a tentative one,
	 * and only then take the per-user exclusive lock.
	 */
	@Override
	public UserIdentity identifyUser(
			ProvidedUsername providedUsername, UsernameTransformation preTransformation)
			throws ExclusiveOperationDeniedException {
		// make sure we don't call anything before this method, unless we use an independent service
		UserId transformedId = transformUsername(providedUsername, preTransformation);
		// Pairs the transformed id with the raw provided username, which is kept alongside the id.
		UserIdentity userIdentity = new UserIdentity(transformedId, providedUsername);

		// On this early return no tentative principal is created and startOperatingExclusively is
		// never called.
		if (principal.get().exists() && !principal.get().hasUserId(userIdentity)) {
			// For instance, the principal was logged on as userId "a" and now the username transformed into "b",
			// typically from non-empty to empty. In this case we don't even try to check the session
			// validity (could ask for the lock reason, etc.), but simply drop the user.
			return userIdentity;
		}

		// even if the user was identified, we need to instantiate a tentative user if it doesn't exist in flowSessionContext yet
		UserPrincipal loadedUserPrincipal;
		if (!principal.get().exists()) {
			// erases a previous "UserNotFound" user if it exists in flowSessionContext
			loadedUserPrincipal = userPrincipalService.get().initializePrincipal(userIdentity);
			LOG.debug("Loaded tentative user " + LogUtil.logSafeString(loadedUserPrincipal.getIdentity().
					map(UserIdentity::toLogString).orElseThrow()));
		} else {
			loadedUserPrincipal = principal.get();
		}

		// public api does not know about login postfixes until now, so decide about the real login UserId here
		// refuse multiple login requests of users with the same login UserId (from the 2nd to the last one in parallel)
		UserId finalUserId = loadedUserPrincipal.getIdentity().map(UserIdentity::id).orElse(transformedId);
		UserIdentity finalUserIdentity = new UserIdentity(finalUserId, providedUsername);
		// Throws ExclusiveOperationDeniedException for a parallel request on the same id; it must
		// run after finalUserId is known so it locks the right key.
		singleRequestPerUserService.get().startOperatingExclusively(finalUserIdentity.id());

		return finalUserIdentity;
	}

	private UserId transformUsername(ProvidedUsername providedUsername, UsernameTransformation preTransformation) {
		// The pre-transformation runs first and the configured transformation is applied to its
		// result.
		return TransformWithLogContextUpdate.transformAndUpdateLogContext(
				/* note: transforms that are configured are chained to pre-transforms */
				preTransformation.chainWith(usernameTransformation.get()),
				providedUsername
		);
	}
}
