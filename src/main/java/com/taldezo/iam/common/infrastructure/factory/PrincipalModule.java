/*
 * Supplies the exposed java.security.Principal from the named "authentee", and fails provisioning
 * when no authenticated user is present.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.ProvisionException;

import jakarta.inject.Named;

import java.security.Principal;
import java.util.Optional;

/**
 * Injection Module for the {@link Principal}.
 */
public final class PrincipalModule extends PrivateModule {

   /**
    * Provide the Principal.
    *
    * @param authentee the authenticated user
    */
   @Provides
   @Exposed
   Principal providePrincipal(@Named("authentee") Optional<Authentee> authentee) {
      if (authentee.isPresent()) {
         // The lambda implements Principal.getName, so the name is the user identity's id value,
         // read when getName is called.
         return () -> authentee.get().userIdentity().id().getValue();
      } else {
         // Provisioning fails instead of yielding an anonymous Principal, so an injection point
         // only works when an Authentee is present.
         throw new ProvisionException("Cannot provide Principal since no Authentee is present.");
      }
   }

   @Override
   protected void configure() {
      // do nothing
   }

}
