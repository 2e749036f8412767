package com.taldezo.iam.apipolicyservice.domain.model;

import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import java.util.Optional;

/**
 * Read-only access to the technical clients as seen by the API Policy Service.
 */
public interface ApiPolicyServiceTechClientViewRepository {

    /**
     * Empty if no API key with the secret's fingerprint exists or its stored secret does not match.
     */
    Optional<ApiPolicyServiceTechClientView> findBy(ApiKeySecret secret);
}
