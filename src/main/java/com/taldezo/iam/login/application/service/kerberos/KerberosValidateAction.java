/*
 * Performs one acceptSecContext step and keeps the resulting context and output token in fields
 * for the caller to read after run returns.
 */
package com.taldezo.iam.login.application.service.kerberos;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Optional;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class KerberosValidateAction implements PrivilegedExceptionAction<String> {

  private final byte[] inToken;
  private byte[] outToken;
  private GSSContext context;

  public KerberosValidateAction(Optional<GSSContext> context, byte[] inToken) {
    this.context = context.orElse(null);
    // Copying the token keeps later changes to the caller's array from reaching the GSS call.
    this.inToken = Arrays.copyOf(inToken, inToken.length);
  }

  public byte[] getOutputToken() {
    return outToken;
  }

  public GSSContext getContext() {
    return context;
  }

  @Override
  public String run() throws Exception {
    if (context == null) {
      // On a first round no context exists, so one is created with a null credential, which
      // requests the default acceptor credentials.
      context = GSSManager.getInstance().createContext((GSSCredential) null);
    }
    outToken = context.acceptSecContext(inToken, 0, inToken.length);
    // Once the context is established, it is disposed after the client name is read, so only an
    // unfinished context is handed on for reuse.
    if (context.isEstablished()) {
      String user = context.getSrcName().toString();
      context.dispose();
      return user;
    }
    return null;
  }
}
