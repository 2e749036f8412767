/*
 * Adapts the shared Procivis request factory to Procivis Desk. The base URL comes from settings,
 * and a token is always taken from an injected value provider, so every request carries a bearer
 * Authorization header.
 */
package com.taldezo.iam.ssi.infrastructure.rest;

import com.taldezo.iam.common.api.domain.model.valueprovider.CachingValueProvider;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisDeskSsiServiceSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Creates HTTP requests to Procivis Desk, authenticated with a bearer access token.
 */
public final class ProcivisDeskRequestFactory extends AbstractProcivisRequestFactory {

   private final Provider<ProcivisDeskSsiServiceSettings> settings;
   private final Provider<ValueProvider<String>> accessTokenProvider;

   @Inject
   public ProcivisDeskRequestFactory(Provider<ProcivisDeskSsiServiceSettings> settings,
                                     Provider<ValueProvider<String>> accessTokenProvider) {
      this.settings = settings;
      this.accessTokenProvider = accessTokenProvider;
   }

   @Override
   protected URI procivisUrl() {
      return settings.get().procivisUrl();
   }

   @Override
   protected Optional<String> accessToken(boolean forceRefresh) {
      // A forced refresh reaches the provider only when it is a CachingValueProvider, via
      // getValue(true). Otherwise, or without force, getValue() is used. A null token throws
      // NullPointerException on both paths, from Optional.of or from requireNonNull.
      if (forceRefresh && accessTokenProvider.get() instanceof CachingValueProvider<String> cachingAccessTokenProvider) {
         return Optional.of(cachingAccessTokenProvider.getValue(true));
      }
      return Optional.of(Objects.requireNonNull(accessTokenProvider.get().getValue()));
   }
}
