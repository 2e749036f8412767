/*
 * Writes, clears and detects the OpenID Provider user agent state cookie used for OpenID Connect
 * session management. Writing and removal both scope the cookie to the application's context path.
 * They must use the same name and path, or the browser keeps the old cookie.
 */
package com.taldezo.iam.oauth2.infrastructure.provider;

import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.common.infrastructure.util.CookieUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class OpenIDConnectOpuasCookieWriter {

  private static final String OPUAS_COOKIE_NAME = "IAM_OP_USER_AGENT_STATE";

  public static void writeCookie(HttpServletResponse response, ContextPath contextPath, OpenIDProviderUserAgentState opuas,
                                 OpenIdConnectSessionManagementSettings.SessionManagementSameSitePolicy sameSitePolicy) {

    Cookie cookie = new Cookie(OPUAS_COOKIE_NAME, opuas.getState());
    // HttpOnly is turned off so that scripts running in the page can read the state value.
    cookie.setHttpOnly(false);
    // An empty context path is replaced by "/"; for example, "" gives "/" and "/iam" stays "/iam".
    cookie.setPath(contextPath.getPath().isEmpty() ? "/" : contextPath.getPath());
    CookieUtil.setCookie(response, cookie, sameSitePolicy);
  }

  public static void removeOpuasCookie(HttpServletResponse response, ContextPath contextPath) {
    Cookie cookie = new Cookie(OPUAS_COOKIE_NAME, "");
    // A max age of 0 tells the browser to delete the cookie. The path must match the one written
    // above, or the browser will not replace the stored cookie.
    cookie.setMaxAge(0);
    cookie.setHttpOnly(false);
    cookie.setPath(contextPath.getPath().isEmpty() ? "/" : contextPath.getPath());
    // Removal always uses the LAX SameSite policy, whatever policy was used when the cookie was
    // written.
    CookieUtil.setCookie(response, cookie, OpenIdConnectSessionManagementSettings.SessionManagementSameSitePolicy.LAX);
  }

  public static boolean requestContainsOpuasCookie(HttpServletRequest request) {
    // Only checks that the cookie is present; its value is not read or checked.
    return ServletUtils.getCookie(request, OPUAS_COOKIE_NAME) != null;
  }

  private OpenIDConnectOpuasCookieWriter() {
  }
}
