/*
 * Exposes a per-request ExternalUriInfo from ExternalUriInfoFactory, fed by two fixed private
 * strategies: link creation always answers false, and the base URI passes through unchanged.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class TransactionApprovalExternalUriInfoModule extends PrivateModule {

  @Override
  protected void configure() {
    bind(ExternalLinkCreation.class).toInstance((externalUriInfo, uriInfo) -> false);
    bind(BaseUriDerivation.class).toInstance(baseUri -> baseUri);
  }

  @Provides
  @RequestScoped
  @Exposed
  ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
    // Request scope builds one ExternalUriInfo per servlet request and shares it across all
    // injections within that request.
    return factory.getExternalUriInfo();
  }
}
