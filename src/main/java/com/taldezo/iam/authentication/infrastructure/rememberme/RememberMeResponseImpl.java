/*
 * Writes remember-me cookies onto the current response. It either adds a given cookie unchanged,
 * or deletes the main cookie or the optional JSP cookie by sending a blank copy with max-age 0.
 * Each deletion copy is built from an injected builder, and every cookie is emitted through
 * RememberMeCookieHeaderValueFactory.setCookie.
 */
package com.taldezo.iam.authentication.infrastructure.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie.RememberMeCookieBuilder;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import lombok.Builder;

@Builder
public final class RememberMeResponseImpl implements RememberMeResponse {

  private final Provider<HttpServletResponse> response;
  private final Provider<RememberMeCookieBuilder> cookieBuilder;
  /**
   * An empty Optional means no JSP cookie is configured, and deleteJspRememberMeCookie then writes
   * nothing.
   */
  private final Provider<Optional<RememberMeCookieBuilder>> jspCookieBuilder;

  @Inject
  public RememberMeResponseImpl(
      Provider<HttpServletResponse> response,
      Provider<RememberMeCookieBuilder> cookieBuilder,
      Provider<Optional<RememberMeCookieBuilder>> jspCookieBuilder) {
    this.response = response;
    this.cookieBuilder = cookieBuilder;
    this.jspCookieBuilder = jspCookieBuilder;
  }

  @Override
  public void deleteRememberMeCookie() {
    deleteCookieFromBuilder(cookieBuilder.get());
  }

  @Override
  public void deleteJspRememberMeCookie() {
    if (jspCookieBuilder.get().isPresent()) {
      deleteCookieFromBuilder(jspCookieBuilder.get().get());
    }
  }

  private void deleteCookieFromBuilder(RememberMeCookieBuilder builder) {
    // Max-age 0 makes the browser discard the cookie immediately. The builder supplies the name,
    // domain and path, which must match the stored cookie for it to be replaced.
    RememberMeCookie cookie = builder.value("").maxAge(0).build();
    RememberMeCookieHeaderValueFactory.setCookie(cookie, response.get());
  }

  @Override
  public void addRememberMeCookie(RememberMeCookie cookie) {
    RememberMeCookieHeaderValueFactory.setCookie(cookie, response.get());
  }
}
