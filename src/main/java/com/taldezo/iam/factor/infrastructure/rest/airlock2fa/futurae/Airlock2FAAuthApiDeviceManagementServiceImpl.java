/*
 * Changes a second-factor device's display name through a REST call, and offers a per-user
 * callback that renames devices carried in EmptyDeviceRenameData. Each rename builds a request
 * through the injected request factory and sends it through the rest client. The response goes to
 * an error check that raises a FailureException naming the device id and the requested name. A
 * JsonProcessingException from building or sending is wrapped in a FailureException, so callers
 * only see the unchecked exception.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.EmptyDeviceRenameData;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

import java.util.function.Consumer;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId.airlock2FADeviceId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader.ifErrorResponseThrow;
import static java.lang.String.format;

public class Airlock2FAAuthApiDeviceManagementServiceImpl implements Airlock2FAAuthApiDeviceManagementService {

  private final RestClient restClient;
  private final FuturaeAuthApiDeviceManagementRequestFactory requestFactory;

  @Inject
  public Airlock2FAAuthApiDeviceManagementServiceImpl(final RestClient restClient,
                                                      final FuturaeAuthApiDeviceManagementRequestFactory requestFactory) {
    this.restClient = restClient;
    this.requestFactory = requestFactory;
  }

  @Override
  public void modifyDeviceDisplayName(final Airlock2FADeviceId deviceId, final Airlock2FADeviceDisplayName displayName) {
    try {
      // The request is kept in a local variable because it is needed twice: once to send, and once
      // inside the error handler.
      final RestRequest request = requestFactory.userDeviceModificationRequest(deviceId, displayName);
      // No body is read because the method returns nothing; the handler only checks for an error.
      // The exception factory receives the underlying cause and puts the raw device id and the
      // display name's string form into the message.
      restClient.send(
          request,
          response -> ifErrorResponseThrow(response, request,
              cause -> new FailureException(format("Failed to change display name of device '%s' to '%s'", deviceId.getId(), displayName), cause))
      );
    } catch (JsonProcessingException e) {
      throw new FailureException("User device modification call failed", e);
    }
  }

  /**
   * Returns a consumer instead of renaming at once, so callers can hand it straight to forEach
   * over a device list.
   */
  @Override
  public Consumer<EmptyDeviceRenameData> renameInvalidDeviceDisplayName(String username) {
    // Each device gets the name username + "'s " + its type; for example, user "jdoe" with type
    // "iPhone" becomes "jdoe's iPhone". A rename that throws escapes the consumer and ends
    // whatever loop is applying it.
    return device -> modifyDeviceDisplayName(airlock2FADeviceId(device.deviceId()), airlock2FADeviceDisplayName(username + "'s " + device.type()));
  }

}
