package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Settings for {@link OAuth2HeaderClientSecretMethod}.
 *
 * @param headerField header field that is used to retrieve the client secret
 * @param headerPrefix prefix of the header value (something like "Basic"). This prefix is removed
 *     together with a following space character.
 * @param clientSecretFormat optional format of the header value containing the placeholders
 *     "$CLIENT_ID$" and "$CLIENT_SECRET$"
 * @param base64EncodeClientSecretValue whether the header value following the prefix is Base64
 *     encoded and has to be decoded
 */
public record OAuth2HeaderClientSecretMethodSettings(
    @NonNull String headerField,
    @NonNull Optional<String> headerPrefix,
    @NonNull Optional<String> clientSecretFormat,
    boolean base64EncodeClientSecretValue) {

  /**
   * Creates the settings from nullable values.
   *
   * @param headerField header field
   * @param headerPrefix header prefix, may be null
   * @param clientSecretFormat client secret format, may be null
   * @param base64EncodeClientSecretValue whether the value is Base64 encoded
   */
  @Builder
  public OAuth2HeaderClientSecretMethodSettings(
      @NonNull String headerField,
      @Nullable String headerPrefix,
      @Nullable String clientSecretFormat,
      boolean base64EncodeClientSecretValue) {
    // Null prefix or format becomes empty. Blank strings stay present here and are filtered out by
    // the method.
    this(headerField, Optional.ofNullable(headerPrefix), Optional.ofNullable(clientSecretFormat),
        base64EncodeClientSecretValue);
  }

}
