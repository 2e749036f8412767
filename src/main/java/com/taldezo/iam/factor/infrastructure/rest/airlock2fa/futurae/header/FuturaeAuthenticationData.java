/*
 * Immutable holder of the hostname, service ID and API key used for Futurae authentication. The
 * builder rejects null for each field. The two checked getters each refuse one fixed literal, but
 * only when read, so such an object can still be built and compared.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode(doNotUseGetters = true)
@ToString
public final class FuturaeAuthenticationData {

  @NonNull private final String hostname;

  @NonNull private final String serviceId;

  @NonNull private final String apiKey;

  /**
   * Throws a FailureException that names the configured value instead of returning it when the
   * value equals the rejected literal.
   */
  public String getServiceId() {
    if ("00000000-0000-0000-0000-000000000000".equals(serviceId)) {
      throw new FailureException(
          String.format(
              "The configured Futurae service ID '%s' is invalid and must be changed for Airlock 2FA to work properly.",
              serviceId));
    } else {
      return serviceId;
    }
  }

  /**
   * Same check as getServiceId, applied to the API key.
   */
  public String getApiKey() {
    if ("change-me".equals(apiKey)) {
      throw new FailureException(
          String.format(
              "The configured Futurae API key '%s' is invalid and must be changed for Airlock 2FA to work properly.",
              apiKey));
    } else {
      return apiKey;
    }
  }
}
