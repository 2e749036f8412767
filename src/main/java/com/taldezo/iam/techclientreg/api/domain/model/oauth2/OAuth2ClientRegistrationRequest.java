package com.taldezo.iam.techclientreg.api.domain.model.oauth2;

import java.util.Optional;

/**
 * Pairs the parsed metadata with the software statement, if the request carried one.
 */
public interface OAuth2ClientRegistrationRequest {

    OAuth2ClientRegistrationMetadata getMetadata();

    /**
     * A JWS representing a software statement, as specified in RFC 7591
     */
    Optional<String> getSoftwareStatement();
}
