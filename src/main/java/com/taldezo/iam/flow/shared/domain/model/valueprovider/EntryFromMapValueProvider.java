package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;

import jakarta.inject.Provider;

/**
 * A {@link ValueProvider} that provides an entry in a {@link ValueMapProviderList}. With this class
 * multiple implementations of the ValueProvider could be implemented that access the same map to
 * read its contents.
 */
abstract class EntryFromMapValueProvider {

  private final Provider<ValueMapProviderList> valueMapProviderList;
  private final Provider<EntryFromMapValueProviderSettings> settings;

  /**
   * Constructor for a {@link EntryFromMapValueProvider}.
   *
   * @param valueMapProviderList holds all {@link ValueMapProvider} configured to be provided for
   *     this step
   * @param settings provides the key for the value to be retrieved
   */
  protected EntryFromMapValueProvider(
      final Provider<ValueMapProviderList> valueMapProviderList,
      final Provider<EntryFromMapValueProviderSettings> settings) {
    this.valueMapProviderList = valueMapProviderList;
    this.settings = settings;
  }

  /**
   * Retrieves the {@code key} from the {@link #settings} and provides the value with the key from
   * the {@link ValueMapProviderList}.
   *
   * @return may return null
   */
  protected Object getValueMapEntry() {
    // Each call asks the provider list for its complete value map and then looks up one key. A
    // missing key and a key mapped to null both return null.
    return valueMapProviderList.get().provideValueMap().get(settings.get().key());
  }

  protected String getEntryKey() {
    return settings.get().key();
  }

  /**
   * Package-private. Subclasses narrow the return type through their ValueProvider type argument.
   */
  abstract Object getValue();
}
