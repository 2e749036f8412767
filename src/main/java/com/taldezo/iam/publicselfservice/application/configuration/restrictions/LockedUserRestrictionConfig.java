/*
 * Configuration for the restriction that rejects locked users unless their lock reason is listed
 * as allowed. It holds the allowed reasons and a feedback flag. The default self-unlock
 * configuration creates one through the plugin builder and passes its own list and flag into it.
 * Lombok generates the builder, both constructors and the getters.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

import java.util.List;

/**
 * Only allows locked users to perform public self-service flows if the user has one of the whitelisted lock reasons
 * configured in this plugin.
 */
@Plugin(description = "Does not allow locked users to perform public self-services, "
      + "unless the lock reason is one of the white-listed reasons (see property \"Allowed Lock Reasons\").",
   displayName = LockedUserRestrictionConfig.LOCKED_USER_RESTRICTION_DISPLAY_NAME)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class LockedUserRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig {
   /**
    * Public, unlike the other display-name constants, so code outside this package can refer to
    * the plugin by this name.
    */
   public static final String LOCKED_USER_RESTRICTION_DISPLAY_NAME = "Locked User Restriction";
   /**
    * Supplies the example element shown for allowedLockReasons.
    */
   @PackagePrivate
   static final String TOO_MANY_PASSWORD_ATTEMPTS_LOCK_REASON = "LockReason.TooManyAuthAtts.PASSWORD";
   /**
    * Optional, but a supplied list needs at least one entry. No default is declared here, whereas
    * the default self-unlock configuration defaults its own list to the password-attempts reason
    * and passes it in.
    */
   @StringListProperty(exampleElements = TOO_MANY_PASSWORD_ATTEMPTS_LOCK_REASON, optional = true, minElements = 1,
                       description = "<p>List of lock reasons that still <em>allow</em> the user to perform public self-services. "
                        + "Locked users with any lock reason not listed here will not be allowed to perform public self-services.</p>"
                        + "<p>Note that a user is not automatically unlocked after a successful public self-service. A \""
                        + "Unlock User Step (Public Self-Service)" + "\" step has to be configured to perform this task.</p>")
   List<String> allowedLockReasons;
   @PackagePrivate
   static final String ALLOWED_LOCK_REASONS_DISPLAY_NAME = "Allowed Lock Reasons";
   /**
    * False by default, so a rejected locked user gets no specific error code and stays in the
    * stealth flow.
    */
   @BooleanProperty(description = ENABLE_FEEDBACK_DESCRIPTION,
                    optional = true, defaultValue = "false")
   boolean enableFeedback;
}
