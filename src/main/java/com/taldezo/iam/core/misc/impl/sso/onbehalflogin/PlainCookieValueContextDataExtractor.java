/*
 * Returns the value of the first cookie in a list whose name equals the configured cookieName. A
 * null list is rejected with NullPointerException, and a list with no match raises
 * AuthenticatorException naming the missing cookie.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;
import org.apache.hc.client5.http.cookie.Cookie;

/**
 * Extracts the value of a cookie with name.
 */
@Plugin(description = "Extracts the value of a cookie out of a list of cookies based on its name.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PlainCookieValueContextDataExtractor implements ContextDataExtractor {

  @StringProperty(description = "The name of the cookie that the value should be extracted of.",
      optional = false)
  private String cookieName;

  @Override
  public String extractValue(List<Cookie> cookies) throws AuthenticatorException {
    Preconditions.checkNotNull(cookies);
    for(Cookie cookie : cookies) {
      // Case-sensitive match, so "SID" does not match "sid"; two null names count as equal.
      if(Strings.CS.equals(cookieName, cookie.getName())) {
        // If several cookies share the name, the first one in list order wins.
        return cookie.getValue();
      }
    }
    throw new AuthenticatorException("No cookie with the name \"" + cookieName + "\" found.");
  }

  @VisibleForTesting
  void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }
}
