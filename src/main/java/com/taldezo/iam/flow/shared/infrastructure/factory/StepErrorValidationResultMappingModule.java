/*
 * Guice private module binding ValidationResultMapper to ValidationResultMapperImpl and exposing
 * it to the parent injector.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.mapper.ValidationResultMapperImpl;
import com.google.inject.PrivateModule;

public class StepErrorValidationResultMappingModule extends PrivateModule {

  @Override
  protected void configure() {
    // No scope is given, so each injection gets a new mapper.
    bind(ValidationResultMapper.class).to(ValidationResultMapperImpl.class);
    expose(ValidationResultMapper.class);
  }
}
