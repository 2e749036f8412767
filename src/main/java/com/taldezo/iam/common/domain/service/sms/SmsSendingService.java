/*
 * Contract for sending one message text from an originator to one phone number.
 */
package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.sms.SmsOriginator;

public interface SmsSendingService {
  void sendSms(SmsOriginator originator, PhoneNumber phoneNumber, String message);
}
