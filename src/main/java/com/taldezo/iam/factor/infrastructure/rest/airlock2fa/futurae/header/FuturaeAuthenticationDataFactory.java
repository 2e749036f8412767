/*
 * Builds FuturaeAuthenticationData from a FuturaeServerConfig, taking the hostname from the server
 * URI's host; the enum has no constants and serves only as a holder for static methods.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header;

import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;

public enum FuturaeAuthenticationDataFactory {
  ;

  public static FuturaeAuthenticationData createFuturaeAuthenticationData(
      FuturaeServerConfig settingsConfig) {

    return FuturaeAuthenticationData.builder()
        .hostname(settingsConfig.getServerURI().getHost())
        .serviceId(settingsConfig.getServiceId())
        .apiKey(settingsConfig.getAuthApiKey())
        .build();
  }

  /**
   * Differs from the method above only in using the admin API key instead of the auth API key.
   */
  public static FuturaeAuthenticationData createFuturaeAdminAuthenticationData(
      FuturaeServerConfig settingsConfig) {

    return FuturaeAuthenticationData.builder()
        .hostname(settingsConfig.getServerURI().getHost())
        .serviceId(settingsConfig.getServiceId())
        .apiKey(settingsConfig.getAdminApiKey())
        .build();
  }
}
