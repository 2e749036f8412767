/*
 * Supplies the collector that turns the repository's row stream into an Optional client view. It
 * passes CollectClients, which merges rows into per-principal builders, to ReduceClients together
 * with a SupplySingleInstance.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.repository;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView.ApiPolicyServiceTechClientViewBuilder;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.techclient.infrastructure.repository.ReduceClients;
import com.taldezo.iam.techclient.infrastructure.repository.SupplySingleInstance;

import java.util.Optional;

final class ReduceApiPolicyServiceTechClients {

    /**
     * Holds only a static factory, so it is never instantiated.
     */
    private ReduceApiPolicyServiceTechClients() {
        // Nothing to do
    }

    public static ReduceClients<
            ApiPolicyServiceTechClientViewBuilder,
            Optional<ApiPolicyServiceTechClientView>>
    reduceToApiPolicyServiceTechClient(JwtHmacAndAesGcmEncryption macAndEncryption) {
        // Each call creates a new CollectClients, and with it a new row mapper.
        return new ReduceClients<>(
                new CollectClients(macAndEncryption),
                new SupplySingleInstance());
    }
}
