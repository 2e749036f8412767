/*
 * Provides the current time as a Date, taken from the TimeProvider on each call.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeNowValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;

@LogicForConfig(DateAndTimeNowValueProviderConfig.class)
public final class DateAndTimeNowValueProvider implements ValueProvider<Date> {

  /**
   * Resolved through a Provider at call time rather than held directly, so each getValue uses the
   * instance the injector supplies then.
   */
  private final Provider<TimeProvider> timeProvider;

  @Inject
  DateAndTimeNowValueProvider(Provider<TimeProvider> timeProvider) {
    this.timeProvider = timeProvider;
  }

  @Override
  public Date getValue() {
    return timeProvider.get().getCurrentTime();
  }
}
