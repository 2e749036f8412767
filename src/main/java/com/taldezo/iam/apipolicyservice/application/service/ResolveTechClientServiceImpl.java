/*
 * Resolves an API key string to a technical client view, returning either an error code or the
 * view. The checks run in a fixed order and stop at the first failure, so a locked client whose
 * key is also locked reports TECH_CLIENT_LOCKED.
 */
package com.taldezo.iam.apipolicyservice.application.service;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientViewRepository;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientError;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientResult;
import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import jakarta.inject.Inject;

import java.util.Optional;

public final class ResolveTechClientServiceImpl implements ResolveTechClientService {

    private final ApiPolicyServiceTechClientViewRepository techClientRepository;

    @Inject
    public ResolveTechClientServiceImpl(ApiPolicyServiceTechClientViewRepository techClientRepository) {
        this.techClientRepository = techClientRepository;
    }

    @Override
    public ResolveTechClientResult resolveTechClient(String apiKey) {
        // A string that cannot be parsed reports API_KEY_NOT_FOUND, the same as an unknown key, so
        // callers cannot tell the two apart.
        Optional<ApiKeySecret> apiKeySecret = ApiKeySecret.parse(apiKey);

        if (apiKeySecret.isEmpty()) {
            return new ResolveTechClientResult(ResolveTechClientError.API_KEY_NOT_FOUND);
        }

        Optional<ApiPolicyServiceTechClientView> techClient = techClientRepository.findBy(apiKeySecret.get());

        if (techClient.isEmpty()) {
            return new ResolveTechClientResult(ResolveTechClientError.API_KEY_NOT_FOUND);
        }

        if (techClient.get().isLocked()) {
            return new ResolveTechClientResult(ResolveTechClientError.TECH_CLIENT_LOCKED);
        }

        // Key locking is checked before validity, so a locked key reports API_KEY_LOCKED even if
        // it is also invalid.
        if (techClient.get().getApiKey().isLocked()) {
            return new ResolveTechClientResult(ResolveTechClientError.API_KEY_LOCKED);
        }

        if (!techClient.get().getApiKey().isValid()) {
            return new ResolveTechClientResult(ResolveTechClientError.API_KEY_INVALID);
        }

        // Only reached when every check has passed.
        return new ResolveTechClientResult(techClient.get());
    }
}
