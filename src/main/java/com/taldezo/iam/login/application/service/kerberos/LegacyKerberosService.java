package com.taldezo.iam.login.application.service.kerberos;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.ietf.jgss.GSSContext;

/**
 * Servlet-facing variant: it reads the Authorization header and answers with 401 challenges around
 * SPNEGO validation.
 */
public interface LegacyKerberosService {

  /**
   * Sent alone, without a token, in the first challenge.
   */
  String HEADER_VALUE_NEGOTIATE = "Negotiate";

  /**
   * The trailing space is part of the prefix. Headers are matched against it and built as this
   * prefix followed by Base64 data.
   */
  String SPNEGO_PREFIX = "Negotiate ";

  String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

  String HEADER_AUTHORIZATION = "Authorization";

  boolean hasRequestValidSpnegoHeader(HttpServletRequest request);

  byte[] extractSpnegoDataFromRequest(HttpServletRequest request);

  boolean isSpnegoDataOfTypeNTLM(byte[] data);

  /**
   * Validates an SPNEGO token (may throw an exception if input data is malformed)
   *
   * <p>Outcome can be: Success, Failed, Unfinished, Exception (Don't include NTLM negotiations)
   *
   * @param spnegoData the raw SPNEGO token
   * @param gssContext the optional gss context retrieved from previous calls to this method
   * @return the detailed outcome (may contain gss data for subsequent calls and username)
   */
  KerberosValidationResult validateSpnegoData(byte[] spnegoData, Optional<GSSContext> gssContext);

  void sendInitialAuthenticateResponse(HttpServletResponse response);

  void sendSubsequentAuthenticateResponse(HttpServletResponse response, byte[] spnegoResponseData);
}
