/*
 * Keeps the stored link between IAM users and Airlock 2FA accounts in step with user changes.
 * Deleting looks up the user's account, tries to remove it on the Airlock 2FA side, and then drops
 * the local record even if that remote call failed. Renaming rewrites the record under the new
 * user ID with the same account ID. Both do nothing when the user has no linked account.
 */
package com.taldezo.iam.factor.application.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserDeleteService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class Airlock2FAConsistencyUserChangeServiceImpl implements Airlock2FAConsistencyUserChangeService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAConsistencyUserChangeServiceImpl.class);

    Airlock2FAUserRepository repository;
    Airlock2FAAdminApiUserDeleteService userDeleteService;
    /**
     * Receives a plain-text audit message whenever the remote delete fails.
     */
    Consumer<String> auditLogger;

    @Override
    public void delete(UserId userId) {
        repository.findBy(userId).ifPresent(airlock2FAUser -> {
            try {
                userDeleteService.delete(airlock2FAUser.getAccountId());
            } catch (RuntimeException e) {
                String message = "Could not delete 2FA account " + LogUtil.quote(airlock2FAUser.getAccountId()) + ": ";
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message, e);
                auditLogger.accept(message + e.getMessage());
            }

            // Runs after the try block, so the local link is removed whether or not the remote
            // account was deleted.
            repository.delete(airlock2FAUser.getAccountId());
        });
    }

    @Override
    public void rename(UserId oldUserId, UserId newUserId) {
        repository.findBy(oldUserId)
                .map(Airlock2FAUser::getAccountId)
                .ifPresent(accountId -> repository.update(Airlock2FAUser.airlock2FAUser(newUserId, accountId)));
    }

}
