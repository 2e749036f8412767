/*
 * Supplies custom event data from the user store. For user events it looks up the stored user by
 * id and returns that user's context data; every other case yields an empty map. Lookup failures
 * are logged as warnings and swallowed, so the caller continues without custom data.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

public final class UserStoreEventDataProvider implements CustomEventDataProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserStoreEventDataProvider.class);

    private final Provider<UserStore> userStore;

    @Inject
    public UserStoreEventDataProvider(Provider<UserStore> userStore) {
        this.userStore = userStore;
    }

    @Override
    public Map<String, Object> provideCustomData(DomainEvent event) {
        if (event instanceof UserEvent) {
            try {
                // An empty map comes back when no user is found, when the lookup throws, or when
                // getContextData returns null, because Optional.map turns a null result into an
                // empty Optional.
                return userStore.get().findByIdentity(((UserEvent)event).userId())
                    .map(PersistentUser::getContextData)
                    .orElse(Collections.emptyMap());
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace, under the
                // database access log type.
                LOG.warn(LogTypes.DATABASE_ACCESS, "Failed to retrieve user context data: " + e.getMessage());
                return Collections.emptyMap();
            }
        }
        return Collections.emptyMap();
    }
}
