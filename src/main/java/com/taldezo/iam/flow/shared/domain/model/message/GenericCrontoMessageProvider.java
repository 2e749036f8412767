/*
 * Builds the text and push title and subject for a Cronto challenge from configured resource keys
 * and a shared value map. The configured message key is itself a template. It is filled from the
 * values to get the real resource key, translated for the current locale, and filled again with
 * each value passed through URL-parameter encoding. The result is formatted at sizes from 140 down
 * to 11 until the trimmed '&'-separated text can be turned into a challenge cryptogram for the
 * current user. Title and subject are translated through the helper with the same values,
 * including the optional login id.
 */
package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.message.MessageTemplate;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoMessageProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericCrontoMessageProviderConfigSpec;
import com.google.common.base.Splitter;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@LogicForConfig(GenericCrontoMessageProviderConfigSpec.class)
public class GenericCrontoMessageProvider implements CrontoMessageProvider {

  private static final ELogger LOG = ELoggerFactory.getLogger(GenericCrontoMessageProvider.class);
  /**
   * Starting size for the formatting loop in createMessage; each failed attempt lowers it by one.
   */
  private static final int MAX_MESSAGE_SIZE = 140;

  private final GenericCrontoMessageProviderSettings settings;
  private final ValueMapProvider valueProvider;
  private final StringResourceProvider stringResourceProvider;
  private final CurrentLocale locale;
  private final MessageProviderHelper messageProvider;
  private final Provider<UserPrincipal> user;

  @Inject
  public GenericCrontoMessageProvider(
      GenericCrontoMessageProviderSettings settings,
      ValueMapProvider valueProvider,
      StringResourceProvider stringResourceProvider,
      CurrentLocale locale,
      Provider<UserPrincipal> user,
      MessageProviderHelper messageProvider) {

    this.settings = settings;
    this.valueProvider = valueProvider;
    this.stringResourceProvider = stringResourceProvider;
    this.locale = locale;
    this.user = user;
    this.messageProvider = messageProvider;
  }

  @Override
  public CrontoTransactionInformation generateCrontoMessage(Optional<String> pushLoginId) {
    Map<String, Object> values = valuesWithLoginId(pushLoginId);
    // The resource key is resolved from the same values that later fill the template, so an entry
    // such as "login-id" can pick a different key.
    String pushMessageTemplate = resolveMessageTemplate(values);
    return createMessage(pushMessageTemplate, values);
  }

  @Override
  public CrontoPushInformation generateCrontoPushInformation(Optional<String> pushLoginId) {
    Map<String, Object> values = valuesWithLoginId(pushLoginId);

    // Unlike the transaction message, title and subject keys go straight to the helper, with no
    // key-resolution step and no size check.
    String pushTitle =
        messageProvider.translateMessage(settings.getPushTitleResourceKey(), () -> values);
    String pushSubject =
        messageProvider.translateMessage(settings.getPushSubjectResourceKey(), () -> values);
    return new CrontoPushInformation(pushTitle, pushSubject);
  }

  /**
   * Works in two steps, and each step raises FailureException if it yields nothing: first the
   * configured key is filled from the values to get the real resource key, then that key is
   * translated for the current locale.
   */
  private String resolveMessageTemplate(Map<String, Object> values) {
    String resolvedResourceKey =
        MessageTemplate.fromNamedParameters(settings.getMessageResourceKey(), values)
            .formatNonGrowableMessage()
            .orElseThrow(
                () ->
                    new FailureException(
                        "Unable to resolve resource key: " + settings.getMessageResourceKey()));

    return stringResourceProvider
        .translateResourceKey(locale.get(), resolvedResourceKey)
        .orElseThrow(
            () -> new FailureException("No translation found for key " + resolvedResourceKey));
  }

  /**
   * Copies the provider's map so that adding "login-id" leaves the original untouched; when the id
   * is absent, the map has no "login-id" entry at all.
   */
  private Map<String, Object> valuesWithLoginId(Optional<String> pushLoginId) {
    Map<String, Object> values = new HashMap<>(valueProvider.provideValueMap());
    pushLoginId.ifPresent(id -> values.put("login-id", id));
    return values;
  }

  private CrontoTransactionInformation createMessage(
      String trxMessageTemplate, Map<String, Object> values) {
    EncodingMessageTemplate messageTemplate =
        EncodingMessageTemplate.encodingMessageTemplate(
            MessageTemplate.fromNamedParameters(trxMessageTemplate, values),
            UrlUtils::urlEncodeUrlParameter);

    // Tries sizes 140, 139, and so on, down to 11; the loop stops before 10. An attempt yields
    // nothing when the template cannot be formatted at that size or when checkMessageSize rejects
    // the trimmed result. For example, if 140 and 139 fail and 138 passes, the 138 version is
    // returned.
    for (int size = MAX_MESSAGE_SIZE; size > 10; size--) {
      Optional<CrontoTransactionInformation> message =
          messageTemplate
              .formatGrowableMessage(size)
              .map(this::trimMessage)
              .map(CrontoTransactionInformation::simpleMessage)
              .filter(this::checkMessageSize);
      if (message.isPresent()) {
        return message.get();
      }
    }
    // The values appear only in the debug log; the thrown exception names just the template.
    LOG.debug(
        "Cannot create small enough message with template "
            + trxMessageTemplate
            + " and values "
            + values);
    throw new FailureException(
        "Cannot create small enough message with template " + trxMessageTemplate);
  }

  /**
   * Splits on '&', trims each part, drops parts for which trimLine returned null, and rejoins with
   * '&'. With omitEmptyValues set, "a= x &b=" becomes "a=x". A part with more than one '=' throws
   * out of createMessage at once rather than moving on to a smaller size.
   */
  private String trimMessage(String message) {
    return Stream.of(message.split("&"))
        .map(this::trimLine)
        .filter(Objects::nonNull)
        .collect(Collectors.joining("&"));
  }

  /**
   * Trimming happens on the decoded text, and the result is encoded again, so whitespace is
   * removed while the line stays in URL-encoded form. A part without '=' is kept as a single
   * trimmed token.
   */
  private @Nullable String trimLine(String line) {
    if (!line.contains("=")) {
      return UrlUtils.urlEncodeUrlParameter(UrlUtils.urlDecode(line).trim());
    }

    List<String> pair = Splitter.on('=').splitToList(line);
    if (pair.size() != 2) {
      throw new FailureException("Cronto message line must contain exactly 1 equal sign: " + line);
    }

    String key = UrlUtils.urlEncodeUrlParameter(UrlUtils.urlDecode(pair.getFirst()).trim());
    String value = UrlUtils.urlEncodeUrlParameter(UrlUtils.urlDecode(pair.get(1)).trim());
    // Only an empty value counts here; a pair with an empty key but a non-empty value is kept.
    if (settings.isOmitEmptyValues() && value.isEmpty()) { // omit the parameter
      return null;
    }
    return key + "=" + value;
  }

  /**
   * Builds a throwaway SCAN_TAN image challenge for the current user with placeholder push text,
   * so a UserPrincipal must be available. Any RuntimeException, whether from building the
   * challenge or serializing it, counts as "does not fit", and the caller then tries a smaller
   * size.
   */
  private boolean checkMessageSize(CrontoTransactionInformation message) {
    try {
      CrontoChallenge challenge =
          settings
              .getCrontoHandler()
              .createImageChallenge(
                  user.get().getId(),
                  Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN),
                  message,
                  new CrontoPushInformation("any", "any"))
              .getChallenge();
      // check if the message can be serialized
      challenge.getCryptogramForScreen();
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Immutable settings. messageResourceKey is a template over the value map rather than a plain
   * key, and crontoHandler is used only for the size check.
   */
  @lombok.Getter
  @lombok.AllArgsConstructor
  @lombok.Builder
  public static final class GenericCrontoMessageProviderSettings {
    private final String messageResourceKey;
    private final String pushTitleResourceKey;
    private final String pushSubjectResourceKey;
    private final boolean omitEmptyValues;
    private final CrontoHandler crontoHandler;
  }
}
