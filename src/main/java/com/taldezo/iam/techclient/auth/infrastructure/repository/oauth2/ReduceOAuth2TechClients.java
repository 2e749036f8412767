/*
 * Hands out ReduceClients objects that pair the shared injected CollectClients collector with
 * either a supplier of one optional OAuth2TechClient or a supplier of a collection of them, both
 * over OAuth2TechClientBuilders. Each call creates a new ReduceClients, while the injected
 * collector and suppliers are reused across calls.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.infrastructure.repository.ReduceClients;
import com.taldezo.iam.techclient.infrastructure.repository.SupplyInstances;
import com.taldezo.iam.techclient.infrastructure.repository.SupplySingleInstance;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

public final class ReduceOAuth2TechClients {

   private final CollectClients collector;
   private final SupplySingleInstance<OAuth2TechClient, OAuth2TechClientBuilders> singleInstanceSupplier;
   private final SupplyInstances<OAuth2TechClient, OAuth2TechClientBuilders> instancesSupplier;

   @Inject
   public ReduceOAuth2TechClients(CollectClients collector,
                                  SupplySingleInstance<OAuth2TechClient, OAuth2TechClientBuilders> singleInstanceSupplier,
                                  SupplyInstances<OAuth2TechClient, OAuth2TechClientBuilders> instancesSupplier) {
      this.collector = collector;
      this.singleInstanceSupplier = singleInstanceSupplier;
      this.instancesSupplier = instancesSupplier;
   }

   /**
    * The Optional result type fits queries expected to yield at most one OAuth2 client.
    */
   public ReduceClients<OAuth2TechClientBuilders, Optional<OAuth2TechClient>> reduceToSingleOAuth2Client() {
      return new ReduceClients<>(collector, singleInstanceSupplier);
   }

   /**
    * Same collector, but the supplier yields every collected client as a Collection.
    */
   public ReduceClients<OAuth2TechClientBuilders, Collection<OAuth2TechClient>> reduceToOAuth2Clients() {
      return new ReduceClients<>(collector, instancesSupplier);
   }
}
