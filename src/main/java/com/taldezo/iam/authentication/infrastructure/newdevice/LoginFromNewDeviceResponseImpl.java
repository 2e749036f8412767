/*
 * Writes the set of users already known on this device into a cookie on the current HTTP response.
 * Every dependency is a Provider and is resolved inside setKnownUsers, so each call uses the
 * response, settings, serializer and context path in effect at that moment. The cookie's name and
 * lifetime come from the settings, and its value is the serializer's output.
 */
package com.taldezo.iam.authentication.infrastructure.newdevice;

import com.taldezo.iam.authentication.domain.service.newdevice.LoginFromNewDeviceResponse;
import com.taldezo.iam.common.api.domain.model.cookie.KnownSameSitePolicy;
import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.common.infrastructure.util.CookieUtil;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;
import com.taldezo.iam.flow.shared.infrastructure.service.newdevice.LoginFromNewDeviceKnownUsersSerializer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

public final class LoginFromNewDeviceResponseImpl implements LoginFromNewDeviceResponse {

  private final Provider<HttpServletResponse> response;
  private final Provider<LoginFromNewDeviceSettings> settings;
  private final Provider<LoginFromNewDeviceKnownUsersSerializer> serializer;
  private final Provider<ContextPath> context;

  @Inject
  public LoginFromNewDeviceResponseImpl(
      Provider<HttpServletResponse> response,
      Provider<LoginFromNewDeviceSettings> settings,
      Provider<LoginFromNewDeviceKnownUsersSerializer> serializer,
      Provider<ContextPath> context) {
    this.response = response;
    this.settings = settings;
    this.serializer = serializer;
    this.context = context;
  }

  @Override
  public void setKnownUsers(LoginFromNewDeviceKnownUsers knownUsers) {
    Cookie cookie = new Cookie(
        settings.get().cookieName().name(),
        serializer.get().serialize(knownUsers)
    );
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    // Math.toIntExact throws ArithmeticException if the validity in seconds exceeds the int range
    // (about 68 years) instead of wrapping to a negative max-age.
    cookie.setMaxAge(Math.toIntExact(settings.get().validity().duration().toSeconds()));
    // An empty context path, as for an application deployed at the root, falls back to "/".
    // Otherwise the cookie is scoped to the application's path, for example "/iam".
    cookie.setPath(context.get().getPath().isEmpty() ? "/" : context.get().getPath());

    // Lax SameSite still sends the cookie on top-level navigations from other sites, such as
    // following a link into the login page.
    CookieUtil.setCookie(response.get(), cookie, KnownSameSitePolicy.LAX);
  }

}
