/*
 * Carries out administrator requests against a user's stored FIDO credentials through the
 * repository. Listing reads and sorts the credentials. Delete, lock and unlock act only on a
 * credential found for that user ID. Only a change that actually happened is persisted and
 * audit-logged through FidoAdminLogger, and only deletion also publishes an event. The event
 * factory is held as a Provider and fetched at the moment of publishing rather than at
 * construction.
 */
package com.taldezo.iam.admin.application.service.token.fido;

import static java.time.Instant.MIN;
import static java.util.Comparator.comparing;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoEventFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

public final class FidoUserCredentialAdminServiceImpl
		implements FidoUserCredentialAdminService {

	/**
	 * lastUsedAt is optional; a credential never used counts as Instant.MIN, so it sorts as the
	 * oldest use.
	 */
	private static final Comparator<FidoUserCredential> LAST_USED_COMPARATOR =
			comparing(FidoUserCredential::lastUsedAt,
					comparing(l -> l.orElse(MIN)));
	private static final Comparator<FidoUserCredential> REGISTERED_AT_COMPARATOR =
				comparing(FidoUserCredential::getRegisteredAt);

	private final FidoUserCredentialRepository repository;
	private final Provider<FidoEventFactory> eventFactory;
	private final FidoAdminLogger logger;

	@Inject
	FidoUserCredentialAdminServiceImpl(
			@Nonnull FidoUserCredentialRepository repository,
			@NonNull Provider<FidoEventFactory> eventFactory,
			@NonNull FidoAdminLogger logger) {
		this.repository = repository;
		this.eventFactory = eventFactory;
		this.logger = logger;
	}

	@Override
	public List<FidoUserCredential> getCredentialsForUser(UserId userId) {
		// reversed() applies to the whole chain, giving most recently used first, with ties broken
		// by newest registration. Example: A last used at t2, B and C never used and registered at
		// t5 and t3 yields A, B, C.
		return repository.findBy(userId)
				.stream()
				.sorted(LAST_USED_COMPARATOR
						.thenComparing(REGISTERED_AT_COMPARATOR).reversed())
				.toList();
	}

	@Override
	public boolean deleteCredential(FidoCredentialId credentialId,
			UserId userId) {
		// The repository's boolean result controls everything after it; a failed or missing delete
		// returns false with no event and no log entry.
		if (repository.delete(credentialId, userId)) {
			// Provider.get() is called only on a successful delete, so the factory is resolved per
			// use.
			eventFactory.get()
					.publishFidoCredentialDeletedEvent(credentialId, userId);
			logger.logCredentialDeleted(credentialId, userId);
			return true;
		}
		return false;
	}

	@Override
	public FidoUserCredentialLockChangeResult lock(
			FidoCredentialId credentialId, UserId userId) {
		Optional<FidoUserCredential> credential =
				repository.findById(credentialId, userId);
		if (credential.isPresent()) {
			// lock() reports whether the state changed; only then are the update and log entry
			// done, so locking an already locked credential gives NOT_UPDATED.
			if (credential.get().lock()) {
				repository.update(credential.get());
				logger.logCredentialLocked(credential.get(), userId);
				return FidoUserCredentialLockChangeResult.SUCCESS;
			} else {
				// lock state unchanged, nothing to persist
				return FidoUserCredentialLockChangeResult.NOT_UPDATED;
			}
		} else {
			return FidoUserCredentialLockChangeResult.NOT_FOUND;
		}
	}

	@Override
	public FidoUserCredentialLockChangeResult unlock(
			FidoCredentialId credentialId, UserId userId) {
		Optional<FidoUserCredential> credential =
				repository.findById(credentialId, userId);
		if (credential.isPresent()) {
			// Mirrors lock: unlocking a credential that is not locked writes nothing and returns
			// NOT_UPDATED.
			if (credential.get().unlock()) {
				repository.update(credential.get());
				logger.logCredentialUnlocked(credential.get(), userId);
				return FidoUserCredentialLockChangeResult.SUCCESS;
			} else {
				// lock state unchanged, nothing to persist
				return FidoUserCredentialLockChangeResult.NOT_UPDATED;
			}
		} else {
			return FidoUserCredentialLockChangeResult.NOT_FOUND;
		}
	}

}
