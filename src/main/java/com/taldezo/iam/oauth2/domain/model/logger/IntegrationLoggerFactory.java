/*
 * Supplies an ELogger for a given class, and implementations decide how the logger is created.
 */
package com.taldezo.iam.oauth2.domain.model.logger;

import com.taldezo.iam.elog.api.ELogger;

public interface IntegrationLoggerFactory {
    ELogger create(Class<?> clazz);
}
