/*
 * Record holding the interceptor configurations for technical clients; it stores the given list
 * reference without copying it.
 */
package com.taldezo.iam.techclient.domain.model;

import com.taldezo.iam.techclient.api.application.configuration.TechnicalClientInterceptorConfig;

import java.util.List;

public record TechClientSettings(List<TechnicalClientInterceptorConfig> interceptorConfigs) { }
