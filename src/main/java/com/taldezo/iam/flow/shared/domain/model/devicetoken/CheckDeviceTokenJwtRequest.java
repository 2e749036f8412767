package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/** Request for checking a device token JWT. */
@Value
@AllArgsConstructor
@Builder(toBuilder = true, builderMethodName = "")
public class CheckDeviceTokenJwtRequest {

  String username;
  String jwt;

  /** Creates a builder that is already filled with the given username and JWT. */
  public static CheckDeviceTokenJwtRequestBuilder builder(String username, String jwt) {
    // The no-arg builder is suppressed, so every builder starts from a username and JWT, though
    // either may be null.
    return new CheckDeviceTokenJwtRequest(username, jwt).toBuilder();
  }
}
