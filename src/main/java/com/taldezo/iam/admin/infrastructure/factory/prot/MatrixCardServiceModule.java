/*
 * Wires the matrix card token feature from the token controller registered under the id MATRIX.
 * Each provider derives settings from that controller. The creator and writer consume those
 * settings, and a generator is offered only when generator config is present.
 * MatrixCardAdminService is request-scoped and exposed. So is the AuthenticationMethod named
 * MATRIX, which receives the service only as a Provider. All other bindings stay private, and none
 * of the providers is a singleton, so the controller lookup repeats for each provision that needs
 * it.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.matrixcard.MatrixCardGeneratorConfig;
import com.taldezo.iam.admin.application.configuration.matrixcard.MatrixTokenController;
import com.taldezo.iam.admin.application.service.matrixcard.MatrixCardAdminService;
import com.taldezo.iam.admin.application.service.matrixcard.MatrixCardRepository;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixAuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardCreator;
import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardGenerator;
import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardWriter;
import com.taldezo.iam.admin.domain.model.token.matrixcard.generator.MatrixCardWriterImpl;
import com.taldezo.iam.admin.domain.model.token.matrixcard.persistence.MatrixCardPersistenceConverter;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.util.password.hash.IdentityPasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

public class MatrixCardServiceModule extends PrivateModule {

    /**
     * The Optional returned by ofId is passed to checkPresent together with the error text for a
     * missing controller. The result of checkPresent is returned as the controller itself.
     */
    @Provides
    MatrixTokenController tokenController(Provider<TokenController.TokenControllers> tokenControllers) {
        return ServiceConfigurationException.checkPresent(
                tokenControllers.get().ofId("MATRIX"),
                "Matrix token controller must be configured.");
    }

    @Provides
    TokenListPersister tokenListPersister(MatrixTokenController controller) {
        return controller.getTokenListPersister();
    }

    @Provides
    Optional<Duration> validityDuration(MatrixTokenController controller) {
        return controller.getValidity();
    }


    @Provides
    MatrixCardCreator.MatrixCardCreatorSettings creatorSettings(MatrixTokenController controller) {
        // When the controller has no generator config, the creator gets these fallbacks: the
        // DIGITS alphabet, token length 0, 0 tokens per list, and an IdentityPasswordHash. The
        // generator provider below returns empty in that same case.
        Optional<MatrixCardGeneratorConfig> config = controller.getMatrixCardGeneratorConfig();
        return new MatrixCardCreator.MatrixCardCreatorSettings(
                config.map(MatrixCardGeneratorConfig::getTokenAlphabet).orElse(TokenType.Alphabet.DIGITS),
                config.map(MatrixCardGeneratorConfig::getTokenLength).orElse(0),
                config.map(MatrixCardGeneratorConfig::getTokensPerList).orElse(0),
                config.map(MatrixCardGeneratorConfig::getHashFunction).orElse(new IdentityPasswordHash()));
    }


    @Provides
    MatrixCardWriterImpl.MatrixCardWriterSettings writerSettings(MatrixTokenController controller) {
        Optional<MatrixCardGeneratorConfig> config = controller.getMatrixCardGeneratorConfig();
        // Without generator config, the renderer is null, old token lists are not deleted, both
        // directories are empty, and the file name prefix and suffix are empty strings.
        return new MatrixCardWriterImpl.MatrixCardWriterSettings(
                config.map(MatrixCardGeneratorConfig::getTokenListRenderer).orElse(null),
                config.map(MatrixCardGeneratorConfig::isDeleteOldTokenLists).orElse(false),
                config.flatMap(MatrixCardGeneratorConfig::getWorkingDirectory),
                config.flatMap(MatrixCardGeneratorConfig::getOutputDirectory),
                config.map(MatrixCardGeneratorConfig::getFileNamePrefix).orElse(""),
                config.map(MatrixCardGeneratorConfig::getFileNameSuffix).orElse(""));
    }

    /**
     * Creator and writer are method parameters, so Guice constructs them even when the result is
     * empty. This works because their settings providers above fall back to defaults.
     */
    @Provides
    Optional<MatrixCardGenerator> generator(
            MatrixTokenController controller,
            MatrixCardCreator creator,
            MatrixCardWriter writer) {

        // For example, a MATRIX controller with no generator config yields Optional.empty(). With
        // config, a new generator wraps the injected creator and writer.
        if (controller.getMatrixCardGeneratorConfig().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new MatrixCardGenerator(creator, writer));
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("MATRIX")
    AuthenticationMethod provideAuthMethod(
            MatrixTokenController controller,
            Provider<MatrixCardAdminService> service,
            CurrentAdministrator administrator) {
        // The admin service is handed over as a Provider, not as an instance, so resolving the
        // request-scoped service is left to MatrixAuthenticationMethod.
        return new MatrixAuthenticationMethod(
                controller.getConfiguredId(),
                controller.isAutoOrder(),
                controller.isAutoOrderForNewUsers(),
                controller.mayBeSelectedAsAuthMethod(),
                controller.mayBeSelectedAsNextAuthMethod(),
                service,
                administrator);
    }

    @Override
    protected void configure() {
        // Untargeted bindings make these concrete classes injectable inside the private module
        // without exposing them.
        bind(MatrixCardRepository.class);
        bind(MatrixCardPersistenceConverter.class);
        bind(MatrixCardCreator.class);
        bind(MatrixCardWriter.class).to(MatrixCardWriterImpl.class);

        // Request scope requires the Guice servlet request scope to be active whenever the service
        // is resolved. Exposing it lets other modules inject the admin service.
        bind(MatrixCardAdminService.class).in(RequestScoped.class);
        expose(MatrixCardAdminService.class);
    }

}
