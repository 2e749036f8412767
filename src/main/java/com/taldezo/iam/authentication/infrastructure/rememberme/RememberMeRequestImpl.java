/*
 * Reads remember-me secrets from the current request's cookies. There are two lookups: the main
 * cookie named by RememberMeConfig, and a JSP cookie that is read only when a JspRememberMeConfig
 * is bound. Each lookup returns empty when its cookie is absent.
 */
package com.taldezo.iam.authentication.infrastructure.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspSecret;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeRequest;
import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.regex.Pattern;

public final class RememberMeRequestImpl implements RememberMeRequest {

  /**
   * Main secret format: exactly 200 characters from letters, digits, underscore and hyphen. A
   * 199-character value or one containing "." does not match.
   */
  private static final Pattern REMEMBER_ME_SECRET_COOKIE_PATTERN =
      Pattern.compile("^[a-zA-Z0-9_-]{200}$");

  private final Provider<HttpServletRequest> request;
  private final RememberMeConfig config;
  private final Optional<JspRememberMeConfig> jspConfig;

  @Inject
  public RememberMeRequestImpl(
      Provider<HttpServletRequest> request,
      RememberMeConfig config,
      Optional<JspRememberMeConfig> jspConfig) {
    this.request = request;
    this.config = config;
    this.jspConfig = jspConfig;
  }

  @Override
  public Optional<RememberMeSecret> findRememberMeSecret() {
    // A missing cookie yields an empty Optional. A present value is accepted or rejected by
    // parseRememberMeSecret, and an empty result from that parse is returned unchanged.
    return Optional.ofNullable(ServletUtils.getCookie(request.get(), config.getCookieName()))
        .map(Cookie::getValue)
        .flatMap(RememberMeSecret::parseRememberMeSecret);
  }

  @Override
  public Optional<RememberMeJspSecret> findRememberMeJspSecret() {
    // Without a JSP config this returns empty and never looks at the request.
    return jspConfig.flatMap(jspRememberMeConfig -> Optional.ofNullable(ServletUtils.getCookie(
        request.get(), jspRememberMeConfig.getCookieName()))
        .filter(c -> isRememberMeJspCookie(c.getValue()))
        .map(Cookie::getValue)
        .map(RememberMeJspSecret::fromString));
  }

  private boolean isRememberMeJspCookie(String value) {
    return !REMEMBER_ME_SECRET_COOKIE_PATTERN.matcher(value).matches();
  }
}
