/*
 * Signals an on-behalf login step denied access, with an optional cause.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

public class OnBehalfLoginAccessDeniedException extends OnBehalfLoginStepException {

  public OnBehalfLoginAccessDeniedException(String message) {
    super(message);
  }

  public OnBehalfLoginAccessDeniedException(String message, Throwable t) {
    super(message, t);
  }

}
