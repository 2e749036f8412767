package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.valueprovider.BooleanFromMapValueProviderSettings;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.BooleanFromMapValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/** {@link ValueProvider} that provides a boolean value from a value map entry. */
@LogicForConfig(BooleanFromMapValueProviderConfig.class)
public class BooleanFromMapValueProvider extends EntryFromMapValueProvider
    implements ValueProvider<Boolean> {
  private static final ELogger LOG = ELoggerFactory.getLogger(BooleanFromMapValueProvider.class);
  private final Provider<BooleanFromMapValueProviderSettings> additionalSettings;

  /**
   * Constructor for {@link BooleanFromMapValueProvider} that gets a {@link
   * ValueMapProviderList}, an {@link EntryFromMapValueProviderSettings}, and a {@link
   * BooleanFromMapValueProviderSettings} used in addition to the base methods.
   *
   * @param valueMapProviderList holds all {@link ValueMapProvider} configured to be provided for
   *     this step
   * @param settings the settings for the base class
   * @param additionalSettings the additional settings used for this class
   */
  @Inject
  protected BooleanFromMapValueProvider(
      final Provider<ValueMapProviderList> valueMapProviderList,
      final Provider<EntryFromMapValueProviderSettings> settings,
      final Provider<BooleanFromMapValueProviderSettings> additionalSettings) {
    super(valueMapProviderList, settings);
    this.additionalSettings = additionalSettings;
  }

  /**
   * Parses supplied value as a boolean.
   *
   * <p>The value is parsed as follows:
   *
   * <ul>
   *   <li>{@code null} is parsed as {@link Boolean#FALSE} or {@code null}, depending on
   *       configuration.
   *   <li>If the supplied value is a {@link String}, then it is compared ignoring case to {@code
   *       "true"} ({@code true}) or {@code "false"} ({@code false}), and throws otherwise.
   *   <li>If the supplied value is already a {@link Boolean}, it is returned as-is.
   *   <li>Any other type throws.
   * </ul>
   *
   * <p>Invalid values with key {@code key} throw a {@link FailureException} if the supplied
   * {@code key} with the value {@code value} cannot be interpreted as a boolean.
   */
  @Override
  public Boolean getValue() {
    // The explicit case null is what lets a null entry reach the switch. Without it, the switch
    // would throw NullPointerException. Boolean and String must stay above the catch-all Object
    // case, because Object matches everything.
    return switch (getValueMapEntry()) {
      // A missing key and a key mapped to null both land here. Configuration decides whether they
      // become FALSE or null.
      case null -> additionalSettings.get().provideFalseIfEmpty() ? Boolean.FALSE : null;
      case Boolean x -> x;
      case String s -> strictParseBoolean(s);
      case Object o ->
          throw new FailureException(
              "Cannot convert value with key '"
                  + getEntryKey()
                  + "' to a valid boolean. Actual type: "
                  + o.getClass().getSimpleName());
    };
  }

  /**
   * Only "true" and "false" are accepted, in any letter case. Values such as "yes", "1" or " true"
   * with spaces throw, unlike Boolean.parseBoolean, which quietly returns false.
   */
  private boolean strictParseBoolean(final String valueString) {
    if (valueString.equalsIgnoreCase("true")) {
      return true;
    } else if (valueString.equalsIgnoreCase("false")) {
      return false;
    }
    // The rejected value appears only in the debug log. The exception message names just the key.
    LOG.debug(
        "String with key '"
            + getEntryKey()
            + "' is not a valid boolean format. Provided value: "
            + valueString);
    throw new FailureException(
        "String with key '" + getEntryKey() + "' is not a valid boolean format (true/false).");
  }
}
