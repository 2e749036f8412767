/*
 * Holds an administrator's login counters and dates, read from a persistent user into an immutable
 * object where missing dates are empty Optionals.
 */
package com.taldezo.iam.admin.domain.model.administrator;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;

@Getter
@Builder(toBuilder = true)
@AllArgsConstructor
public final class AdministratorLoginStatistics {
    private final int totalLogins;
    private final int failedLogins;
    private final Optional<Date> latestSuccessfulLogin;
    private final Optional<Date> latestLoginAttempt;
    private final Optional<Date> firstLogin;

    /**
     * Replaces the generated builder entry point: starting from the private zero instance means
     * unset fields default to 0 and Optional.empty() rather than null.
     */
    public static AdministratorLoginStatisticsBuilder builder() {
        return new AdministratorLoginStatistics().toBuilder();
    }

    public static AdministratorLoginStatistics loginStatistics(PersistentUser user) {
        return AdministratorLoginStatistics.builder()
                .totalLogins(user.getTotalLogins())
                .failedLogins(user.getFailedLogins())
                .latestSuccessfulLogin(Optional.ofNullable(user.getLatestSuccessfulLogin()))
                .latestLoginAttempt(Optional.ofNullable(user.getLatestLoginAttempt()))
                .firstLogin(Optional.ofNullable(user.getFirstLogin()))
                .build();
    }

    /**
     * Zero state used only as the seed for builder().
     */
    private AdministratorLoginStatistics() {
        totalLogins = 0;
        failedLogins = 0;
        latestSuccessfulLogin = Optional.empty();
        latestLoginAttempt = Optional.empty();
        firstLogin = Optional.empty();
    }
}
