/*
 * Builds a GenericTokenService for a token type. It finds the GenericTokenEndpoint whose type
 * matches among the injected endpoints, then wires in that endpoint's token repository and
 * attribute mapping, a read-only attribute validator, and an event service chosen from the
 * endpoint's event type. Dependencies are held as providers and resolved only when a service is
 * built, not at construction. Every getServiceForType call goes through a new builder and so
 * returns a new service. An unknown type fails with ServiceConfigurationException before anything
 * is built.
 */
package com.taldezo.iam.admin.infrastructure.factory;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig.TokenEventType;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenEventService;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenReadOnlyAttributeValidator;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenService;
import com.taldezo.iam.admin.application.service.token.generic.NoTokenEventsService;
import com.taldezo.iam.admin.application.service.token.generic.device.DeviceTokenEventsService;
import com.taldezo.iam.admin.application.service.token.generic.email.EmailTokenEventsService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.TokenType;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenEndpoint;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenEventFactory;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;

/**
 * A factory for {@link GenericTokenService}.
 */
public class TokenServiceFactory {

    /**
     * The endpoint list is fetched through this provider on every lookup. One getServiceForType
     * call reads it three times: directly, again for the attribute mapping, and once more inside
     * createValidator.
     */
    private final Provider<List<GenericTokenEndpoint>> tokenEndpoints;
    private final Provider<ManagedUserRepository> userRepository;
    private final Provider<EmailAddressChangesEventFactory> emailEventFactory;
    private final Provider<DeviceTokenEventFactory> deviceTokenEventFactory;
    private final SigningLogger signingLogger;

    @Inject
    public TokenServiceFactory(Provider<List<GenericTokenEndpoint>> tokenEndpoints,
            Provider<ManagedUserRepository> userRepository, Provider<EmailAddressChangesEventFactory> emailEventFactory,
            Provider<DeviceTokenEventFactory> deviceTokenEventFactory, SigningLogger signingLogger) {
        this.tokenEndpoints = tokenEndpoints;
        this.userRepository = userRepository;
        this.emailEventFactory = emailEventFactory;
        this.deviceTokenEventFactory = deviceTokenEventFactory;
        this.signingLogger = signingLogger;
    }

    /**
     * Create a {@link GenericTokenService} for the type provided.
     *
     * @param tokenType the {@link TokenType} for which the service will be responsible.
     *
     * @return the {@link GenericTokenService} for the provided {@link TokenType}.
     */
    public GenericTokenService getServiceForType(TokenType tokenType) {
        // The mapping on the builder and the mapping inside createValidator each come from a
        // separate lookup. Each lookup repeats the provider call and the scan of the list.
        GenericTokenEndpoint endpoint = getEndpointForType(tokenType);
        return GenericTokenService.builder()
            .signingLogger(signingLogger)
            .tokenRepository(endpoint.getTokenRepository())
            .userRepository(userRepository.get())
            .attributeMapping(getEndpointForType(tokenType).getAttributeMapping())
            .attributeValidator(createValidator(tokenType))
            .tokenType(tokenType)
            .eventService(createEventServiceForType(endpoint.getTokenEventType()))
            .build();
    }

    /**
     * The choice is made by enum identity. EMAIL gets an EmailTokenEventsService and DEVICE_TOKEN
     * a DeviceTokenEventsService. Any other value, including null, falls through to
     * NoTokenEventsService. A new event service is created on each call.
     */
    private GenericTokenEventService createEventServiceForType(TokenEventType eventType) {
        if (eventType == TokenEventType.EMAIL) {
            return new EmailTokenEventsService(emailEventFactory.get());
        } else if (eventType == TokenEventType.DEVICE_TOKEN) {
            return new DeviceTokenEventsService(deviceTokenEventFactory.get());
        }
        return new NoTokenEventsService();
    }

    /**
     * The validator is built from the same endpoint's attribute mapping that the service receives,
     * so both use one set of attribute definitions.
     */
    private Validator<Map<String, Object>> createValidator(final TokenType tokenType) {
        return new GenericTokenReadOnlyAttributeValidator(getEndpointForType(tokenType).getAttributeMapping());
    }

    /**
     * If several endpoints declare the same type, findAny may return any of them. A null type
     * matches nothing, so the call fails with the message "Unknown token type null".
     */
    private GenericTokenEndpoint getEndpointForType(final TokenType type) {
        return tokenEndpoints.get()
            .stream()
            .filter(tokenEndpoint -> tokenEndpoint.getTokenType().equals(type))
            .findAny()
            .orElseThrow(() -> new ServiceConfigurationException(String.format("Unknown token type %s", type)));
    }
}
