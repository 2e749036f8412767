/*
 * Mix-in that exposes an old phone number; it does not extend UserEvent itself.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;

public interface EventWithOldPhoneNumber {

  PhoneNumber oldPhoneNumber();
}
