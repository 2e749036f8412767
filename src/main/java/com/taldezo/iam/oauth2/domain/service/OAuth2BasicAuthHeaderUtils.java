/*
 * Builds and parses HTTP Basic Authorization values for OAuth2 client credentials. When building,
 * each part is url-encoded in form-post style, the parts are joined with a colon, the result is
 * base64-encoded and "Basic " is prefixed. When parsing, the shared extractor splits the header
 * and each part is then url-decoded. Any OAuth2RequestHandlingException raised while parsing
 * becomes an empty Optional, so a malformed header looks the same as a missing one.
 */
package com.taldezo.iam.oauth2.domain.service;

import static com.taldezo.iam.base.domain.service.uri.UrlUtils.urlDecode;
import static com.taldezo.iam.base.domain.service.uri.UrlUtils.urlEncodeFormPost;
import static com.taldezo.iam.common.api.domain.model.user.ProvidedUsername.providedUsernameOf;
import static com.taldezo.iam.common.domain.model.password.PasswordImpl.passwordOf;
import static com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor.extractBasicAuthHeader;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;

import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor.BasicAuthHeader;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility to support working with basic auth headers for OAuth2. This class applies url-encoding before base64-encoding
 * the credential value (see RFC 6749, section 2.3.1).
 */
public final class OAuth2BasicAuthHeaderUtils {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2BasicAuthHeaderUtils.class);

  private OAuth2BasicAuthHeaderUtils() {}

  public static String oauth2BasicAuthHeader(String userPart, String passwordPart) {
    return oauth2BasicAuthHeader(userPart, passwordPart, StandardCharsets.UTF_8);
  }

  /**
   * @see #oauth2BasicAuthHeader(String, String)
   */
  public static String oauth2BasicAuthHeader(String userPart, String passwordPart, Charset charset) {
    // The charset argument affects only the url-encoding of each part; the base64 helper always
    // converts the joined string to bytes as UTF-8.
    return "Basic " + base64(urlEncodeFormPost(userPart, charset) + ":" + urlEncodeFormPost(passwordPart, charset));
  }

  /**
   * @see #oauth2BasicAuthHeader(String, String)
   */
  public static Optional<BasicAuthHeader> parseOAuth2BasicAuthHeader(Optional<String> authorizationHeaderValue, Charset charset) {
    try {
      // An empty header Optional stays empty. Decoding runs inside map, so a decode failure thrown
      // from urlDecodeValue is caught by the handler below as well.
      return extractBasicAuthHeader(authorizationHeaderValue, charset).map(encodedHeader -> decodeBasicAuthHeaderValues(encodedHeader, charset));
    } catch (OAuth2RequestHandlingException e) {
      return Optional.empty();
    }
  }

  private static BasicAuthHeader decodeBasicAuthHeaderValues(BasicAuthHeader encodedHeader, Charset charset) {
    // The username and the password are decoded separately with the same charset and rewrapped as
    // a new BasicAuthHeader.
    return new BasicAuthHeader(
        providedUsernameOf(urlDecodeValue(encodedHeader.username().getValue(), charset)),
        passwordOf(urlDecodeValue(encodedHeader.password().getValue(), charset)));
  }

  private static String urlDecodeValue(String value, Charset charset) {
    try {
      return urlDecode(value, charset);
    } catch (RuntimeException e) {
      LOG.warn(OAUTH2_MESSAGE, "Invalid Basic-Auth header. The credential values could not be url-decoded (see RFC6749 Section 2.3.1)");
      throw new OAuth2RequestHandlingException("Invalid Basic-Auth header");
    }
  }

  private static String base64(String string) {
    // UTF-8 is fixed here whatever charset the caller passed to the header builder.
    return Base64.encodeBase64String(string.getBytes(StandardCharsets.UTF_8));
  }

}
