/*
 * Pairs a resource key for the message text with the SmsOriginator that sends it. The constructor
 * is private, so instances come only from the static factory. Equality compares both fields.
 */
package com.taldezo.iam.common.domain.model.sms;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.common.domain.model.locale.ResourceKey;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@AllArgsConstructor(access = PRIVATE)
public final class SmsMessageTemplate {
    private final ResourceKey keyForMessage;
    private final SmsOriginator originator;

    /**
     * Passes both arguments through without validation.
     */
    public static SmsMessageTemplate smsMessageTemplate(final ResourceKey key, final SmsOriginator originator) {
        return new SmsMessageTemplate(key, originator);
    }
}
