/*
 * Answers one-shot login failures for Kerberos. A missing or unextractable credential and an
 * authentication error both get a fresh SPNEGO challenge plus a control cookie marking the flow's
 * final response. A user without access gets only a 403 status. The mapper holds just the Kerberos
 * service and the cookie name, and both must be non-null.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosService;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletResponse;

public class KerberosSpnegoErrorMapper implements ErrorMapper {

  private final LegacyKerberosService kerberosService;
  private final String alCookieName;

  public KerberosSpnegoErrorMapper(LegacyKerberosService kerberosService, String alCookieName) {
    this.kerberosService = Preconditions.checkNotNull(kerberosService);
    this.alCookieName = Preconditions.checkNotNull(alCookieName);
  }

  @Override
  public void credentialNotExtractable(HttpServletResponse response) {
    sendAuthenticateResponse(response);
  }

  @Override
  public void authenticationError(HttpServletResponse response, AuthenticationFailed authFailure) {
    sendAuthenticateResponse(response);
  }

  /**
   * Only the status is set; no challenge or cookie is added.
   */
  @Override
  public void userHasNoAccess(HttpServletResponse response) {
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * The cookie is added before the service writes the challenge, because cookies added after a
   * servlet response is committed are dropped. authFlowFinalResponse marks the control cookie
   * before it is rendered under the configured name.
   */
  private void sendAuthenticateResponse(HttpServletResponse response) {
    AirlockControlCookie cookie = new AirlockControlCookie();
    cookie.authFlowFinalResponse();
    response.addCookie(cookie.getControlCookie(alCookieName));
    kerberosService.sendInitialAuthenticateResponse(response);
  }
}
