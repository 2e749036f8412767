/*
 * Builds the user for an on-behalf login from the request's cookies. The user gets the configured
 * static roles, and each configured extractor reads one value from the cookies in the HTTP
 * context, which is stored in the user's context data under that extractor's map key. Instances
 * are set up through the builder, the all-args constructor or the test setters, and contextDataMap
 * must be set before createAuthentee is called.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.core5.http.protocol.HttpContext;

@Plugin(description = "Extracts Context Data based on cookie values and adds them to a user. In addition it adds the configured roles to the user.")
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OnBehalfCookieAuthenteeExtractor implements OnBehalfAuthenteeExtractor {

  /**
   * Key looked up in the HttpContext to find the CookieStore whose cookies feed the extractors.
   */
  @SuppressWarnings("checkstyle:VisibilityModifier")
  static final String HTTP_COOKIE_STORE = "http.cookie-store";

  @Singular
  @StringListProperty(description = "The roles a user gets assigned.", exampleElements = {
          "employee", "customer"}, optional = false)
  private List<String> staticRoles;

  @Singular("contextDataEntry")
  @PluginMapProperty(description = "This plugin map will be used to extract information from a cookie." +
          " The plugin to be used to extract the value of the cookie is configured as the value." +
          " The extracted information will be stored in the Context Data of the user under" +
          " the given key.", optional = false)
  private Map<String, ContextDataExtractor> contextDataMap;

  @Override
  public Authentee createAuthentee(String userName, HttpContext httpContext, Map<String, Object> contextData) throws AuthenticatorException {
    Preconditions.checkNotNull(userName);
    Preconditions.checkNotNull(httpContext);
    // The map is checked because the no-args constructor can leave it unset; staticRoles is not
    // checked.
    Preconditions.checkNotNull(contextDataMap);

    // The cast throws ClassCastException if the attribute under this key is not a CookieStore.
    CookieStore cookieStore = (CookieStore) httpContext.getAttribute(HTTP_COOKIE_STORE);
    Authentee authentee = new AuthenteeImpl(userName, staticRoles);
    enrichAuthenteeWithContextData(cookieStore.getCookies(), authentee);

    return authentee;
  }

  private void enrichAuthenteeWithContextData(List<Cookie> cookies, Authentee authentee) throws AuthenticatorException {
    for (Map.Entry<String, ContextDataExtractor> entry : contextDataMap.entrySet()) {
      ContextDataExtractor contextDataExtractor = entry.getValue();
      // Each extractor gets its own unmodifiable copy of the cookie list, so it cannot change what
      // the next extractor sees.
      String value = contextDataExtractor.extractValue(List.copyOf(cookies));
      // With an entry "tenant" -> X, the context data gets "tenant" mapped to X's result; if an
      // extractor throws, the loop stops and entries already put stay.
      authentee.getContextDataContainer().put(entry.getKey(), value);
    }
  }

  /**
   * Lets tests reconfigure an instance after construction.
   */
  @VisibleForTesting
  void setStaticRoles(List<String> staticRoles) {
    this.staticRoles = staticRoles;
  }

  @VisibleForTesting
  void setContextDataMap(Map<String, ContextDataExtractor> contextDataMap) {
    this.contextDataMap = contextDataMap;
  }
}
