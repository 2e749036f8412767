/*
 * Configuration for the restriction that excludes invalid users, with a single feedback flag. The
 * default self-unlock configuration builds one of these and sets the flag from its own
 * invalidUserFeedback property.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

/**
 * Excludes users that are invalid, either because of the validity flag or the validity period.
 */
@Plugin(description = "Excludes users that are invalid, either because of the validity flag or the validity period.",
   displayName = InvalidUserRestrictionConfig.INVALID_USER_RESTRICTION_DISPLAY_NAME)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class InvalidUserRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig {
   @PackagePrivate
   static final String INVALID_USER_RESTRICTION_DISPLAY_NAME = "Invalid User Restriction";
   /**
    * False by default, which keeps invalid users in the stealth flow instead of returning an error
    * code.
    */
   @BooleanProperty(description = ENABLE_FEEDBACK_DESCRIPTION,
                    optional = true, defaultValue = "false")
   boolean enableFeedback;
}
