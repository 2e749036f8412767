package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.GenericStringsSessionAttribute;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.GenericSessionAttributeStringProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Provider implementation for string values from a {@link GenericStringsSessionAttribute}.
 *
 * <p>If a value is not found, returns an optionally configured default value to prevent null
 * values. If this configured value is also null, the provider may return {@code null} unless
 * configured to fail.
 *
 * <p>If there is no configured default value and {@code failIfNull} is set to true and no value
 * is available, a {@link FailureException} is thrown.
 */
@LogicForConfig(GenericSessionAttributeStringProviderConfig.class)
public final class GenericSessionAttributeStringProvider implements ValueProvider<String> {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(GenericSessionAttributeStringProvider.class);
  private final Provider<String> key;
  private final Provider<Optional<String>> defaultValue;
  private final Provider<Boolean> failIfNull;
  private final Provider<FlowAttributeService> attributes;

  @Inject
  GenericSessionAttributeStringProvider(
      final Provider<String> key,
      final Provider<Optional<String>> defaultValue,
      final Provider<Boolean> failIfNull,
      final Provider<FlowAttributeService> attributes) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.failIfNull = failIfNull;
    this.attributes = attributes;
  }

  @Override
  public String getValue() {
    // Precedence is the attribute's value for the key, then the configured default, then null. The
    // default is read only when the attribute or key is absent, because orElseGet is lazy. peek
    // logs only when a default is actually used.
    var finalValue =
        attributes
            .get()
            .findAttribute(GenericStringsSessionAttribute.class)
            .flatMap(attribute -> attribute.getValue(key.get()))
            .orElseGet(
                () ->
                    defaultValue
                        .get()
                        .map(
                            peek(
                                value ->
                                    LOG.debug(
                                        "Using configured default value for key \""
                                            + key.get()
                                            + "\" in value provider.")))
                        .orElse(null));

    // Runs after the default is applied, so a configured default always prevents this failure.
    if (finalValue == null && failIfNull.get()) {
      throw new FailureException(
          "Value provider for key \""
              + key.get()
              + "\" returned null which is not allowed by configuration.");
    }

    return finalValue;
  }

  /**
   * Runs a side effect and returns the value unchanged, so logging fits inside Optional.map.
   */
  private static <T> Function<T, T> peek(Consumer<T> consumer) {
    return t -> {
      consumer.accept(t);
      return t;
    };
  }
}
