/*
 * Extracts the client ID and client secret from one configurable request header. Each getter runs
 * the same pipeline: read the header, skip it if blank, strip the optional prefix, optionally
 * Base64-decode, then cut out the wanted part. The cutting step builds a regex from the configured
 * format, with a named group for each placeholder, and matches it against the whole value. Without
 * a format, both getters return the same full value.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2HeaderClientSecretMethodConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Method to retrieve the client ID and client secret from a request header, something like
 * {@code Authorization: Basic base64encode(client_id:client_secret)}. An optional format containing
 * the placeholders "$CLIENT_ID$" and "$CLIENT_SECRET$" describes where the values are located in the
 * (prefix-stripped and optionally decoded) header value, e.g. {@code $CLIENT_ID$:$CLIENT_SECRET$}.
 * Without a format, the whole header value is used.
 */
@LogicForConfig(OAuth2HeaderClientSecretMethodConfig.class)
public final class OAuth2HeaderClientSecretMethod implements OAuth2ClientSecretMethod {

  private static final String CLIENT_ID_PLACEHOLDER = "$CLIENT_ID$";

  private static final String CLIENT_SECRET_PLACEHOLDER = "$CLIENT_SECRET$";

  private static final String CLIENT_ID_MATCHING_GROUP_NAME = "clientid";

  private static final String CLIENT_SECRET_MATCHING_GROUP_NAME = "clientsecret";

  /**
   * Queried through get() at every step instead of being read once, so each stage of a request
   * asks the provider again.
   */
  private final Provider<OAuth2HeaderClientSecretMethodSettings> settings;

  @Inject
  public OAuth2HeaderClientSecretMethod(Provider<OAuth2HeaderClientSecretMethodSettings> settings) {
    this.settings = settings;
  }

  @Override
  public Optional<String> getClientIdFromRequest(OAuth2HttpRequest request) {
    return extractSecretInformationFromRequest(request, CLIENT_ID_PLACEHOLDER);
  }

  @Override
  public Optional<String> getClientSecretFromRequest(OAuth2HttpRequest request) {
    return extractSecretInformationFromRequest(request, CLIENT_SECRET_PLACEHOLDER);
  }

  private Optional<String> extractSecretInformationFromRequest(
      OAuth2HttpRequest request, String placeHolder) {
    // The prefix is stripped before decoding, so only the text after something like "Basic " is
    // Base64-decoded. A blank or missing header yields empty for both getters.
    return request
        .getHeader(settings.get().headerField())
        .filter(StringUtils::isNotBlank)
        .map(this::removeHeaderPrefix)
        .map(this::decode)
        .flatMap(value -> resolveValueFromPlaceHolder(value, placeHolder));
  }

  private Optional<String> resolveValueFromPlaceHolder(String value, String placeHolder) {
    // A missing or blank format returns the whole processed value unchanged, whichever placeholder
    // was asked for.
    return settings.get().clientSecretFormat()
        .filter(StringUtils::isNotBlank)
        .map(format -> resolve(format, value, placeHolder))
        .orElse(Optional.of(value));
  }

  /**
   * Example: format "$CLIENT_ID$:$CLIENT_SECRET$" and value "abc:xyz" yield ID "abc" and secret
   * "xyz". Because the first group is greedy, "a:b:c" yields ID "a:b" and secret "c". A value that
   * does not match the whole pattern gives empty.
   */
  private static Optional<String> resolve(String format, String value, String placeHolder) {
    Matcher matcher = searchPattern(format).matcher(value);
    if (!matcher.matches()) {
      return Optional.empty();
    }

    if (CLIENT_ID_PLACEHOLDER.equals(placeHolder)) {
      // A format without a client ID placeholder has no "clientid" group, so empty is returned
      // here instead of looking the group up.
      if (format.contains(CLIENT_ID_PLACEHOLDER)) {
        return Optional.of(matcher.group(CLIENT_ID_MATCHING_GROUP_NAME));
      } else {
        return Optional.empty();
      }
    }

    return Optional.of(matcher.group(CLIENT_SECRET_MATCHING_GROUP_NAME));
  }

  /**
   * Builds the regex for the format: the first client ID placeholder becomes a named group, further
   * occurrences must repeat the same value.
   */
  private static Pattern searchPattern(String format) {
    // Only the first client ID placeholder becomes a capturing group. Later ones turn into
    // back-references, so "$CLIENT_ID$/$CLIENT_ID$:$CLIENT_SECRET$" matches "a/a:s" but not
    // "a/b:s".
    String searchPattern =
        Strings.CS.replaceOnce(
                format,
                CLIENT_ID_PLACEHOLDER,
                "(?<" + CLIENT_ID_MATCHING_GROUP_NAME + ">.+)")
            .replace(CLIENT_ID_PLACEHOLDER, "\\k<" + CLIENT_ID_MATCHING_GROUP_NAME + ">")
            .replace(
                CLIENT_SECRET_PLACEHOLDER, "(?<" + CLIENT_SECRET_MATCHING_GROUP_NAME + ">.+)");
    return Pattern.compile(searchPattern);
  }

  private String decode(String value) {
    if (settings.get().base64EncodeClientSecretValue()) {
      return new String(Base64.decodeBase64(value), StandardCharsets.UTF_8);
    }

    return value;
  }

  /**
   * The prefix must be followed by one space, case-sensitively: with prefix "Basic", "Basic abc"
   * becomes "abc". A value that does not start that way passes through unchanged.
   */
  private String removeHeaderPrefix(String value) {
    return settings.get().headerPrefix()
        .filter(StringUtils::isNotBlank)
        .map(prefix -> Strings.CS.removeStart(value, prefix + " "))
        .orElse(value);
  }

  @Override
  public ClientAuthenticationMethod clientAuthenticationMethod() {
    // Each call creates a new instance whose only overridden member is the fixed identifier.
    return new ClientAuthenticationMethod() {

      @Override
      public String getIdentifier() {
        return "client_secret_custom_header";
      }
    };
  }
}
