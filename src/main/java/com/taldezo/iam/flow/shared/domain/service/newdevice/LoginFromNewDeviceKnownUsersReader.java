/*
 * Supplies the known users for the new-device check from the request-scoped
 * LoginFromNewDeviceRequest. A failure result from the request is logged as a warning and replaced
 * by an empty list, so unreadable input makes every user look new. The list, whether real or
 * empty, is then trimmed with the configured validity against the current instant from the
 * injected TimeProvider.
 */
package com.taldezo.iam.flow.shared.domain.service.newdevice;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;

/**
 * A service that reads the list of known users from the request and checks if their last login is not expired.
 */
public final class LoginFromNewDeviceKnownUsersReader {
    private static final ELogger LOG = ELoggerFactory.getLogger(LoginFromNewDeviceKnownUsersReader.class);

    private final Provider<TimeProvider> time;
    private final Provider<LoginFromNewDeviceRequest> request;
    private final Provider<LoginFromNewDeviceSettings> settings;

    @Inject
    public LoginFromNewDeviceKnownUsersReader(Provider<TimeProvider> time,
                                              Provider<LoginFromNewDeviceRequest> request,
                                              Provider<LoginFromNewDeviceSettings> settings) {
        this.time = time;
        this.request = request;
        this.settings = settings;
    }

    public LoginFromNewDeviceKnownUsers getValidKnownUsers() {
        // The request yields either the parsed known users or an error text describing the
        // unreadable input.
        Result<LoginFromNewDeviceKnownUsers, String> knownUsersResult = request.get().getKnownUsers();
        // Logging happens before the fallback below, because after peek().orElse(...) the failure
        // text is no longer reachable.
        logFailure(knownUsersResult);

        // peek() exposes only the success value. For example, a failure result turns into
        // LoginFromNewDeviceKnownUsers.empty(), which stays empty after the expiry filter.
        return knownUsersResult.peek()
                               .orElse(LoginFromNewDeviceKnownUsers.empty())
                               .withoutExpiredUsers(settings.get().validity(), now());
    }

    /**
     * Success results log nothing; only a present failure text produces a warning.
     */
    private void logFailure(Result<LoginFromNewDeviceKnownUsers, String> result) {
        result.peekFailure().ifPresent(error -> LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                String.format("Error while retrieving known users from request: %s", error)));
    }

    /**
     * The expiry cut-off follows whichever clock the TimeProvider binding supplies, not the system
     * clock directly.
     */
    private Instant now() {
        return time.get().getCurrentInstant();
    }
}
