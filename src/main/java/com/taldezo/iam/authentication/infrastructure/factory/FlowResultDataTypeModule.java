/*
 * Binds and exposes the Class<? extends FlowResultData> key to AuthenticationFlowResultData, so
 * code injecting that class object receives the authentication result type.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.taldezo.iam.flow.auth.api.infrastructure.transfer.response.AuthenticationFlowResultData;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

/**
 * {@link PrivateModule} for {@link FlowResultData} type binding and exposing.
 */
public class FlowResultDataTypeModule extends PrivateModule {

    @Override
    protected void configure() {
        // A TypeLiteral is required because a generic Class type cannot be used as a plain class
        // key; the expose call must use the identical literal.
        bind(new TypeLiteral<Class<? extends FlowResultData>>() {
        }).toInstance(AuthenticationFlowResultData.class);
        expose(new TypeLiteral<Class<? extends FlowResultData>>() {
        });
    }
}
