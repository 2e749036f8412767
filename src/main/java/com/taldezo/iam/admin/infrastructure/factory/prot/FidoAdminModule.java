/*
 * Builds the FIDO credential administration stack for admin use from the token controller
 * registered under FIDO. That controller's config supplies the repository settings and the AAGUID
 * mappings, which are turned into a database configuration and an authenticator metadata registry.
 * These stay private, feeding the credential repository bound in configure. Exposed are the
 * request-scoped admin service, the admin logger, and an AuthenticationMethod named FIDO, the
 * controller id AuthenticationMethodServiceModule looks methods up by.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.fido.FidoTokenControllerConfig;
import com.taldezo.iam.admin.application.service.token.fido.FidoAdminLogger;
import com.taldezo.iam.admin.application.service.token.fido.FidoAdminLoggerImpl;
import com.taldezo.iam.admin.application.service.token.fido.FidoUserCredentialAdminService;
import com.taldezo.iam.admin.application.service.token.fido.FidoUserCredentialAdminServiceImpl;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController.TokenControllers;
import com.taldezo.iam.admin.domain.model.token.fido.FidoAuthenticationMethod;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoAaguidMappingsConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoCustomAaguidMappingConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoDefaultAaguidMappingsConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadata;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistry;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistryImpl.FidoAuthenticatorMetadataRegistryImplBuilder;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactoryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoUserCredentialRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;
import static com.taldezo.iam.database.infrastructure.TenantId.tenantId;
import static com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadata.authenticatorMetadata;
import static com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModel.authenticatorModel;
import static com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModelId.authenticatorAaguid;
import static com.taldezo.iam.factor.domain.model.fido.FidoKnownAuthenticatorMetadata.knownAuthenticatorMetadata;
import static com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactoryImpl.fidoExistingAttestationObjectFactory;

/** Module that builds the {@link FidoUserCredentialAdminService} for admin usage. */
public class FidoAdminModule extends PrivateModule {

    @Provides
    FidoTokenControllerConfig provideFidoTokenController(TokenControllers tokenControllers) {
        Optional<FidoTokenControllerConfig> tokenController = tokenControllers.ofId("FIDO");
        // A missing FIDO controller is reported through checkPresent; every binding derived from
        // it fails the same way.
        return checkPresent(tokenController, "FIDO token controller must be configured.");
    }

    @Provides
    FidoRepositoryConfig provideRepositoryConfig(FidoTokenControllerConfig tokenControllerConfig) {
        return tokenControllerConfig.getRepository();
    }

    /**
     * The database type is read from the configured SQL data source, and the tenant id is wrapped
     * with tenantId; the transport persistence flag is passed beside the jOOQ config.
     */
    @Provides
    FidoRepositorySettings provideJooqConfig(FidoRepositoryConfig settings) {
        return new FidoRepositorySettings(
            new JooqConfig(
                settings.getSqlDataSource(),
                settings.getSqlDataSource().getDbType(),
                null,
                List.of(),
                settings.isLogQueries(),
                tenantId(settings.getTenantId())
            ),
            settings.isPersistTransports()
        );
    }

    @Provides
    FidoExistingAttestationObjectFactory provideAttestationObjectFactory() {
        // A new factory per injection, since this provider is unscoped.
        return fidoExistingAttestationObjectFactory();
    }

    @Provides
    List<FidoAaguidMappingsConfig> provideFidoAaguidMappingsConfig(FidoTokenControllerConfig tokenControllerConfig) {
        return tokenControllerConfig.getAaguidMappings();
    }

    @Provides
    FidoAuthenticatorMetadataRegistry provideFidoAuthenticatorRegistry(List<FidoAaguidMappingsConfig> config) {
        FidoAuthenticatorMetadataRegistryImplBuilder builder = FidoAuthenticatorMetadataRegistryImpl.builder();

        // Authenticator lists from all mapping configs are added to one builder in list order, so
        // default and custom mappings can be combined.
        config.forEach(c -> builder.authenticators(aaguidMappingLogic(c)));

        return builder.build();
    }

    /**
     * Maps one mapping config to metadata entries: the default config yields the full
     * known-authenticator list, and a custom config yields exactly one entry pairing its AAGUID
     * with its description as model.
     */
    private static List<FidoAuthenticatorMetadata> aaguidMappingLogic(FidoAaguidMappingsConfig config) {
        if (config instanceof FidoDefaultAaguidMappingsConfig) {
            return knownAuthenticatorMetadata();
        } else if (config instanceof FidoCustomAaguidMappingConfig singleAuthenticatorMetadataConfig) {
            return Collections.singletonList(
                authenticatorMetadata(
                    authenticatorAaguid(singleAuthenticatorMetadataConfig.getAaguid()),
                    authenticatorModel(singleAuthenticatorMetadataConfig.getDescription())
                )
            );
        } else {
            // Any other mapping subtype fails provision, naming the unexpected class.
            throw new IllegalStateException("Unknown type of " + config.getClass().getCanonicalName());
        }
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("FIDO")
    AuthenticationMethod provideAuthMethod(FidoTokenControllerConfig controller, FidoUserCredentialRepository repository) {
        // The configured id and both selectability flags come from the controller; the repository
        // is the private FidoUserCredentialRepositoryImpl binding.
        return FidoAuthenticationMethod.builder()
            .configuredId(controller.getConfiguredId())
            .selectableAsActiveAuthMethod(controller.isSelectableAsActiveAuthMethod())
            .selectableAsNextAuthMethod(controller.isSelectableAsNextAuthMethod())
            .repository(repository)
            .build();
    }

    @Override
    protected void configure() {
        // Repository and factory bindings are unscoped and private, used only inside this module.
        bind(FidoUserCredentialRepository.class).to(FidoUserCredentialRepositoryImpl.class);
        bind(FidoUserCredentialFactory.class).to(FidoUserCredentialFactoryImpl.class);
        bind(FidoAdminLogger.class).to(FidoAdminLoggerImpl.class).in(RequestScoped.class);
        expose(FidoAdminLogger.class);
        // The service and the logger are request scoped, so an active request is needed to resolve
        // them.
        bind(FidoUserCredentialAdminService.class).to(FidoUserCredentialAdminServiceImpl.class).in(RequestScoped.class);
        expose(FidoUserCredentialAdminService.class);
    }
}
