/*
 * Declares the contract for configuration objects that supply a geolocation provider.
 */
package com.taldezo.iam.common.application.configuration.geolocation;

import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;

public interface GeolocationProviderConfig {

  GeolocationProvider getProvider();
}
