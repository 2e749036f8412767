/*
 * Immutable outcome of one SPNEGO validation step. Each factory method fills only the optional
 * fields its status uses, and Lombok rejects null for every component, so absent values are empty
 * Optionals.
 */
package com.taldezo.iam.login.application.service.kerberos;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.NonNull;

import org.ietf.jgss.GSSContext;

@SuppressFBWarnings(justification = "generated code")
public record KerberosValidationResult(
    @NonNull KerberosValidationResult.Status outcome,
    @NonNull Optional<String> username,
    @NonNull Optional<GSSContext> gssContext,
    @NonNull Optional<byte[]> outputToken) {

  public static KerberosValidationResult success(@NonNull String username) {
    return new KerberosValidationResult(
        Status.SUCCESS, Optional.of(username), Optional.empty(), Optional.empty());
  }

  /**
   * UNFINISHED carries the context and the token to send back; both are needed for the next call,
   * which processes the client's reply.
   */
  public static KerberosValidationResult unfinished(
      @NonNull GSSContext gssContext, byte @NonNull [] outputToken) {
    return new KerberosValidationResult(
        Status.UNFINISHED,
        Optional.empty(),
        Optional.of(gssContext),
        Optional.of(outputToken));
  }

  public static KerberosValidationResult failed() {
    return new KerberosValidationResult(
        Status.FAILED, Optional.empty(), Optional.empty(), Optional.empty());
  }

  public static KerberosValidationResult exception() {
    return new KerberosValidationResult(
        Status.EXCEPTION, Optional.empty(), Optional.empty(), Optional.empty());
  }

  /**
   * As produced by KerberosServiceImpl, FAILED means neither a name nor an output token, while
   * EXCEPTION covers NTLM input and errors thrown during validation.
   */
  public enum Status {
    SUCCESS,
    FAILED,
    UNFINISHED,
    EXCEPTION,
  }
}
