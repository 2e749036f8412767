/*
 * Builds opaque tokens from a key produced by the base class plus an alphanumeric secret of a
 * configured length. Both parts come from the same random source. The TokenGeneratorData argument
 * is ignored, so scopes, client and claims never affect the result.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2RandomToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import java.util.Random;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

/**
 * Generates an opaque OAuth 2.0 token.
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class OAuth2RandomTokenGenerator extends OAuth2TokenGenerator {
  /**
   * Length of the secret part. The key part is always 27 characters, set by the base class.
   */
  int tokenRandomPartLength;

  @Builder
  private OAuth2RandomTokenGenerator(
      final int tokenRandomPartLength,
      final Random random
  ) {
    // If random is null, the base constructor falls back to SeededSecureRandom.getInstance().
    super(random);
    this.tokenRandomPartLength = tokenRandomPartLength;
  }

  @Override
  public RawOAuth2Token generateToken(final TokenGeneratorData tokenInfo) {
    return generateToken();
  }

  public RawOAuth2Token generateToken() {
    var secretString = generateWafSafeRandomString(tokenRandomPartLength);
    return new RawOAuth2RandomToken(generateKey(), secretString);
  }
}
