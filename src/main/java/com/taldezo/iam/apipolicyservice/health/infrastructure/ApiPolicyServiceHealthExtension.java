package com.taldezo.iam.apipolicyservice.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/** Application extension interface for the api-policy-service-health app. */
public interface ApiPolicyServiceHealthExtension extends ApplicationExtension {}
