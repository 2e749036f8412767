/*
 * Holds the shared settings for secret questions: the question keys, how many answers a user must
 * provision, answer normalization, the token store and hash for answers, length bounds, an
 * optional answer pattern, the duplicate rule and a latin1 fallback flag. The property annotations
 * expose each field as a configurable property in two groups, and Lombok generates the builder,
 * both constructors and most getters. Some interface methods are implemented by hand: they wrap
 * the nullable pattern, unbox the question count or return fixed values. The static validator
 * checks the effective configuration values so that the required count never exceeds the number of
 * defined questions.
 */
package com.taldezo.iam.common.application.configuration.secretquestion;

import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsNormalization;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.SHA256Base64PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * This plugin collects the settings shared by provisioning and challenging secret questions, so that both use the same
 * questions, answer rules and normalization.
 */

@Plugin(description = "Configures common settings for secret questions. It is recommended to use the same settings for provisioning, administration "
      + "and password reset.")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = { "Basic Settings" })
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicSecretQuestionSettings implements GeneralSecretQuestionsSettings {

   // With @Singular the Lombok builder offers both a one-key adder and a bulk adder. The
   // annotation requires at least one key, so the validator below always compares against a list
   // size of one or more.
   @StringListProperty(description = "List of resource keys of the available questions. Each key represents one question. Removing a question "
         + "(resource key) from this list, causes all answers to that question to become invalid."
         + " <p>Ensure that no new question with the same key is introduced later. Any user's answer to the previous question would not match"
         + " the new question.</p>", optional = false, displayName = "Question Resource Keys", minElements = 1, exampleElements = {
               "secretquestion.pet", "secretquestion.mother" })
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Singular
   @Getter
   private List<String> questionResourceKeys;

   // Repeats the field name so the validator can read the effective value by name; keep it in step
   // if the field is renamed.
   static final String QUESTION_RESOURCE_KEYS_FIELD = "questionResourceKeys";
   // Matches the displayName given on the list property above.
   static final String QUESTION_RESOURCE_KEYS_DISPLAY_NAME = "Question Resource Keys";

   // Boxed, unlike the other numeric settings; the annotation's default of 2 applies when the
   // property is left unset.
   @IntegerProperty(description = "This property defines the number of questions which have to be provisioned and answered. ", displayName = "Number of Questions", optional = true, minValue = 1, exampleValues = { 2,
      3,
      4 }, defaultValue = 2)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private Integer numberOfQuestions;

   // Field-name key used by both the integer reader and the constraint violation in the validator.
   static final String NUMBER_OF_QUESTIONS_FIELD = "numberOfQuestions";
   // Matches the displayName on the count property above.
   static final String NUMBER_OF_QUESTIONS_DISPLAY_NAME = "Number of Questions";

   // Chosen once and applied both when storing and when checking answers, so changing it can stop
   // stored answers from matching later input.
   @EnumProperty(description =
         "Normalization is a string-transformation applied to answers before they are persisted, and before they are verified. "
               + "Therefore, an answer can be accepted even if it has minor differences to the provisioned answer. "
               + "Currently, the following options exist: "
               + "<ul> "
               + "\t<li><b>OFF</b>:<br /> "
               + "\t\tNo normalization. Provisioned and challenged answers must match exactly.</li> "
               + "\t<li><b>TRIM</b>:<br /> "
               + "\t\tRemoves whitespaces at the beginning and end of the answer string.</li> "
               + "\t<li><b>TRIM_CASEINSENSITIVE</b>:<br /> "
               + "\t\tDoes the same as <em>TRIM</em> and additionally converts all characters to lowercase.</li> "
               + "\t<li><b>TRIM_CASEINSENSITIVE_NOWHITESPACE</b>:<br /> "
               + "\t\tDoes the same as <em>CASEINSENSITIVE_TRIM</em> and additionally removes all whitespace.</li> "
               + "\t<li><b>TRIM_CASEINSENSITIVE_NOWHITESPACE_NOSPECIALCHARS</b>:<br /> "
               + "\t\tDoes the same as <em>CASEINSENSITIVE_TRIM_NOWHITESPACE</em> and additionally removes all "
               + "     non-word characters (all characters except letters, digits and the underscore).</li> "
               + "</ul>", optional = true, defaultValue = "TRIM_CASEINSENSITIVE")
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Getter
   private SecretQuestionsNormalization normalization;

   // Refers to the global token data provider, where the hashed answers are persisted.
   @PluginProperty(description = "The provider for token data for persisting the secret answers.", optional = false, globalPluginReference = "globalTokenDataProvider")
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Getter
   private TokenDataProvider tokenDataProvider;

   // The hash applied to answers before storage; the note concerns whether the store accepts
   // binary hash output.
   @PluginProperty(description = "This hash algorithm is used to hash the answers."
         + "<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary output. If one of these is used, "
         + "make sure the persistence layer supports binary data in the hash field and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) "
         + "are configured to treat hash values as binary values.<br/>"
         + "In case the persistence layer expects a string, encode the password hash by wrapping it with an encoder. To achieve this, "
         + "use the Password Hash Configuration plugin and specify the hash function (such as Scrypt Password Hash) together with the desired encoder. "
         + "We recommend using the Base64 Password Hash Encoder.</p>"
         , optional = true, defaultValue = SHA256Base64PasswordHash.class)
   @GroupProperty(groupIdentifier = "Advanced Settings")
   @Getter
   private PasswordHash hashFunctionPlugin;

   // Primitive int, so a builder call that does not set it yields 0 rather than the annotation
   // default of 2.
   @IntegerProperty(description = "Defines the minimum length of an answer.", optional = true, minValue = 1, defaultValue = 2, exampleValues = { 2,
      5,
      10 })
   @GroupProperty(groupIdentifier = "Advanced Settings")
   @Getter
   private int minLength;

   // Upper bound on answer length, default 100; like minLength, a builder leaves it at 0 unless it
   // is set.
   @IntegerProperty(description = "Defines the maximum length of an answer.", optional = true, minValue = 1, defaultValue = 100, exampleValues = { 35,
      100 })
   @GroupProperty(groupIdentifier = "Advanced Settings")
   @Getter
   private int maxLength;

   // May stay null when not configured; the hand-written getter below turns that into an empty
   // Optional.
   @RegexProperty(description = "Regex pattern to check the given answer (after normalization).", optional = true)
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private Pattern answerRegexPattern;

   // The annotation default is true, but a Lombok builder that does not set this primitive leaves
   // it false.
   @BooleanProperty(description = "Forbid the same answer for more than one question per user.", defaultValue = "true", optional = true)
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private boolean duplicateAnswersForbidden;

   // Read through the generated isCheckUsingLatin1Encoding getter required by the interface.
   @BooleanProperty(description = "<p>If enabled, answers containing special characters stored by IAM earlier than 6.3 are still accepted. "
         + "This option does not have to be activated if all answers were set using IAM 6.3 or later "
         + "or if all answers were set via webservices or REST.</p>"
         + "<p>To support legacy answers, those with special characters are additionally checked using their legacy encoding in latin1.</p>", optional = true, defaultValue = "false")
   @GroupProperty(groupIdentifier = "Advanced Settings")
   @Getter
   private boolean checkUsingLatin1Encoding;


   // Written by hand instead of using @Getter because the interface returns Optional rather than
   // the raw Pattern.
   @Override
   public Optional<Pattern> getAnswerRegexPattern() {
      // A missing pattern becomes Optional.empty(), so callers test presence instead of checking
      // for null.
      return Optional.ofNullable(answerRegexPattern);
   }

   // No property in this class limits attempts, so it reports the largest int as an effectively
   // unlimited count.
   @Override
   public int getAllowedNumberOfAttempts() {
      return Integer.MAX_VALUE;
   }

   // Maps the numberOfQuestions property onto the interface's provisioning count.
   @Override
   public int getRequiredNumberOfProvisionedAnswers() {
      // Auto-unboxes the Integer field, so the field must hold a value by the time this is called.
      return numberOfQuestions;
   }

   // Hand-written because the interface name starts with "are" rather than Lombok's "is".
   @Override
   public boolean areDuplicateAnswersForbidden() {
      return duplicateAnswersForbidden;
   }

   // Runs against raw configuration values rather than an instance, so it reads the effective
   // values through the property readers.
   @ConfigurationValidator
   static void validateNotMoreAnswersRequiredThanQuestionsDefined(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                                                  Environment validationEnvironment)
         throws ConfigurationException {
      // Only the size of the effective key list matters here; its contents are not checked.
      final int numAvailableQuestions = StringListPropertyValueReader.effectiveStringListConfigValue(config, QUESTION_RESOURCE_KEYS_FIELD, env, context)
            .size();
      // Effective count, with the property default applied when unset, so an unset count is
      // checked as 2.
      final int numRequiredAnswers = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, NUMBER_OF_QUESTIONS_FIELD, env, context);

      // Equality passes: 3 keys with a count of 3 is valid, while 3 keys with a count of 4 gives 4
      // > 3 and is rejected.
      if (numRequiredAnswers > numAvailableQuestions) {
         // Reports the violation against the count property, not the key list.
         throw new PropertyConstraintViolationException(NUMBER_OF_QUESTIONS_FIELD, config, env, context,
               "The \"Number of Questions\" must not be greater than the number of \"Question Resource Keys\".");
      }
   }

}
