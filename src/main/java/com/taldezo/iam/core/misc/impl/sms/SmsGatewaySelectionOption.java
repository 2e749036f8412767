/*
 * Pairs a phone-number test with the gateway to use when it matches; the int limits the digits
 * shown in logs.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.core.misc.sms.SmsGateway;

public interface SmsGatewaySelectionOption {

    boolean matchesPhoneNumber(PhoneNumber phoneNr, int logPhoneNumberDigits);

    SmsGateway getGateway();
}
