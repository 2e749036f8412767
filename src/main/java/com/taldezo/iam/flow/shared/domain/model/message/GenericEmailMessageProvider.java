/*
 * Produces email subject and body texts by translating configured resource keys through the shared
 * helper, with values from the value provider. One body variant adds a "TOKEN" entry holding the
 * OTP's raw value; the other adds a "LINK" entry holding the URI in ASCII form. Body values pass
 * through HtmlEscapingUtil.sanitize, with escaping requested only when the body is HTML and the
 * settings enable it. The subject uses the provider's values unchanged.
 */
package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.impl.email.HtmlEscapingUtil;
import com.taldezo.iam.flow.shared.api.domain.model.message.EmailMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericEmailMessageProviderConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(GenericEmailMessageProviderConfig.class)
public final class GenericEmailMessageProvider implements EmailMessageProvider {

  private final GenericEmailMessageProviderSettings settings;
  private final ValueMapProvider valueProvider;
  private final MessageProviderHelper messageProvider;

  @Inject
  public GenericEmailMessageProvider(
      GenericEmailMessageProviderSettings settings,
      ValueMapProvider valueProvider,
      MessageProviderHelper messageProvider) {
    this.settings = settings;
    this.valueProvider = valueProvider;
    this.messageProvider = messageProvider;
  }

  @Override
  public String generateSubject() {
    return messageProvider.translateMessage(settings.getSubjectResourceKey(), valueProvider);
  }

  @Override
  public String generateBody(Optional<Otp> otp, boolean isHtml) {
    return messageProvider.translateMessage(
        settings.getBodyResourceKey(),
        () ->
            HtmlEscapingUtil.sanitize(
                valuesWithToken(otp), isHtml && settings.isEscapeValuesInHtmlContext()));
  }

  @Override
  public String generateBody(URI link, boolean isHtml) {
    return messageProvider.translateMessage(
        settings.getBodyResourceKey(),
        () ->
            HtmlEscapingUtil.sanitize(
                valuesWithLink(link), isHtml && settings.isEscapeValuesInHtmlContext()));
  }

  /**
   * Copies the provider's map before adding the token; with no OTP, the map has no "TOKEN" entry.
   */
  private Map<String, Object> valuesWithToken(Optional<Otp> otp) {
    Map<String, Object> values = new HashMap<>(valueProvider.provideValueMap());
    otp.ifPresent(token -> values.put("TOKEN", token.rawValue()));
    return values;
  }

  private Map<String, Object> valuesWithLink(URI link) {
    Map<String, Object> values = new HashMap<>(valueProvider.provideValueMap());
    // toASCIIString percent-encodes non-ASCII characters, so a path segment "ü" is placed in the
    // values as "%C3%BC".
    values.put("LINK", link.toASCIIString());
    return values;
  }

  @lombok.Value
  @lombok.AllArgsConstructor
  @lombok.Builder
  public static class GenericEmailMessageProviderSettings {

    String subjectResourceKey;
    String bodyResourceKey;
    /**
     * Has an effect only for HTML bodies; see the isHtml check in both generateBody methods.
     */
    boolean escapeValuesInHtmlContext;
  }
}
