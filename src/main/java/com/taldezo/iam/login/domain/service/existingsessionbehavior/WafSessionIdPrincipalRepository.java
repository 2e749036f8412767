/*
 * Reads and writes WAF session IDs kept on the current persistent user, which is fetched through
 * the injected UserPrincipal provider on every call. The main ID lives in a dedicated user field,
 * while additional IDs live in the user's context data under keys the caller supplies. Each write
 * also stamps the current time from the TimeProvider. When the principal holds no user, reads
 * return empty and writes do nothing.
 */
package com.taldezo.iam.login.domain.service.existingsessionbehavior;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WafSessionIdPrincipalRepository implements WafSessionIdRepository {

    /**
     * Provider.get is called inside getUser for every operation, so each call sees the principal
     * current at that moment rather than one captured at construction.
     */
    private final Provider<UserPrincipal> userPrincipal;
    private final TimeProvider timeProvider;
    private final SigningLogger signingLogger;

    @Inject
    public WafSessionIdPrincipalRepository(
            Provider<UserPrincipal> userPrincipal, TimeProvider timeProvider, SigningLogger signingLogger) {
        this.userPrincipal = userPrincipal;
        this.timeProvider = timeProvider;
        this.signingLogger = signingLogger;
    }

    @Override
    public Optional<String> getMainSessionId() {
        // A blank stored ID counts as absent and surrounding whitespace is trimmed, e.g. "  "
        // gives empty and " abc " gives "abc".
        return getUser().map(PersistentUser::getLastKnownGlobalSessionID).map(StringUtils::trimToNull);
    }

    @Override
    public void setMainSessionId(String newSessionId) {
        getUser().ifPresent(user -> {
            signingLogger.log(
                    "Updating persisted main WAF session of user '%s' to '%s'.", user.getName(), newSessionId);
            user.setLastKnownGlobalSessionID(newSessionId);
            user.setLastGlobalSessionIDUpdate(timeProvider.getCurrentTime());
        });
    }

    @Override
    public void clearMainSessionId() {
        getUser().ifPresent(user -> {
            user.setLastKnownGlobalSessionID(null);
            user.setLastGlobalSessionIDUpdate(timeProvider.getCurrentTime());
        });
    }

    @Override
    public Optional<String> getAdditionalSessionId(String contextDataKey) {
        // A missing key yields empty; a present value is cast to String, so a non-string value
        // under the key throws ClassCastException, and blank strings become empty.
        return getUser().map(PersistentUser::getContextData)
                .map(data -> data.get(contextDataKey))
                .map(String.class::cast)
                .map(StringUtils::trimToNull);
    }

    @Override
    public void clearAdditionalSessionId(String valueContextDataKey, String timestampContextDataKey) {
        getUser().ifPresent(user -> {
            // Clearing stores null under the value key and the current time under the timestamp
            // key rather than removing either entry.
            user.putContextDataValue(valueContextDataKey, null);
            user.putContextDataValue(timestampContextDataKey, timeProvider.getCurrentTime());
        });
    }

    private Optional<PersistentUser> getUser() {
        return userPrincipal.get().userOptional();
    }
}
