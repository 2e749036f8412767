/*
 * Records how a user is made to change their password: either at the next login, or once a given
 * date has passed. Instances come only from the two factory methods, which fix the mode and supply
 * a date only for the date mode. Lombok generates the getters, equality and string output.
 */
package com.taldezo.iam.core.domain.model.user.password;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public final class PasswordChangeEnforcement {

    enum Enforcement {
        NEXT_LOGIN,
        AFTER_DATE;
    }

    private final Enforcement enforcement;

    @Nullable
    private final Date enforcementDate;

    /**
     * A null mode, or AFTER_DATE with no date, fails with NullPointerException.
     */
    private PasswordChangeEnforcement(Enforcement enforcement, @Nullable Date enforcementDate) {
        if (enforcement == Enforcement.AFTER_DATE) {
            Preconditions.checkNotNull(enforcementDate);
        }
        this.enforcementDate = enforcementDate;
        this.enforcement = Preconditions.checkNotNull(enforcement);
    }

    public static PasswordChangeEnforcement enforceAfter(Date date) {
        return new PasswordChangeEnforcement(Enforcement.AFTER_DATE, date);
    }

    public static PasswordChangeEnforcement enforceAtNextLogin() {
        return new PasswordChangeEnforcement(Enforcement.NEXT_LOGIN, null);
    }

    public boolean isChangeAtNextLogin() {
        return enforcement == Enforcement.NEXT_LOGIN;
    }

    public boolean isChangeAfterDate() {
        return enforcement == Enforcement.AFTER_DATE;
    }

    /**
     * This always returns false when there is no date, so NEXT_LOGIN never expires. The date is
     * read in the system time zone and compared with the current local time, and a date equal to
     * now does not count as expired.
     */
    public boolean isEnforcementDateExpired() {
        if (enforcementDate == null) return false;
        LocalDateTime currentDate = enforcementDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        return LocalDateTime.now().isAfter(currentDate);
    }
}
