/*
 * Turns generic token lifecycle callbacks for device tokens into domain events through the
 * injected DeviceTokenEventFactory. Only deletion produces an event: the removed token's id is
 * wrapped as a DeviceTokenId and published together with the user id. Additions and changes are
 * accepted and ignored.
 */
package com.taldezo.iam.admin.application.service.token.generic.device;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenEventService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenEventFactory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class DeviceTokenEventsService implements GenericTokenEventService {

  DeviceTokenEventFactory eventFactory;

  @Override
  public void publishTokenAdded(final UserId userId, final GenericToken newToken) {
    // no event is published for added device tokens
  }

  @Override
  public void publishTokenDeleted(final UserId userId, final GenericToken oldToken) {
    eventFactory.publishDeviceTokenDeletedEvent(userId, deviceTokenId(oldToken));
  }

  @Override
  public void publishTokenChanged(
      final UserId userId, final GenericToken oldToken, final GenericToken newToken) {
    // no event is published for changed device tokens
  }

  /**
   * Only the token id is read. The token's data plays no part in the deletion event.
   */
  private static DeviceTokenId deviceTokenId(final GenericToken oldToken) {
    return new DeviceTokenId(oldToken.getTokenId());
  }
}
