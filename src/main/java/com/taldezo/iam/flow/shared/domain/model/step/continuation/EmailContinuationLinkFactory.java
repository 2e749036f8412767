package com.taldezo.iam.flow.shared.domain.model.step.continuation;

import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;

import java.net.URI;

/**
 * Factory to create an URL/URI based on properties and a given continuation token.
 */
public interface EmailContinuationLinkFactory {

    /**
     * Generates the link.
     *
     * @param token the continuation token
     */
    URI createLink(FlowContinuationToken token);
}
