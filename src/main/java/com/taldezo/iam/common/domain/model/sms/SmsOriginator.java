/*
 * Wraps an originator string as a value type compared by its value. It is created only through the
 * static factory, which does not validate the string.
 */
package com.taldezo.iam.common.domain.model.sms;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@AllArgsConstructor(access = PRIVATE)
public final class SmsOriginator {
    private final String value;

    public static SmsOriginator smsOriginator(final String value) {
        return new SmsOriginator(value);
    }
}
