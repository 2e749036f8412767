/*
 * Contract for turning an API key string into a technical client result.
 */
package com.taldezo.iam.apipolicyservice.application.service;

import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientResult;

public interface ResolveTechClientService {
    ResolveTechClientResult resolveTechClient(String apiKeySecret);
}
