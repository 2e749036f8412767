package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenKey;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.util.Random;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Base class for a token generator.
 */
public abstract class OAuth2TokenGenerator {

  @Getter(AccessLevel.PROTECTED)
  private final Random random;

  protected OAuth2TokenGenerator(final Random random) {
    // After this line random is never null, so subclasses can use it without checking.
    this.random = random != null ? random : SeededSecureRandom.getInstance();
  }

  /**
   * Generates a token key.
   *
   * @return the generated token key. Cannot be {@code null}.
   */
  public OAuth2TokenKey generateKey() {
    // 27 characters from 62 symbols give 62^27 possible keys, about 2^160 (27 × log2 62 ≈ 160.8).
    return OAuth2TokenKey.tokenKey(generateWafSafeRandomString(27));
  }

  /**
   * Generates an alphanumeric (A-Za-z0-9) random string.
   *
   * @param length the length of the string.
   *
   * @return the generated token random part. Cannot be {@code null}.
   */
  protected final String generateWafSafeRandomString(final int length) {
    // Keys and secrets from this class and its subclasses all draw on the one random instance.
    return AlphanumericRandomStringGenerator.generateAlphanumericRandomString(length, random);
  }

  /**
   * Generates a token.
   *
   * @param tokenInfo the required data to generate the token.
   *
   * @return the generated token. Cannot be {@code null}.
   */
  public abstract RawOAuth2Token generateToken(TokenGeneratorData tokenInfo);
}
