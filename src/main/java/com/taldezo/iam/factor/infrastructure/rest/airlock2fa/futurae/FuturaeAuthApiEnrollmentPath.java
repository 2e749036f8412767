/*
 * Lists the Futurae Auth API enrollment and device endpoints, which share the "/srv/auth/v1"
 * prefix with the authentication paths; for example, ENROLL_STATUS.path() gives
 * "/srv/auth/v1/user/enroll_status".
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FuturaeAuthApiEnrollmentPath {
  DEVICES("user/devices"),
  ENROLL("user/enroll"),
  ENROLL_STATUS("user/enroll_status"),
  UNENROLL_DEVICE("user/unenroll"),
  /**
   * Unlike the others, this sub-path has no "user/" segment, so it resolves to
   * "/srv/auth/v1/binding_token".
   */
  FLOW_BINDING_TOKEN("binding_token"),
  ;

  private static final String FUTURAE_AUTH_API_BASE_PATH = "srv/auth";
  private static final String FUTURAE_AUTH_API_VERSION = "v1";

  private final String subPath;

  public String path() {
    return String.format(
        "/%s/%s/%s", FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath);
  }

  /**
   * Adds the extra segment verbatim, which is how DEVICES.path(id) addresses a single device.
   */
  public String path(final String subSubPath) {
    return String.format(
        "/%s/%s/%s/%s", FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath, subSubPath);
  }
}
