/*
 * Device-deleted event that also exposes the removed old phone number through
 * EventWithOldPhoneNumber.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;

public interface MtanTokenDeleted extends AuthenticationDeviceDeleted, EventWithOldPhoneNumber {

  MtanNumberId mtanNumberId();
}
