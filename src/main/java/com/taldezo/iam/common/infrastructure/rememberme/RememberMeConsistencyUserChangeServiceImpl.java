/*
 * Keeps Remember-Me tokens in step with user changes by delegating to the repository. Deletion is
 * best effort: any runtime failure is logged as a warning and written to the audit sink instead of
 * reaching the caller. A rename, by contrast, passes straight through and lets repository failures
 * propagate.
 */
package com.taldezo.iam.common.infrastructure.rememberme;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.application.service.rememberme.RememberMeConsistencyUserChangeService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeCommonRepository;
import com.taldezo.iam.elog.api.ELogger;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The {@link RememberMeConsistencyUserChangeService} takes care of maintaining Remember-Me token consistency.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class RememberMeConsistencyUserChangeServiceImpl implements RememberMeConsistencyUserChangeService {

    private final RememberMeCommonRepository repository;
    private final ELogger logger;
    private final Consumer<String> auditLogger;

    @Override
    public void delete(UserId userId) {
        try {
            int deletedTokens = repository.deleteBy(userId);
            // A delete that finds no tokens stays silent; for example, 2 removed tokens logs
            // "Deleted 2 Remember-Me tokens for user ...".
            if (deletedTokens > 0) {
                logger.info("Deleted %d Remember-Me tokens for user %s"
                        .formatted(deletedTokens, logSafeQuote(userId)));
            }
        } catch (RuntimeException e) {
            var message = "Could not delete Remember-Me token for " + logSafeQuote(userId) + ": ";
            logger.warn(GENERIC_LOG_TYPE, message, e);
            // The audit entry repeats the same prefix with the exception message appended, because
            // the consumer accepts only a string.
            auditLogger.accept(message + e.getMessage());
        }
    }

    @Override
    public void rename(UserId oldUserId, UserId newUserId) {
        repository.update(oldUserId, newUserId);
    }
}
