/*
 * Grants a request the right to operate on one user exclusively by taking a lock in the state
 * repository keyed by that user's id. The first successful call records the user, both in this
 * instance and in the SingleUserLock, and later calls for the same user return at once. A call for
 * a different user in the same instance fails, and a denied lock throws a checked exception.
 */
package com.taldezo.iam.flow.shared.domain.service.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.state.LockResult;
import com.taldezo.iam.common.domain.service.SingleRequestPerUserService;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.session.SingleUserLock;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/** Standard implementation of {@link SingleRequestPerUserService}. */
public final class SingleRequestPerUserServiceImpl implements SingleRequestPerUserService {

    private static final ELogger LOG = ELoggerFactory.getLogger(SingleRequestPerUserServiceImpl.class);

    private final Provider<StateRepository> stateRepository;

    private final Provider<SingleUserLock> singleUserLock;

    /**
     * Empty until a lock is acquired; a failed attempt leaves it empty, so a later call may try
     * again.
     */
    private Optional<UserId> requestUserId = Optional.empty();

    @Inject
    public SingleRequestPerUserServiceImpl(
            Provider<StateRepository> stateRepository, Provider<SingleUserLock> singleUserLock) {
        this.stateRepository = stateRepository;
        this.singleUserLock = singleUserLock;
    }

    /**
     * Synchronized so that concurrent calls cannot both see an empty requestUserId and each take a
     * lock.
     */
    @Override
    public synchronized void startOperatingExclusively(UserId userId) throws ExclusiveOperationDeniedException {

        if (requestUserId.isPresent()) {
            if (requestUserId.get().equals(userId)) {
                return;
            } else {
                // Operating on a second user is treated as a programming error, not as a denied
                // lock.
                throw new IllegalStateException("Tried to operate on more than one user within the same request.");
            }
        }

        LockResult lockResult = stateRepository.get().lock(keyForUserId(userId));
        if (lockResult.lockAcquired()) {
            requestUserId = Optional.of(userId);
            singleUserLock.get().setUserId(userId);
            LOG.debug(String.format(
                    "Acquired right to operate on '%s' exclusively.", LogUtil.logSafeString(userId)));
        } else {
            String message = String.format(
                    "Could not acquire right to operate on '%s' exclusively.", LogUtil.logSafeString(userId));
            LOG.info(message);
            throw new ExclusiveOperationDeniedException(message);
        }
    }

    private StateRepositoryKey keyForUserId(UserId userId) {
        // The lock key pairs the raw user id value with the USER entry type.
        return new StateRepositoryKey(userId.getValue(), StateRepositoryKey.StandardStateEntryType.USER);
    }
}
