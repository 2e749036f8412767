/*
 * Exposes a PrincipalInfo built by PrincipalInfoImpl.forUnknownIdentity(); the provider is
 * unscoped, so each injection calls that factory again.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class TechClientRegFlowPrincipalInfoModule extends PrivateModule {

  @Override
  protected void configure() {
  }

  @Provides
  @Exposed
  PrincipalInfo providePrincipalInfo() {
    return PrincipalInfoImpl.forUnknownIdentity();
  }
}
