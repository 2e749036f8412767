/*
 * Assembles the remember-me management service for each request from two optional sources: a JSP
 * credential persister and a flow token repository. Both come from the users configuration, which
 * must be present. The service is exposed only as an Optional that is empty when neither source is
 * configured. The logger binding and the intermediate Optionals stay private to this module.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeAdminLogger;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeAdminLoggerImpl;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeJspPersisterService;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeJspPersisterServiceImpl;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeManagementService;
import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeManagementServiceImpl;
import com.taldezo.iam.admin.domain.model.rememberme.RememberMeTokenAdminRepository;
import com.taldezo.iam.admin.infrastructure.service.rememberme.RememberMeTokenAdminRepositoryImpl;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class RememberMeServiceModule extends PrivateModule {

    @Provides
    @RequestScoped
    Optional<CredentialPersister> provideCredentialPersister(Optional<UsersConfiguration> usersConfiguration) {
        // Each Optional built from the users configuration first checks that it exists, so a
        // missing users section is reported as a configuration error rather than silently
        // producing no service.
        ensureUsersConfigurationPresent(usersConfiguration);
        // flatMap is used because the JSP remember-me settings are themselves optional. Without
        // them there is no persister, and hence no JSP persister service.
        return usersConfiguration.flatMap(UsersConfiguration::getJspLoginappRememberMeSettings)
                                 .map(JspRememberMeConfig::getCredentialPersister);
    }

    @Provides
    @RequestScoped
    Optional<RememberMeJspPersisterService> provideRememberMePersisterService(Optional<CredentialPersister> credentialPersister) {
        // The persister service exists only when a credential persister was configured.
        return credentialPersister.map(RememberMeJspPersisterServiceImpl::new);
    }

    @Provides
    @RequestScoped
    Optional<RememberMeTokenAdminRepository> provideRepository(Optional<UsersConfiguration> usersConfiguration) {
        ensureUsersConfigurationPresent(usersConfiguration);
        // The flow repository exists only when remember-me management is enabled and flow
        // remember-me settings are present. It is built on the jOOQ config of the configured
        // repository.
        return usersConfiguration.filter(UsersConfiguration::isRememberMeManagementEnabled)
                                 .flatMap(UsersConfiguration::getFlowRememberMeSettings)
                                 .map(RememberMeConfig::getRepository)
                                 .map(RememberMeRepositoryConfig::jooqConfig)
                                 .map(RememberMeTokenAdminRepositoryImpl::new);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<RememberMeManagementService> provideRememberMeManagementService(Optional<RememberMeJspPersisterService> persister,
                                                                            Optional<RememberMeTokenAdminRepository> repository,
                                                                            RememberMeAdminLogger logger) {
        // The service is built when at least one source exists, and both Optionals are passed as
        // they are. For example, with JSP settings present but management disabled, the persister
        // is present, the repository is empty, and the service gets only the JSP persister.
        if (persister.isEmpty() && repository.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(RememberMeManagementServiceImpl.builder()
                                                          .jspTokenPersister(persister)
                                                          .flowTokenRepository(repository)
                                                          .logger(logger)
                                                          .build());
    }

    @Override
    protected void configure() {
        // The logger is request-scoped and private, visible only to the service built above.
        bind(RememberMeAdminLogger.class).to(RememberMeAdminLoggerImpl.class).in(RequestScoped.class);
    }

    /**
     * checkPresent's result is ignored because callers keep working with the Optional itself.
     */
    private static void ensureUsersConfigurationPresent(Optional<UsersConfiguration> usersConfiguration) {
        ServiceConfigurationException.checkPresent(usersConfiguration, "users not configured");
    }
}
