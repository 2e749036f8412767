/*
 * Contract for deciding whether an Sms may be sent.
 */
package com.taldezo.iam.common.domain.model.sms;

public interface SmsValidator {

    boolean isValid(Sms sms);
}
