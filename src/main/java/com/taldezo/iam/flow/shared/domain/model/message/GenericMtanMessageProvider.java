/*
 * Produces the mTAN message text by translating the configured resource key through the helper's
 * growable variant, bounded by the configured maximum length. The values come from the value
 * provider plus a "TOKEN" entry holding the literal placeholder "$TOKEN$", so the text carries
 * that marker instead of a real token.
 */
package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericMtanMessageProviderConfig;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

@LogicForConfig(GenericMtanMessageProviderConfig.class)
public class GenericMtanMessageProvider implements MtanMessageProvider {

  private final GenericMtanMessageProviderSettings settings;
  private final ValueMapProvider valueProvider;
  private final MessageProviderHelper messageProvider;

  @Inject
  public GenericMtanMessageProvider(
      GenericMtanMessageProviderSettings settings,
      ValueMapProvider valueProvider,
      MessageProviderHelper messageProvider) {

    this.settings = settings;
    this.valueProvider = valueProvider;
    this.messageProvider = messageProvider;
  }

  @Override
  public String generateMtanMessage() {
    return messageProvider.translateGrowableMessage(
        settings.getResourceKey(), settings.getMaxLength(), this::mtanValues);
  }

  /**
   * Works on a copy of the provider's map, and the put replaces any "TOKEN" the provider supplied
   * with the placeholder.
   */
  private Map<String, Object> mtanValues() {
    Map<String, Object> values = new HashMap<>(valueProvider.provideValueMap());
    values.put("TOKEN", "$TOKEN$");
    return values;
  }

  @lombok.Value
  public static class GenericMtanMessageProviderSettings {

    String resourceKey;
    /**
     * Passed as the length bound to translateGrowableMessage.
     */
    int maxLength;
  }
}
