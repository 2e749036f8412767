/*
 * Configuration contract with one getter, getLogic, returning the Interceptor instance that
 * implementations choose to supply.
 */
package com.taldezo.iam.techclient.api.application.configuration;

import com.taldezo.iam.common.api.domain.service.Interceptor;

/**
 * Config of an interceptor that is run when technical clients, their certificates or their OAuth2 metadata change.
 */
public interface TechnicalClientInterceptorConfig {

    Interceptor getLogic();
}
