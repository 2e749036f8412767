/*
 * Exposes the request credential stored in the current flow as an Optional, so having no
 * credential is a normal case.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.techclientreg.api.domain.model.request.RequestCredential;
import com.taldezo.iam.techclientreg.domain.model.flow.RequestCredentialFlowAttribute;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class RequestCredentialModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<RequestCredential> provideRequestCredential(FlowAttributeRepository flowAttributes) {
        // An empty Optional comes back when the attribute is missing. Optional.map also gives an
        // empty result when getCredential returns null. Consumers must handle the empty case.
        return flowAttributes.tryGetAttribute(RequestCredentialFlowAttribute.class).map(RequestCredentialFlowAttribute::getCredential);
    }

    @Override
    protected void configure() {
        // No additional configuration
    }
}
