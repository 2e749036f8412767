package com.taldezo.iam.common.domain.service.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class RememberMeTokenServiceImpl implements RememberMeTokenService {

    /**
     * The providers are resolved on every event, so the current settings and repository apply. An
     * empty Optional means no token store is available, and deletion is then skipped without any
     * log entry.
     */
    private final Provider<Optional<RememberMeCommonRepository>> repository;
    private final Provider<RememberMeTokenServiceSettings> settings;
    private final ELogger logger;

    @Inject
    public RememberMeTokenServiceImpl(final Provider<Optional<RememberMeCommonRepository>> repository,
                                      final Provider<RememberMeTokenServiceSettings> settings) {
        // Production code uses the class logger; the package-private constructor lets a different
        // logger be supplied.
        this(repository, settings, ELoggerFactory.getLogger(RememberMeTokenServiceImpl.class));
    }

    /**
     * Package-private constructor taking a given logger.
     *
     * @param repository the repository used for the Remember-Me tokens
     * @param settings   the settings of the service
     * @param logger     the logger to use
     */
    /* package-private */ RememberMeTokenServiceImpl(final Provider<Optional<RememberMeCommonRepository>> repository,
                                                     final Provider<RememberMeTokenServiceSettings> settings,
                                                     final ELogger logger) {
        this.repository = repository;
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Deletes all Remember-Me tokens of a user after its password has been changed if enabled by the
     * settings.
     */
    @Override
    public void handlePasswordChange(final UserId userId) {
        if (settings.get().removeRememberMeTokensOnPasswordChanges()) {
            deleteAndLogAction(userId, "a password change");
        }
    }

    /**
     * Deletes all Remember-Me tokens of a user after its account has been set to locked if enabled by
     * the settings.
     */
    @Override
    public void handleUserLocked(final UserId userId) {
        if (settings.get().removeRememberMeTokensOnUserLocked()) {
            deleteAndLogAction(userId, "the user being locked");
        }
    }

    private void deleteAndLogAction(final UserId userId, final String logReason) {
        repository.get().ifPresent(commonRepository -> {
            final var deletedTokens = commonRepository.deleteBy(userId);
            // Only a nonzero deletion count is logged; zero deleted tokens leave no trace. The
            // user id goes through logSafeQuote before it is written.
            if (deletedTokens > 0) {
                logger.info(String.format("Deleted %d Remember-Me tokens for user %s as a result of %s",
                    deletedTokens,
                    LogUtil.logSafeQuote(userId),
                    logReason));
            }
        });
    }
}
