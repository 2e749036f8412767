/*
 * Assembles the Remember-Me consistency service from a RememberMeConfig. It builds a tenant-scoped
 * jOOQ repository from the config's repository settings and pairs it with a class logger and an
 * audit sink that forwards each message to AuditLogger.log. The class is meant for static use
 * only: the private constructor throws, so it cannot be instantiated, even reflectively.
 */
package com.taldezo.iam.common.infrastructure.rememberme;

import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.application.service.rememberme.RememberMeConsistencyUserChangeService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeCommonRepository;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;

/**
 * Creates the service that keeps Remember-Me tokens consistent on user deletion and renames.
 */
public final class RememberMeConsistencyRepositoryFactory {

    private RememberMeConsistencyRepositoryFactory() {
        throw new AssertionError("factory");
    }

    public static RememberMeConsistencyUserChangeService createRememberMeConsistencyUserChangeService(
            RememberMeConfig config) {
        return new RememberMeConsistencyUserChangeServiceImpl(
                createRememberMeConsistencyRepository(config),
                ELoggerFactory.getLogger(RememberMeConsistencyUserChangeServiceImpl.class),
                AuditLogger::log);
    }

    private static RememberMeCommonRepository createRememberMeConsistencyRepository(RememberMeConfig config) {
        return new RememberMeCommonRepositoryImpl(config.getRepository().jooqConfig());
    }
}
