package com.taldezo.iam.oauth2.domain.service;

/**
 * Reads the opuas cookie from the request and enables the user to remove it from the response.
 */
public interface OpenIdConnectOpuasCookieService {

  /**
   * Returns if the given request has an opuas cookie or not.
   */
  boolean hasOpuasCookieInSession();

  /**
   * Removes opuas cookie from the current request.
   */
  void removeOpuasCookie();

}
