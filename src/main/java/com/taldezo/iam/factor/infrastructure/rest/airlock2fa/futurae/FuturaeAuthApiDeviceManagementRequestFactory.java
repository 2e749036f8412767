/*
 * Builds the POST request that renames a registered device. The body carries only the new display
 * name. The target is the device's own path under the enrollment endpoints, such as
 * "/srv/auth/v1/user/devices/" followed by the device id.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiDeviceModificationRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

public final class FuturaeAuthApiDeviceManagementRequestFactory {

  private final FuturaeRequestFactory requestFactory;

  @Inject
  public FuturaeAuthApiDeviceManagementRequestFactory(
      final FuturaeRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  /**
   * The device id becomes the last path segment exactly as getId returns it. The
   * JsonProcessingException is passed on to the caller rather than wrapped.
   */
  public RestRequest userDeviceModificationRequest(
      final Airlock2FADeviceId deviceId, final Airlock2FADeviceDisplayName deviceDisplayName)
      throws JsonProcessingException {
    final FuturaeAuthApiDeviceModificationRequest request =
        new FuturaeAuthApiDeviceModificationRequest();
    request.setDisplayName(deviceDisplayName.getValue());

    return requestFactory.createPostRequest(
        FuturaeAuthApiEnrollmentPath.DEVICES.path(deviceId.getId()), request);
  }

}
