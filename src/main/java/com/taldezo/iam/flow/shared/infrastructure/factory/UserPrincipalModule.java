/*
 * Creates the request-scoped UserPrincipal, the principal service that backs it, and a snapshot of
 * login statistics. The service type depends on the current flow config and on whether a user
 * store is available. provideUserPrincipal builds the principal and, when PrincipalInfo has a
 * known identity, passes it to internalInitialize on the service. The service in turn receives a
 * Provider for that same principal. InternalUserPrincipalService stays private to this module; the
 * other bindings are exposed.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.infrastructure.service.InternalUserPrincipalService;
import com.taldezo.iam.common.infrastructure.service.PersistentUserPrincipalService;
import com.taldezo.iam.common.infrastructure.service.VirtualUserPrincipalService;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.shared.domain.model.user.UserLoginStatistics;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public final class UserPrincipalModule extends PrivateModule {

	@Override
	protected void configure() {
		// all bindings are provided below
	}

	@Exposed
	@Provides
	Optional<UserLoginStatistics> provideUserLoginStatistics(UserPrincipal userPrincipal) {
		// A principal without an existing user yields Optional.empty. Because this method is
		// unscoped, the snapshot is rebuilt from the current user state on each injection.
		if (userPrincipal.exists()) {
			PersistentUser persistentUser = userPrincipal.user();
			return Optional.of(UserLoginStatistics.builder()
					.latestSuccessfulLogin(persistentUser.getLatestSuccessfulLogin())
					.secondLatestSuccessfulLogin(persistentUser.getSecondLatestSuccessfulLogin())
					.latestLoginAttempt(persistentUser.getLatestLoginAttempt())
					.firstLogin(persistentUser.getFirstLogin())
					.totalLogins(persistentUser.getTotalLogins())
					.failedLogins(persistentUser.getFailedLogins())
					.failedLoginsBeforeLatestSuccessfulLogin(persistentUser.getFailedLoginsBeforeLatestSuccessfulLogin())
					.selfRegistered(persistentUser.isSelfRegistered())
					.selfRegistrationDate(persistentUser.getSelfRegistrationDate())
					.locked(persistentUser.isLocked())
					.lockReason(persistentUser.getLockReason())
					.lockDate(persistentUser.getLockDate())
					.latestUnlockAttempt(persistentUser.getLatestUnlockAttempt())
					.unlockAttempts(persistentUser.getUnlockAttempts())
					.valid(persistentUser.getUserValidity().isValid())
					.validFrom(persistentUser.getValidFrom())
					.validTo(persistentUser.getValidTo()).build());
		}
		return Optional.empty();
	}

	@Exposed
	@Provides
	@RequestScoped
	UserPrincipal provideUserPrincipal(Provider<ContextDataFactory> contextDataFactory,
									   Provider<MaxFailedAttempts> failedAttemptsProvider,
									   SigningLogger logger,
									   TimeProvider timeProvider,
									   InternalUserPrincipalService userPrincipalService,
									   PrincipalInfo principalInfo) {
		// Context data factory and max failed attempts are passed as Providers, so they are
		// resolved only when the principal asks for them.
		UserPrincipalImpl userPrincipal = new UserPrincipalImpl(contextDataFactory, failedAttemptsProvider, logger, timeProvider);
		// Without a known identity, the principal is returned without being initialised by the
		// service.
		principalInfo.getKnownIdentity()
				.ifPresent(id -> userPrincipalService.internalInitialize(id, userPrincipal));
		return userPrincipal;
	}

	@Provides
	@RequestScoped
	InternalUserPrincipalService provideInternalUserPrincipalService(Optional<FlowConfig> currentFlowConfig,
																	 Provider<UserPrincipal> userPrincipalProvider,
																	 Optional<UserStore> userStoreOpt) {
		// Case table: if a flow config requires persistency, the service is persistent. If a flow
		// config does not require it, the service is virtual. If there is no flow config and no
		// store, it is virtual. If there is no flow config but a store exists, it is persistent.
		if (currentFlowConfig.isPresent() && currentFlowConfig.get().requiresUserPersistency()) {
			// The supplier defers the store check, so ServiceConfigurationException is raised when
			// the supplier is called, not when the service is built.
			return new PersistentUserPrincipalService(() ->
					ServiceConfigurationException.checkPresent(userStoreOpt, "Current flow requires a user store"), userPrincipalProvider);
		}
		else if (userStoreOpt.isEmpty() || (currentFlowConfig.isPresent() && !currentFlowConfig.get().requiresUserPersistency())) {
			return new VirtualUserPrincipalService(userPrincipalProvider);
		}
		else {
			// Reached only when there is no flow config and a store is present, so get() here
			// always finds a store.
			return new PersistentUserPrincipalService(userStoreOpt::get, userPrincipalProvider);
		}
	}

	@Provides
	@RequestScoped
	@Exposed
	UserPrincipalService provideUserPrincipalService(InternalUserPrincipalService internalUserPrincipalService) {
		// Exposes the same request-scoped internal instance under the public service interface.
		return internalUserPrincipalService;
	}

	@Provides
	@Exposed
	@RequestScoped
	Optional<UserPrincipalService> provideOptionalUserPrincipalService(UserPrincipalService userPrincipalService) {
		// Always present; this serves consumers that inject an Optional of the service.
		return Optional.of(userPrincipalService);
	}

}
