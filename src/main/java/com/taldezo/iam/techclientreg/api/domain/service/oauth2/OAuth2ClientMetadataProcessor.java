package com.taldezo.iam.techclientreg.api.domain.service.oauth2;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

import java.util.Optional;

/**
 * Implementations are bound to OAuth2ClientMetadataProcessorConfig. They read the request and
 * write only through the builder, returning an error instead of an empty Optional when metadata is
 * rejected.
 */
@LogicForConfig(OAuth2ClientMetadataProcessorConfig.class)
public interface OAuth2ClientMetadataProcessor {

    /**
     * A processor for client metadata.
     * The incoming request data is for information only, changes must be made using the technical client builder.
     *
     * @param requestData     DTO with incoming technical client registration request elements
     * @param technicalClient mutable copy of the client to be updated in the flow
     * @return empty if successful, otherwise the error
     */
    Optional<OAuth2ClientRegistrationError> updateClient(
        OAuth2ClientRegistrationRequest requestData,
        OAuth2TechnicalClientMetadataBuilder technicalClient
    );
}
