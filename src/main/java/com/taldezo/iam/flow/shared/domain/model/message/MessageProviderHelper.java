/*
 * Resolves a localized message in two substitution passes. The value map from the provider first
 * fills the resource key template. The key that results is translated for the current locale, and
 * the same map then fills the translated template. Each pass that yields no result throws a
 * FailureException naming the template or key involved. translateMessage routes through
 * translateGrowableMessage with no practical length limit, so both methods share one path.
 */
package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.message.MessageTemplate;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

import jakarta.inject.Inject;

import lombok.Builder;

@Builder
public final class MessageProviderHelper {

  private static final ELogger LOG = ELoggerFactory.getLogger(MessageProviderHelper.class);

  /**
   * Looks up a translated template by locale and resource key; an empty result for a key ends in a
   * FailureException.
   */
  private final StringResourceProvider stringResourceProvider;
  /**
   * Read on every call, so a change of the current locale applies to the next translation without
   * rebuilding the helper.
   */
  private final CurrentLocale locale;

  @Inject
  public MessageProviderHelper(StringResourceProvider stringResourceProvider, CurrentLocale locale) {
    this.stringResourceProvider = stringResourceProvider;
    this.locale = locale;
  }

  /**
   * Translates to a growable message with given template from resource bundle and places given variables into message.
   *
   * @param resourceKeyTemplate Resource key as parameter template.
   * @param maxTextLength Maximum length of whole growable message.
   * @param variableProvider Variable provider to inject into resolve message.
   * @return Growable message with given variables in message parameters.
   */
  @SuppressWarnings("squid:S4488")
  String translateGrowableMessage(
      String resourceKeyTemplate, int maxTextLength, ValueMapProvider variableProvider) {

    // The map is fetched once and used in both passes, so the key and the message body see the
    // same values even if the provider would return different ones later.
    var params = variableProvider.provideValueMap();

    // The key is formatted with no length limit; a template whose parameters cannot be resolved
    // from the map gives no key and stops here.
    var resourceKey =
        MessageTemplate.fromNamedParameters(resourceKeyTemplate, params)
            .formatNonGrowableMessage()
            .orElseThrow(
                () -> new FailureException("Unable to resolve resource key: " + resourceKeyTemplate));

    var messageTemplate =
        stringResourceProvider
            .translateResourceKey(locale.get(), resourceKey)
            .orElseThrow(
                () -> new FailureException("Cannot find translation for key: " + resourceKey));

    // Unlike the key, the message body is bounded by maxTextLength; an empty result from this
    // formatting ends in an exception that reports the template, the key and the limit.
    return MessageTemplate.fromNamedParameters(messageTemplate, params)
        .formatGrowableMessage(maxTextLength)
        .orElseThrow(
            () ->
                new FailureException(
                    String.format(
                        "Cannot create small enough message for template: \"%s\" with resource key: \"%s\" and maximum message length of: %d",
                        messageTemplate, resourceKey, maxTextLength)));
  }

  String translateMessage(String resourceKeyTemplate, ValueMapProvider variableProvider) {
    // Integer.MAX_VALUE as the limit means no real message reaches it, so this variant fails only
    // on missing keys, missing translations or unresolved parameters.
    return translateGrowableMessage(resourceKeyTemplate, Integer.MAX_VALUE, variableProvider);
  }
}
