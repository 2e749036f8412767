/*
 * Turns the current user's login statistics into a flat map under fixed hyphenated keys. When no
 * statistics exist, the result is an empty map. Fields returned as Optional appear only when
 * present, while the counters and flags are always included.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserStatisticsValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.user.UserLoginStatistics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Provides values from {@link UserLoginStatistics}
 */
@LogicForConfig(UserStatisticsValueMapProviderConfig.class)
public class UserStatisticsValueMapProvider implements ValueMapProvider {

    private final Provider<Optional<UserLoginStatistics>> userStatistics;

    @Inject
    public UserStatisticsValueMapProvider(Provider<Optional<UserLoginStatistics>> userStatistics) {
        this.userStatistics = userStatistics;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // With no statistics the whole map is empty, so even the always-added keys below are
        // missing.
        if (userStatistics.get().isEmpty()) {
            return Collections.emptyMap();
        }

        // The provider is queried a second time here. This relies on it still returning a present
        // value; otherwise orElseThrow throws NoSuchElementException.
        final UserLoginStatistics stats = userStatistics.get().orElseThrow();

        final Map<String, Object> map = new HashMap<>();

        // optional values, only added if present
        stats.getLatestSuccessfulLogin().ifPresent(value -> map.put("latest-successful-login", value));
        stats.getSecondLatestSuccessfulLogin().ifPresent(value -> map.put("second-latest-successful-login", value));
        stats.getFirstLogin().ifPresent(value -> map.put("first-login", value));
        stats.getLatestLoginAttempt().ifPresent(value -> map.put("latest-login-attempt", value));
        stats.getSelfRegistrationDate().ifPresent(value -> map.put("self-registration-date", value));
        stats.getLatestUnlockAttempt().ifPresent(value -> map.put("latest-unlock-attempt", value));
        stats.getLockReason().ifPresent(value -> map.put("lock-reason", value));
        stats.getLockDate().ifPresent(value -> map.put("lock-date", value));
        stats.getValidFrom().ifPresent(value -> map.put("valid-from", value));
        stats.getValidTo().ifPresent(value -> map.put("valid-to", value));

        // values that are always added
        map.put("total-logins", stats.getTotalLogins());
        map.put("failed-logins", stats.getFailedLogins());
        map.put("unlock-attempts", stats.getUnlockAttempts());
        map.put("self-registered", stats.isSelfRegistered());
        map.put("locked", stats.isLocked());
        map.put("valid", stats.isValid());

        // Map.copyOf returns an unmodifiable map and throws NullPointerException if any value is
        // null. Every always-added getter must therefore yield a non-null value, while absent
        // optionals never reach the map.
        return Map.copyOf(map);
    }
}
