/*
 * Builds a fresh KerberosValidateAction for each token and optional earlier context.
 */
package com.taldezo.iam.login.application.service.kerberos;

import java.util.Optional;

import org.ietf.jgss.GSSContext;

public class KerberosValidateActionFactory {

  public KerberosValidateAction getAction(byte[] spnegoData, Optional<GSSContext> gssContext) {
    return new KerberosValidateAction(gssContext, spnegoData);
  }
}
