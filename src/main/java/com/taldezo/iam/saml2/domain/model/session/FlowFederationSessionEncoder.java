package com.taldezo.iam.saml2.domain.model.session;

import java.util.Optional;

/**
 * Encodes {@link FlowFederationSession} into a cookie value and decodes a {@link FlowFederationSessionCookieValue}.
 */
public interface FlowFederationSessionEncoder {

    /**
     * Encodes the given {@link FlowFederationSession} into a cookie value, or returns an empty result.
     */
    Optional<FlowFederationSessionCookieValue> encode(FlowFederationSession session);
    /**
     * Decodes a {@link FlowFederationSessionCookieValue} into a {@link FlowFederationSession}, or returns an empty result.
     */
    Optional<FlowFederationSession> decode(FlowFederationSessionCookieValue value);
}
