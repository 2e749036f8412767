package com.taldezo.iam.common.domain.model.geolocation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;

import java.util.Optional;

/** Interface for providers that determine the {@link Geolocation} of an IP address. */
public interface GeolocationProvider {

  /**
   * Returns the corresponding {@link Geolocation}
   *
   * @return The geolocation, can be empty
   * @throws GeolocationProviderException if the geolocation could not be determined
   */
  Optional<Geolocation> determineGeolocation(IpAddress ipAddress)
      throws GeolocationProviderException;

  /**
   * Signals a failed lookup, as distinct from an empty result, which the provider returns when it
   * found nothing for the address.
   */
  class GeolocationProviderException extends FailureException {

    public GeolocationProviderException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}
