/*
 * Adapts the shared Procivis request factory to Procivis Core. The base URL and organisation come
 * from settings read through a provider on each use. List requests gain paging and organisation
 * parameters. No access token is supplied, so no request carries an Authorization header.
 */
package com.taldezo.iam.ssi.infrastructure.rest;

import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisCoreSsiServiceSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import static com.taldezo.iam.core.domain.model.http.HttpRequestParameter.httpRequestParameter;

/**
 * Creates HTTP requests to Procivis Core.
 */
public final class ProcivisCoreRequestFactory extends AbstractProcivisRequestFactory {

   /**
    * Appended to every list request: page 0 and pageSize 2.
    */
   private static final List<HttpRequestParameter> LIST_ENDPOINT_PARAMS = List.of(
      httpRequestParameter("page", "0"),
      httpRequestParameter("pageSize", "2")
   );
   private static final String ORGANISATION_PARAM = "organisationId";
   private final Provider<ProcivisCoreSsiServiceSettings> settings;

   @Inject
   public ProcivisCoreRequestFactory(Provider<ProcivisCoreSsiServiceSettings> settings) {
      this.settings = settings;
   }

   @Override
   protected URI procivisUrl() {
      return settings.get().procivisUrl();
   }

   @Override
   protected HttpRequestParameter[] withListEndpointParams(HttpRequestParameter[] params) {
      // Order is caller filters, then paging, then organisation. For example, name=kyc becomes
      // name=kyc, page=0, pageSize=2, organisationId=<configured id>.
      return Stream.of(
         Stream.of(params),
         LIST_ENDPOINT_PARAMS.stream(),
         Stream.of(httpRequestParameter(ORGANISATION_PARAM, settings.get().organizationId()))
      )
         .flatMap(Function.identity())
         .toArray(HttpRequestParameter[]::new);
   }

   @Override
   protected Optional<String> accessToken(boolean forceRefresh) {
      return Optional.empty();
   }
}
