/*
 * Device-changed event carrying the MtanNumberId and the new phone number. It inherits the old
 * phone number from EventWithOldPhoneNumber, so both sides of the change are available.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;

public interface MtanTokenPhoneNumberChanged
    extends AuthenticationDeviceChanged, EventWithOldPhoneNumber {

  MtanNumberId mtanNumberId();

  PhoneNumber newPhoneNumber();
}
