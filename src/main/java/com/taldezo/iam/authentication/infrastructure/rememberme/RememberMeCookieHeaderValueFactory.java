package com.taldezo.iam.authentication.infrastructure.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.common.api.domain.model.cookie.KnownSameSitePolicy;
import com.taldezo.iam.common.infrastructure.util.CookieUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class RememberMeCookieHeaderValueFactory {

  /**
   * Create a Set-Cookie response header for the given remember me cookie.
   * Adds a HttpOnly flag.
   * Adds a Secure flag.
   * Adds a SameSite=Lax flag.
   *
   * @param rememberMeCookie    Remember me cookie
   * @param response            Response which will have the new cookie
   */
  public static void setCookie(RememberMeCookie rememberMeCookie,
      HttpServletResponse response) {

    Cookie cookie = new Cookie(rememberMeCookie.getName(), rememberMeCookie.getValue());
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    // Without a max age the browser keeps it as a session cookie. A max age of 0 deletes it.
    rememberMeCookie.getMaxAge().ifPresent(cookie::setMaxAge);
    // For example, ".a.b" is sent as "a.b".
    rememberMeCookie.getDomain().ifPresent(domain -> cookie.setDomain(stripLeadingDot(domain)));
    rememberMeCookie.getPath().ifPresent(cookie::setPath);

    CookieUtil.setCookie(response, cookie, KnownSameSitePolicy.LAX);
  }

  /**
   * Removes only one leading dot, so "..a" becomes ".a". Other input, including an empty string,
   * is returned unchanged.
   */
  private static String stripLeadingDot(String s) {
    if (!s.startsWith(".")) {
      return s;
    }
    return StringUtils.substring(s, 1);
  }

  /**
   * Static utility. Throwing also blocks instantiation through reflection.
   */
  private RememberMeCookieHeaderValueFactory() {
    throw new AssertionError();
  }
}
