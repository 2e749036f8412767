package com.taldezo.iam.login.application.service.kerberos;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.ietf.jgss.GSSContext;

/**
 * Validates one step of an SPNEGO handshake. An unfinished result carries the context for the next
 * call and the token to send to the client.
 */
public interface KerberosService {
  /**
   * Validates an SPNEGO token (may throw an exception if input data is malformed)
   *
   * <p>Outcome can be: Success, Failed, Unfinished, Exception (Don't include NTLM negotiations)
   *
   * @param spnegoData the raw SPNEGO token
   * @param gssContext the optional gss context retrieved from previous calls to this method
   * @return the detailed outcome (may contain gss data for subsequent calls and username)
   */
  KerberosValidationResult validateSpnegoData(
      @NotNull byte[] spnegoData, Optional<GSSContext> gssContext);
}
