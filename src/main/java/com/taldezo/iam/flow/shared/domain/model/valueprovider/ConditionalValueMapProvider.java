/*
 * Wraps another value map provider and passes its map through only while a flow condition holds.
 * Otherwise it logs the condition's display name and returns an empty map, so callers always
 * receive a map.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ConditionalValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

@LogicForConfig(ConditionalValueMapProviderConfig.class)
public class ConditionalValueMapProvider implements ValueMapProvider {

  private static final ELogger LOG = ELoggerFactory.getLogger(ConditionalValueMapProvider.class);
  private final Provider<FlowCondition> condition;
  private final Provider<ValueMapProvider> valueMapProvider;

  @Inject
  public ConditionalValueMapProvider(
      final Provider<FlowCondition> condition,
      final Provider<ValueMapProvider> valueMapProvider) {
    this.condition = condition;
    this.valueMapProvider = valueMapProvider;
  }

  @Override
  public Map<String, Object> provideValueMap() {

    // The condition is evaluated on every call rather than cached, so the same instance can return
    // values on one call and nothing on the next.
    if (this.condition.get().isFulfilled()) {
      return this.valueMapProvider.get().provideValueMap();
    }
    // The provider is resolved again just to read the display name used in the log message.
    LOG.debug(
        "Condition %s is not fulfilled, no values provided"
            .formatted(LogUtil.quote(this.condition.get().displayName())));
    // The empty map is immutable, so callers must not try to add entries to it.
    return Collections.emptyMap();
  }
}
