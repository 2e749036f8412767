/*
 * Adapts Kerberos validation to servlet requests and responses. It recognises and decodes a
 * Negotiate Authorization header, detects NTLM tokens, passes validation to an internal
 * KerberosServiceImpl, and writes the 401 challenges of the handshake. The header check must pass
 * before extraction. The output token of an UNFINISHED result is what
 * sendSubsequentAuthenticateResponse encodes back to the client.
 */
package com.taldezo.iam.login.application.service.kerberos;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import javax.security.auth.Subject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.ietf.jgss.GSSContext;

public class LegacyKerberosServiceImpl implements LegacyKerberosService {

  private static final ELogger DEFAULT_LOGGER =
      ELoggerFactory.getLogger(LegacyKerberosServiceImpl.class);

  /**
   * These are the same NTLM signature bytes that KerberosServiceImpl checks, left package-visible
   * for tests.
   */
  @VisibleForTesting
  static final byte[] NTLM_MESSAGE_HEADER =
      "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

  private final KerberosService kerberosService;

  @VisibleForTesting
  public LegacyKerberosServiceImpl(
      Subject subject,
      KerberosValidateActionFactory validateActionFactory,
      ELogger logger,
      @Nullable ConfigLoggingInfo configLoggingInfo) {
    // A null configLoggingInfo becomes an empty Optional, so log messages then carry no
    // configuration suffix.
    kerberosService =
        new KerberosServiceImpl(
            subject, validateActionFactory, Optional.ofNullable(configLoggingInfo), logger);
  }

  public LegacyKerberosServiceImpl(
      Subject subject,
      KerberosValidateActionFactory validateActionFactory,
      ConfigLoggingInfo configLoggingInfo) {
    this(subject, validateActionFactory, DEFAULT_LOGGER, configLoggingInfo);
  }

  public LegacyKerberosServiceImpl(
      Subject subject, KerberosValidateActionFactory validateActionFactory) {
    this(subject, validateActionFactory, DEFAULT_LOGGER, null);
  }

  @Override
  public boolean hasRequestValidSpnegoHeader(HttpServletRequest request) {
    // The prefix includes the trailing space and is matched case-sensitively, so a bare
    // "Negotiate" header or one in lower case counts as invalid.
    return request.getHeader(HEADER_AUTHORIZATION) != null
        && request.getHeader(HEADER_AUTHORIZATION).startsWith(SPNEGO_PREFIX);
  }

  @Override
  public byte[] extractSpnegoDataFromRequest(HttpServletRequest request) {
    // A missing or non-Negotiate header raises IllegalArgumentException here instead of failing
    // later during decoding.
    Preconditions.checkArgument(hasRequestValidSpnegoHeader(request));
    var authHeader = request.getHeader(HEADER_AUTHORIZATION);
    // Only the text after "Negotiate " is Base64-decoded; for "Negotiate X" the result is the
    // bytes that X encodes.
    return Base64.decodeBase64(authHeader.substring(SPNEGO_PREFIX.length()));
  }

  @Override
  public boolean isSpnegoDataOfTypeNTLM(byte[] data) {
    Preconditions.checkNotNull(data);
    // Input shorter than the header gives a shorter subarray and so returns false.
    return Arrays.equals(
        NTLM_MESSAGE_HEADER, ArrayUtils.subarray(data, 0, NTLM_MESSAGE_HEADER.length));
  }

  /**
   * Validates an SPNEGO token (may throw an exception if input data is malformed)
   *
   * <p>Outcome can be: Success, Failed, Unfinished, Exception (Don't include NTLM negotiations)
   *
   * @param spnegoData the raw SPNEGO token
   * @param gssContext the optional gss context retrieved from previous calls to this method
   * @return the detailed outcome (may contain gss data for subsequent calls and username)
   */
  @Override
  public KerberosValidationResult validateSpnegoData(
      byte[] spnegoData, Optional<GSSContext> gssContext) {
    Preconditions.checkNotNull(spnegoData);
    // NTLM input is also rejected inside the delegate, which returns EXCEPTION for it.
    return kerberosService.validateSpnegoData(spnegoData, gssContext);
  }

  @Override
  public void sendInitialAuthenticateResponse(HttpServletResponse response) {
    Preconditions.checkNotNull(response);
    try {
      // The header is added before sendError because sendError commits the response.
      response.addHeader(HEADER_WWW_AUTHENTICATE, HEADER_VALUE_NEGOTIATE);
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "please authorize");
    } catch (IOException exception) {
      // An IOException while sending becomes an unchecked FailureException.
      throw new FailureException("IO Exception", exception);
    }
  }

  @Override
  public void sendSubsequentAuthenticateResponse(
      HttpServletResponse response, byte[] spnegoResponseData) {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(spnegoResponseData);
    try {
      // The server token goes back Base64-encoded after the same "Negotiate " prefix the client
      // uses, again with status 401 so the handshake can continue.
      response.addHeader(
          HEADER_WWW_AUTHENTICATE, SPNEGO_PREFIX + Base64.encodeBase64String(spnegoResponseData));
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "please authorize");
    } catch (IOException exception) {
      throw new FailureException("IO exception", exception);
    }
  }
}
