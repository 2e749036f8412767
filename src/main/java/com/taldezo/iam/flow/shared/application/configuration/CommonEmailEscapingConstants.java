/*
 * Holds HTML-formatted warning texts about escaping untrusted values in HTML e-mails, for use in
 * plugin property descriptions. The longer variant appends advice on per-value transformation to
 * the base warning.
 */
package com.taldezo.iam.flow.shared.application.configuration;

public class CommonEmailEscapingConstants {

  /**
   * Spliced into SECURITY_WARNING, so the warning's reference to the property name follows any
   * change made here.
   */
  public static final String ESCAPE_VALUES_IN_HTML_DISPLAY_NAME = "Escape Values in HTML";

  public static final String SECURITY_WARNING =
      "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure "
          + "to properly escape values originating from untrusted sources "
          + "(such as user input during self-registration). "
          + "This can be achieved by enabling the property '"
          + ESCAPE_VALUES_IN_HTML_DISPLAY_NAME
          + "'. ";

  /**
   * Builds on SECURITY_WARNING, so any wording changed there also appears in this text.
   */
  public static final String SECURITY_WARNING_WITH_VALUE_PROVIDERS =
      SECURITY_WARNING + "<p>If a more fine-grained control is required, "
          + "use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all "
          + "values of the map. "
          + "(Alternatively, if you want to transform only individual values of a map, use a "
          + "'Value Provider Map' with 'Transforming String Value Providers'.)</p>";
}
