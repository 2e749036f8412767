/*
 * Turns a raw token string into a typed RawOAuth2Token by trying the random-token format first and
 * the JWT access token format second. A string that matches neither gives an empty Optional and a
 * debug log line.
 */
package com.taldezo.iam.oauth2.domain.model.parser;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2JwtAccessToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2RandomToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class RawOAuth2TokenParser {

  private static final ELogger LOG = ELoggerFactory.getLogger(RawOAuth2TokenParser.class);

  OAuth2TokenRepresentation tokenRepresentation;

  public Optional<RawOAuth2Token> parseRawOAuth2Token(String token) {
    // The order matters: a string accepted by both checks is always parsed as a random token.
    if (RawOAuth2RandomToken.isValidToken(token)) {
      return Optional.of(RawOAuth2RandomToken.parseToken(token));

    } else if (RawOAuth2JwtAccessToken.isValidToken(token)) {
      return Optional.of(RawOAuth2JwtAccessToken.parseToken(token));
    }
    // Logs the token as rendered by the injected tokenRepresentation and wrapped by logSafeQuote.
    LOG.debug("Cannot parse OAuth 2 token string: " + LogUtil.logSafeQuote(tokenRepresentation.apply(token)));
    return Optional.empty();
  }
}
