/*
 * Provides a fixed Boolean taken from its configuration; there is no input and no computation.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.BooleanStaticValueProviderConfig;

import jakarta.inject.Inject;

import lombok.Builder;

/**
 * A {@link ValueProvider} for the static Boolean entry values (true or false).
 */
@Builder
@LogicForConfig(BooleanStaticValueProviderConfig.class)
public final class BooleanStaticValueProvider implements ValueProvider<Boolean> {

  private BooleanStaticValueProviderConfig config;

  @Inject
  public BooleanStaticValueProvider(BooleanStaticValueProviderConfig config) {
    this.config = config;
  }

  /**
   * The flag is read from the config on each call, so the result reflects whatever value that
   * config holds at that moment.
   */
  @Override
  public Boolean getValue() {
    return config.isValue();
  }

}
