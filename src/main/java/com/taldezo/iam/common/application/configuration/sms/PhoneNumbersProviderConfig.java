/*
 * Common type of the phone-number provider configurations; declares no methods.
 */
package com.taldezo.iam.common.application.configuration.sms;

public interface PhoneNumbersProviderConfig {
}
