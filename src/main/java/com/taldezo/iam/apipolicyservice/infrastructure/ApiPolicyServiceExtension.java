package com.taldezo.iam.apipolicyservice.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/** Application extension interface for the api-policy-service app. */
public interface ApiPolicyServiceExtension extends ApplicationExtension {}
