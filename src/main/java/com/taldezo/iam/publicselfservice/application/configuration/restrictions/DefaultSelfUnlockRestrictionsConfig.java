/*
 * Holds the settings for the default self-unlock restrictions and turns them into four concrete
 * restriction configurations once the plugin is activated. The four feedback flags and the allowed
 * lock reasons are plain plugin properties. After activation, initializeRestrictions reads them
 * and builds, in a fixed order, the nonexistent-user, invalid-user, locked-user and
 * too-many-unlocks restriction configs. Each config is built from a plugin-framework builder, so
 * anything not set here keeps its plugin default. The resulting list is exposed through the Lombok
 * getter and stays null until the activation hook has run.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Implementation of the preconfigured restrictions configuration plugin for self-unlocks.
 */
@Plugin(description = "<p>Default restrictions for self-unlock flows. Currently, they are (in this order):<ul>"
   + "<li>Nonexistent User Restriction</li>" + "<li>Invalid User Restriction</li>" + "<li>Locked User Restriction "
   + "(only users with one of the configured \"Allowed Lock Reasons\" are allowed to perform self-unlock. Users that "
   + "are not locked may still perform a self-unlock flow.)</li>" + "<li>Too Many Unlocks Restriction</li>"
   + "</ul></p>"
   + "<p>By default, these restrictions do not report violations and therefore prevent user enumeration. "
   + "To include custom restrictions or to configure restrictions for other types of self-service flows, "
   + "the \"Custom Public Self-Service Restrictions\" plugin can be used.</p>",
   displayName = DefaultSelfUnlockRestrictionsConfig.DEFAULT_SELF_UNLOCK_RESTRICTIONS_DISPLAY_NAME)
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public final class DefaultSelfUnlockRestrictionsConfig implements PublicSelfServiceRestrictionsConfig {
   public static final String DEFAULT_SELF_UNLOCK_RESTRICTIONS_DISPLAY_NAME = "Default Self-Unlock Restrictions";
   /**
    * Forwarded only to the nonexistent-user restriction as its enableFeedback value; the default
    * false keeps unknown users in the stealth flow.
    */
   @BooleanProperty(optional = true, defaultValue = "false",
                    description = "<p>If enabled, nonexistent users attempting to start a self-unlock flow receive an "
                     + "error response with error code \"USER_NOT_FOUND\". Otherwise, the flow would also continue for "
                     + "nonexistent users but fail in the verification step (to protect against user enumeration).</p>"
                     + "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase "
                     + "usability but it weakens or disables the user enumeration protection.</p>")
   boolean nonexistentUserFeedback;
   /**
    * Forwarded only to the invalid-user restriction as its enableFeedback value.
    */
   @BooleanProperty(optional = true, defaultValue = "false",
                    description = "<p>If enabled, invalid users attempting to start a self-unlock flow receive an "
                     + "error response with error code \"USER_INVALID\". Otherwise, the flow would also continue for "
                     + "invalid users, but fail in the verification step (to protect against user enumeration).</p>"
                     + "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase "
                     + "usability but it weakens or disables the user enumeration protection.</p>")
   boolean invalidUserFeedback;
   /**
    * Forwarded only to the locked-user restriction, together with allowedLockReasons.
    */
   @BooleanProperty(optional = true, defaultValue = "false",
                    description = "<p>If enabled, locked users attempting to start a self-unlock flow receive an "
                     + "error response with error code \"USER_LOCKED\". Otherwise, the flow would also continue for "
                     + "locked users but fail in the verification step (to protect against user enumeration).</p>"
                     + "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase "
                     + "usability but it weakens or disables the user enumeration protection.</p>")
   boolean lockedUserFeedback;
   /**
    * Forwarded only to the too-many-unlocks restriction as its enableFeedback value.
    */
   @BooleanProperty(optional = true, defaultValue = "false",
                    description = "<p>If enabled and the 'Public Self-Service Flow Settings' configuration has a "
                     + "'Max Number of Unlocks' limit configured, locked users with more unlock attempts attempting to "
                     + "start a self-unlock flow receive an error response with error code \"TOO_MANY_UNLOCKS\". "
                     + "Otherwise, the flow would also continue for locked users but fail in the verification step "
                     + "(to protect against user enumeration).</p>"
                     + "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase "
                     + "usability but it weakens or disables the user enumeration protection.</p>")
   boolean tooManyUnlockFeedback;
   /**
    * Must hold at least one element with no duplicates and defaults to the single
    * password-attempts lock reason; it is passed as-is to the locked-user restriction and is used
    * by no other restriction.
    */
   @StringListProperty(optional = true, displayName = ALLOWED_LOCK_REASONS_DISPLAY_NAME, defaultValue = "LockReason.TooManyAuthAtts.PASSWORD",
                       exampleElements = {"LockReason.TooManyAuthAtts.PASSWORD", "LockReason.PendingChannelVerification"},
                       description = "<p>List of lock reasons that still <em>allow</em> the user to perform the "
                        + "self-unlock. "
                        + "Locked users with any lock reason not listed here will be rejected.</p>"
                        + "<p>Note that a user is not automatically unlocked after a successful public self-service. A"
                        + " \"Unlock User Step (Public Self-Service)\" step has to be configured to perform this task.</p>",
                       unique = true, minElements = 1)
   List<String> allowedLockReasons;
   /**
    * Although declared after its use in the annotation above, it is a static final compile-time
    * constant, so the annotation can reference it.
    */
   static final String ALLOWED_LOCK_REASONS_DISPLAY_NAME = "Allowed Lock Reasons";

   /**
    * The generated builder covers only these five values, not restrictions, so an instance built
    * this way has a null restrictions list until initializeRestrictions is called.
    */
   @Builder
   public DefaultSelfUnlockRestrictionsConfig(boolean nonexistentUserFeedback, boolean invalidUserFeedback,
         boolean lockedUserFeedback, boolean tooManyUnlockFeedback, List<String> allowedLockReasons) {
      this.nonexistentUserFeedback = nonexistentUserFeedback;
      this.invalidUserFeedback = invalidUserFeedback;
      this.lockedUserFeedback = lockedUserFeedback;
      this.tooManyUnlockFeedback = tooManyUnlockFeedback;
      this.allowedLockReasons = allowedLockReasons;
   }

   /**
    * Run by the plugin framework after configuration activation; calling it again replaces the
    * whole list with one built from the current field values.
    */
   @AfterConfigActivation
   void initializeRestrictions() {
      // List.of keeps the order given here and returns an unmodifiable list, so callers see the
      // restrictions in this exact sequence and cannot alter it.
      this.restrictions = List.of(pluginBuilder(NonexistentUserRestrictionConfig.NonexistentUserRestrictionConfigBuilder.class)
                                           .enableFeedback(nonexistentUserFeedback).build(),
                                  pluginBuilder(InvalidUserRestrictionConfig.InvalidUserRestrictionConfigBuilder.class)
                                           .enableFeedback(invalidUserFeedback).build(),
                                  pluginBuilder(LockedUserRestrictionConfig.LockedUserRestrictionConfigBuilder.class)
                                           .allowedLockReasons(allowedLockReasons).enableFeedback(lockedUserFeedback).build(),
                                  pluginBuilder(TooManyUnlocksRestrictionConfig.TooManyUnlocksRestrictionConfigBuilder.class)
                                           .enableFeedback(tooManyUnlockFeedback).build());
   }

   /**
    * Creates a builder through the plugin framework so that the builder starts from the plugin property defaults.
    */
   private static <T> T pluginBuilder(Class<T> builderClass) {
      // T is inferred from the class argument, so each call site gets the concrete builder type
      // and can chain its typed setters.
      return PluginPropertyBuilderInitializer.builder(builderClass);
   }

   /**
    * Carries no property annotation, so it cannot be configured directly; it is filled only by
    * initializeRestrictions.
    */
   List<PublicSelfServiceRestrictionConfig> restrictions;
}
