/*
 * Binds the key Class<? extends FlowResultData> to the self-service result data class and exposes
 * it, so other modules can inject it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.taldezo.iam.publicselfservice.api.infrastructure.transfer.response.PublicSelfServiceFlowResultData;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

public class PublicSelfServiceFlowResultDataTypeModule extends PrivateModule {
    @Override
    protected void configure() {
        // The anonymous subclass keeps the wildcard generic type, which a plain class literal
        // cannot express as a binding key.
        TypeLiteral<Class<? extends FlowResultData>> typeLiteral = new TypeLiteral<>() {
        };

        bind(typeLiteral).toInstance(PublicSelfServiceFlowResultData.class);
        expose(typeLiteral);
    }
}
