/*
 * Binds FlowResultMapper to its implementation in request scope and exposes only the interface, so
 * each request shares one mapper instance.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.mapper.FlowResultMapperImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class FlowResultMapperModule extends PrivateModule {

  @Override
  protected void configure() {
    bind(FlowResultMapper.class).to(FlowResultMapperImpl.class).in(RequestScoped.class);
    expose(FlowResultMapper.class);
  }

}
