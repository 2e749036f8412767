/*
 * Immutable SMS value holding originator, phone number, message text and a flash flag, built
 * through its builder or copied and changed with toBuilder. The has-checks use
 * StringUtils.isBlank, so null, empty and whitespace-only values such as "  " all count as absent.
 */
package com.taldezo.iam.common.domain.model.sms;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@ToString
@EqualsAndHashCode
public final class Sms {
    private final String originator;
    private final String phoneNumber;
    private final String message;
    private final boolean flashMessage;

    public boolean hasMessage() {
        return !StringUtils.isBlank(message);
    }

    public boolean hasPhoneNumber() {
        return !StringUtils.isBlank(phoneNumber);
    }

    public boolean hasOriginator() {
        return !StringUtils.isBlank(originator);
    }
}
