/*
 * Signals that no usable OCSP responder location could be derived; each constructor passes its
 * message and cause straight to OcspException.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

public class OcspAuthorityNotFoundException extends OcspException {
   public OcspAuthorityNotFoundException(String message, Throwable cause) {
      super(message, cause);
   }

   public OcspAuthorityNotFoundException(String message) {
      super(message);
   }

   public OcspAuthorityNotFoundException(Throwable cause) {
      super(cause);
   }
}
