/*
 * Provides RequestAttributes for the current HTTP request, derived from the servlet request, the
 * resolved client IP and an optional geolocation provider.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.infrastructure.request.RequestAttributeExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Injection module for the request specific {@link RequestAttributes}.
 */
public final class RequestAttributesModule extends PrivateModule {

   /**
    * Provides the request specific {@link RequestAttributes}.
    */
   @Exposed
   @Provides
   RequestAttributes provideRequestAttributes(ClientIp clientIp, HttpServletRequest request,
         Optional<GeolocationProvider> geolocationProvider) {
      // A fresh extractor is created for each provision; no scope is declared, so every injection
      // repeats the extraction.
      RequestAttributeExtractor extractor = new RequestAttributeExtractor();
      // The client IP is passed in already resolved from ClientIp rather than read from the
      // request here.
      return extractor.extractRequestAttributes(request, clientIp.getIp(), geolocationProvider);
   }

   @Override
   protected void configure() {
    // nothing to do.
   }
}
