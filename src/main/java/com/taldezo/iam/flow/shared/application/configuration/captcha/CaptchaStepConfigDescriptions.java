/*
 * Holds the plugin name and HTML description texts that CAPTCHA step configs share; the class
 * exists only to hold these constants.
 */
package com.taldezo.iam.flow.shared.application.configuration.captcha;

public final class CaptchaStepConfigDescriptions {
  /**
   * Throws even when invoked through reflection, so no instance can ever exist.
   */
  private CaptchaStepConfigDescriptions() {
    throw new AssertionError();
  }

  public static final String CAPTCHA_PLUGIN_NAME = "CAPTCHA";

  public static final String CAPTCHA_PLUGIN_DESCRIPTION =
      "If a CAPTCHA is configured, a CAPTCHA challenge will be added to:"
          + " <ul>"
          + "<li>the response of the flow selecting request "
          + "(when this step is the first interactive step in a flow). </li>"
          + "<li>the step response immediately preceding "
          + "the protected step (when this step is not the first interactive step in a flow). </li>"
          + "</ul>"
          + "To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.";

  /**
   * Starts with a line-break tag so it can follow another description, adding the OTP-specific
   * caution.
   */
  public static final String CAPTCHA_PLUGIN_OTP_DESCRIPTION =
      "</br> Caution: The CAPTCHA only protects the verification of the OTP. "
          + "The OTP is send to the user before the CAPTCHA is solved.";
}
