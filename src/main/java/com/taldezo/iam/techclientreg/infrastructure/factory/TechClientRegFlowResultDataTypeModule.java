/*
 * Binds the class token Class<? extends FlowResultData> to TechClientRegFlowResultData.class and
 * exposes it, so code injecting that token gets this flow's result data type.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.taldezo.iam.techclientreg.api.infrastructure.transfer.response.TechClientRegFlowResultData;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

public class TechClientRegFlowResultDataTypeModule extends PrivateModule {
  @Override
  protected void configure() {
    bind(new TypeLiteral<Class<? extends FlowResultData>>() {
    }).toInstance(TechClientRegFlowResultData.class);
    // The exposed key must repeat the exact generic TypeLiteral; any other type argument would be
    // a different key.
    expose(new TypeLiteral<Class<? extends FlowResultData>>() {
    });
  }
}
