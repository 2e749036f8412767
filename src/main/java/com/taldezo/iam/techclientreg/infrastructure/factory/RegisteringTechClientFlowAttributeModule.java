/*
 * Makes the current flow's RegisteringTechClientFlowAttribute injectable by reading it from the
 * flow attribute repository.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.techclientreg.domain.model.flow.RegisteringTechClientFlowAttribute;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class RegisteringTechClientFlowAttributeModule extends PrivateModule {

    @Provides
    @Exposed
    RegisteringTechClientFlowAttribute provideRegisteringTechClientFlowAttribute(FlowAttributeRepository flowAttributes) {
        // This attribute is required. Injecting it while the flow has no such attribute throws
        // FailureException, instead of handing an empty value to the caller.
        return flowAttributes.tryGetAttribute(RegisteringTechClientFlowAttribute.class).orElseThrow(
                () -> new FailureException("No RegisteringTechClientFlowAttribute found"));
    }

    @Override
    protected void configure() {
        // No additional configuration
    }
}
