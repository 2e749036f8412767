/*
 * Configuration for the restriction that rejects users who cannot use secret questions or do not
 * have enough of them. Its only property is the secret-question settings the check needs. Lombok
 * supplies the builder, both constructors and the getter. Unlike the other built-in restrictions,
 * it has no enableFeedback flag; its plugin description says it always returns a feedback message.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.common.application.configuration.secretquestion.BasicSecretQuestionSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * A restriction that forbids the usage of a public self-service for users that either cannot use secret questions or have missing secret
 * questions.
 */
@Plugin(description = "<p>Does not allow users that cannot use secret questions to perform a public self-service and returns a corresponding feedback message. "
      + "A user must have enough secret questions provisioned and they must be active for this user.</p>"
      + "<p>For public self-service flows using secret question identity verification, the purpose of this restriction is"
      + " only to add an informative feedback message. This increases usability but could allow user enumeration since it"
      + " makes it possible to find existing users without secret questions.</p>"
      + "<p>We recommend to configure this restriction as the last restriction to be checked.</p>")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class DisabledOrMissingSecretQuestionsRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig {
   /**
    * Marked non-optional, so a plugin configuration must supply it; an instance made through the
    * builder or no-arg constructor leaves it null unless it is set explicitly.
    */
   @PluginProperty(description = "Settings related to secret questions.", optional = false)
   BasicSecretQuestionSettings secretQuestionsSettings;
}
