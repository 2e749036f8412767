/*
 * Groups the built-in restriction configurations under the public restriction API type. It also
 * lets them share one description text for their enableFeedback property.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;

/**
 * Base interface for the built-in public self-service restriction configurations.
 */
public interface InternalPublicSelfServiceRestrictionConfig extends PublicSelfServiceRestrictionConfig {
   String ENABLE_FEEDBACK_DESCRIPTION = "<p>If enabled, the User Identification Step always returns a specific "
         + "error code in case this restriction is violated.</p>"
         + "<p>If no restrictions are configured to provide feedback, a flow can also be started for users violating "
         + "one or more restrictions and the flow will advance to the user identity verification step in stealth mode. "
         + "In this mode, the initial behavior of the step is the same as for unrestricted users (e.g. an "
         + "mTAN OTP is required), but all responses are rejected as if they were incorrect. This behavior prevents "
         + "restricted users from ever proceeding further in the flow and thus offers protection against user "
         + "enumeration. Please refer to the documentation for more details.</p>"
         + "<p>Irrespective of this settings, once the identity verification step is passed, restriction are "
         + "always checked before and after each method call and violations are always reported.</p>"
         + "<p><b>Security notice:</b> Enabling this feature might allow a client to determine whether "
         + "certain users exist in the system.</p>";
}
