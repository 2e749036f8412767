/*
 * Device-added event carrying the MtanNumberId and the registered phone number. Unlike the
 * deletion and change events, it has no old number.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;

public interface MtanTokenRegistered extends AuthenticationDeviceAdded {

  MtanNumberId mtanNumberId();

  PhoneNumber newPhoneNumber();
}
