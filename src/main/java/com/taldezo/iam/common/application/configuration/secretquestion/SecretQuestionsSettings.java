/*
 * Holds the plugin settings for secret-question password recovery: the question resource keys, the
 * plugins that store and hash answers, answer normalization and length limits, how many answers
 * are provisioned and challenged, and attempt limits. The annotations on each field describe a
 * property to the configuration framework, giving its default, its lower bound and the UI group
 * that shows it. The getters expose the values through GeneralSecretQuestionsSettings. The static
 * validateConfiguration method checks rules that span several properties, such as counts that must
 * not exceed one another and the format of every resource key. It throws on the first rule that is
 * broken.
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

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * The two groups in groupSequence are the only identifiers the GroupProperty annotations below
 * use, and Basic Settings opens expanded. The all-args constructor is declared explicitly because
 * the no-args constructor is also declared, and Lombok's Builder then does not generate the
 * constructor it needs.
 */
@Plugin(description = "Secret Questions are a common way to check if a user is allowed to reset his password. "
        + "This plugin centrally configures the details concerning set-up of secret answers and how to use them "
        + "for recovery. "
        + "<p>The 'questions' are part of this configuration, "
        + "represented as resource keys. Their translation &ndash; the question as displayed to the user &ndash; are "
        + "in the string resource files, like other translations. </p><p>"
        + "In the set-up or provisioning phase a user answers some of the predefined 'secret questions'. These secret "
        + "answers are persisted as secret-answer tokens in the IAM persistency model, so they can be verified later.</p>")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = { "Basic Settings" })
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretQuestionsSettings implements GeneralSecretQuestionsSettings {

    // validateConfiguration requires every key to match QUESTION_RESOURCE_KEY_PATTERN and to stay
    // within 50 characters. The list must also hold at least as many keys as
    // requiredNumberOfProvisionedAnswers. Singular gives the builder a method that adds one key at
    // a time.
    @StringListProperty(description = "List of resource keys of the available questions. "
            + "Each key represents one question. If you remove a question (resource key) from "
            + "this list, all answers to that question become invalid. "
            + "<p>Ensure that no new question with the same key is introduced later. "
            + "Any user's answer to the previous question would not match the new question.</p>"
            + "<p>The keys must contain a period \".\" somewhere to avoid name clashes in the REST API.</p>",
            optional = false, exampleElements = { "secretquestions.question.example",
                    "secretquestions.question.pet-name" })
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<String> questionResourceKeys;
    // The validator uses this name both to read the key list from the configuration and to name
    // the property in a violation, so it must stay equal to the field name above.
    private static final String QUESTION_RESOURCE_KEYS_FIELD = "questionResourceKeys";
    // This cap is checked after the pattern check, so a key of 51 valid characters passes the
    // pattern and is then rejected.
    private static final int QUESTION_RESOURCE_KEY_MAX_LENGTH = 50;
    // A key must start with a letter, contain a period after that first letter, end with a letter
    // or digit, and use only letters, digits, periods and hyphens in between.
    // secretquestions.question.pet-name matches. pet-name fails because it has no period, .pet
    // fails because of the leading period, and pet. fails because of the trailing period. The
    // shortest key that can match has three characters, such as a.b.
    private static final Pattern QUESTION_RESOURCE_KEY_PATTERN =
            Pattern.compile("[a-zA-Z][a-zA-Z0-9.-]*\\.[a-zA-Z0-9.-]*[a-zA-Z0-9]");

    // This property is mandatory and is linked to the globally configured provider named in
    // globalPluginReference. getTokenDataProvider returns it unchanged.
    @PluginProperty(description = "The provider for token data takes care of persisting the secret answers.",
            optional = false,
            globalPluginReference = "globalTokenDataProvider")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TokenDataProvider tokenDataProvider;

    // This property is optional, and the annotation names SHA256Base64PasswordHash as its default.
    // getHashFunctionPlugin returns whichever plugin ends up configured.
    @PluginProperty(description = "It is recommended not to store the secret answers in plain text. "
            + "The hash algorithm configured here is used to hash the answers."
            + "<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce "
            + "binary output. If one of these is used, make sure the persistence layer supports binary data in the hash "
            + "field and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) are "
            + "configured to treat hash values as binary values."
            + "<br/>In case the persistence layer expects a string, encode the password hash by wrapping it with an "
            + "encoder. To achieve this, use the Password Hash Configuration plugin and specify the hash function "
            + "(such as Scrypt Password Hash) together with the desired encoder. We recommend using the "
            + "Base64 Password Hash Encoder.</p>",
            optional = true, // default SHA256Base64PasswordHash
            defaultValue = SHA256Base64PasswordHash.class)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private PasswordHash hashFunctionPlugin;

    // The value sits between two validated limits: it may not exceed the number of question keys,
    // and numberOfChallengeQuestions, when set, may not exceed it. With 3 keys, values 1 to 3 pass
    // and 4 is rejected.
    @IntegerProperty(description = "Defines how many questions a user has to answer during the provisioning phase. "
            + "If not enough questions are answered yet, the user must answer additional questions upon login "
            + "and the user cannot use Secret Questions for recovery.",
            optional = true, // default 2
            minValue = 1, defaultValue = 2, exampleValues = { 1, 2, 3 })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Integer requiredNumberOfProvisionedAnswers;
    // The validator uses this name to read the property and to report it when it exceeds the key
    // count or caps the challenge count.
    private static final String REQUIRED_NUMBER_OF_PROVISIONED_ANSWERS_FIELD = "requiredNumberOfProvisionedAnswers";

    // No cross-property check involves this value. It is only returned through
    // getAllowedNumberOfAttempts.
    @IntegerProperty(description = "Defines the number of allowed failed attempts until a Secret answer token is blocked. "
            + "When a question is answered correctly the counter on the specific answer-token will be reset. A blocked "
            + "answer can be unblocked by an administrator.",
            optional = true, // default 2
            minValue = 1,
            defaultValue = 2,
            exampleValues = { 2, 5, 10 })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int allowedNumberOfAttempts;

    // When unset, the property takes the default TRIM_CASEINSENSITIVE. getNormalization returns
    // the chosen constant unchanged.
    @EnumProperty(description = "Normalization is a string-transformation applied to answers before they are persisted, "
            + "and before they are verified. Therefore, an answer can be accepted even if it has minor differences to the "
            + "provisioned answer. Currently, the following options exist: "
            + "<ul> "
            + "\t<li><b>OFF</b>:<br /> "
            + "\t\tNo normalization. Provisioned and challenged answers must match exactly.</li> "
            + "\t<li><b>TRIM</b>:<br /> "
            + "\t\tRemoves whitespaces at the beginning and end of the answer string.</li> "
            + "\t<li><b>TRIM_CASEINSENSITIVE</b>:<br /> "
            + "\t\tDoes the same as <em>TRIM</em> and additionally converts all characters to lower case.</li> "
            + "\t<li><b>TRIM_CASEINSENSITIVE_NOWHITESPACE</b>:<br /> "
            + "\t\tDoes the same as <em>CASEINSENSITIVE_TRIM</em> and additionally removes all whitespace.</li> "
            + "\t<li><b>TRIM_CASEINSENSITIVE_NOWHITESPACE_NOSPECIALCHARS</b>:<br /> "
            + "\t\tDoes the same as <em>CASEINSENSITIVE_TRIM_NOWHITESPACE</em> and additionally removes all "
            + "     non-word characters (all characters except letters, digits and the underscore).</li> "
            + "</ul>",
            optional = true, // default is TRIM_CASEINSENSITIVE
            defaultValue = "TRIM_CASEINSENSITIVE")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SecretQuestionsNormalization normalization;

    // minLength must stay strictly below maxLength. The defaults, 2 and 100, pass. minLength 5
    // with maxLength 5 fails, and the violation is reported on maxLength.
    @IntegerProperty(description = "Defines the mininum length of an answer.", optional = true, // default 2
            minValue = 1,
            defaultValue = 2,
            exampleValues = { 2, 5, 10 })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int minLength;
    private static final String MIN_LENGTH_FIELD = "minLength";

    @IntegerProperty(description = "Defines the maximum length of an answer.", optional = true, // default 100
            minValue = 1,
            defaultValue = 100,
            exampleValues = { 35, 100 })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int maxLength;
    // Both length violations are reported under this name, because the length check names
    // maxLength rather than minLength.
    private static final String MAX_LENGTH_FIELD = "maxLength";

    // There is no default, so an unset value stays null and the validator skips every check on it.
    // When set, it must not exceed requiredNumberOfProvisionedAnswers: required 2 with challenge 3
    // is rejected.
    @IntegerProperty(description = "Verifying if a user knows his provisioned secret answers involves two steps:<ol>"
            + "<li>Display some of the questions to the user (challenge).</li>" + "<li>Check the user's answers to these questions.</li>"
            + "</ol>"
            + "This property defines the number of questions which are selected to challenge the user. If this field is empty, the challenge will show the \"Required Number Of Provisioned Answers\"",
            optional = true, minValue = 1, exampleValues = { 2 })
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Integer numberOfChallengeQuestions; // challenge questions
    private static final String NUMBER_OF_CHALLENGE_QUESTIONS_FIELD = "numberOfChallengeQuestions";

    // The value is also nullable. It is compared only with numberOfChallengeQuestions and only
    // when both are set, so with challenge questions unset, any value of at least 1 passes here.
    @IntegerProperty(description = "Defines how many of the questions from the challenge must be answered. "
            + "A question is only unanswered if the answer string is empty. "
            + "<br>Example: Show two questions to the user, but only one has to be answered.",
            optional = true,
            minValue = 1, exampleValues = { 1 })
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Integer numberOfChallengeAnswers; // challenge answers
    private static final String NUMBER_OF_CHALLENGE_ANSWERS_FIELD = "numberOfChallengeAnswers";

    // The pattern has no default and may therefore be null. getAnswerRegexPattern wraps it in an
    // Optional so that callers can skip the regex check when nothing is configured.
    @RegexProperty(description = "Regex pattern to check the given answer (after normalization).", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Pattern answerRegexPattern;

    @BooleanProperty(description = "Allow admins to check answers of a user in the adminapp.", defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean allowAdminAnswerCheck;

    // This defaults to true and is exposed through areDuplicateAnswersForbidden rather than an
    // is-prefixed getter.
    @BooleanProperty(description = "Forbid the same answer for more than one question per user.",
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean duplicateAnswersForbidden;

    // This is off by default, and isCheckUsingLatin1Encoding exposes it to the code that verifies
    // answers.
    @BooleanProperty(description = "<p>If enabled, answers containing special characters stored by IAM earlier than 6.3 are still accepted. "
            + "This option does not have to be activated "
            + "if all answers were set using IAM 6.3 or later or if all answers were set via webservices or REST.</p>"
            + "<p>To support legacy answers, those with special characters are additionally checked using their legacy "
            + "encoding in latin1.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean checkUsingLatin1Encoding;

    @Override
    public int getRequiredNumberOfProvisionedAnswers() {
        return requiredNumberOfProvisionedAnswers;
    }

    @Override
    @Deprecated
    public Optional<Integer> getNumberOfChallengeQuestions() {
        // The Optional is empty when the property was left unset, which lets callers choose their
        // own fallback count.
        return Optional.ofNullable(this.numberOfChallengeQuestions);
    }

    @Override
    @Deprecated
    public Optional<Integer> getNumberOfChallengeAnswers() {
        // Like the challenge-question count, this is empty when unset. The validator only compares
        // it when both challenge counts are present.
        return Optional.ofNullable(this.numberOfChallengeAnswers);
    }

    @Override
    public Optional<Pattern> getAnswerRegexPattern() {
        // The Optional is empty when no pattern is configured, so callers can skip the regex step.
        return Optional.ofNullable(this.answerRegexPattern);
    }

    @Override
    public boolean areDuplicateAnswersForbidden() {
        return this.duplicateAnswersForbidden;
    }

    @Override
    public List<String> getQuestionResourceKeys() {
        // The list held by the field is returned directly, in the configured order of keys.
        return this.questionResourceKeys;
    }

    @Override
    public TokenDataProvider getTokenDataProvider() {
        return tokenDataProvider;
    }

    @Override
    public PasswordHash getHashFunctionPlugin() {
        return hashFunctionPlugin;
    }

    @Override
    public int getAllowedNumberOfAttempts() {
        return allowedNumberOfAttempts;
    }

    @Override
    public SecretQuestionsNormalization getNormalization() {
        return normalization;
    }

    @Override
    public int getMinLength() {
        return minLength;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    // This getter is not marked as an override, unlike the getters around it.
    public boolean isAllowAdminAnswerCheck() {
        return allowAdminAnswerCheck;
    }

    @Override
    public boolean isCheckUsingLatin1Encoding() {
        return checkUsingLatin1Encoding;
    }

    // The validator is marked with ConfigurationValidator and reads every value from the supplied
    // configuration rather than from instance fields, because it is static. The valEnv parameter
    // is never read, which explains the suppressed unused warning. Checks run in a fixed order:
    // counts, then lengths, then each key. The first failure throws a
    // PropertyConstraintViolationException naming the offending property, so one call reports at
    // most one violation.
    @SuppressWarnings("unused")
    @ConfigurationValidator
    public static void validateConfiguration(final PluginConfiguration config, final ConfigurationEnvironment env,
            final ConfigurationContext context, final Environment valEnv) throws ConfigurationException {
        // The readers take the configuration, environment and context, and the field-name
        // constants select which property each read targets.
        List<String> resourceKeys =
                StringListPropertyValueReader.effectiveStringListConfigValue(config, QUESTION_RESOURCE_KEYS_FIELD, env,
                        context);
        Integer requiredNumberOfAnswers = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(
                        config,
                        REQUIRED_NUMBER_OF_PROVISIONED_ANSWERS_FIELD,
                        env,
                        context);

        Integer challengeQuestions = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(
                        config,
                        NUMBER_OF_CHALLENGE_QUESTIONS_FIELD,
                        env,
                        context);
        Integer challengeAnswers = IntegerPropertyValueReader.effectiveIntegerConfigValue(
                config,
                NUMBER_OF_CHALLENGE_ANSWERS_FIELD,
                env,
                context);
        Integer minLength = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(
                        config,
                        MIN_LENGTH_FIELD,
                        env,
                        context);
        Integer maxLength = IntegerPropertyValueReader
                .effectiveIntegerConfigValue(
                        config,
                        MAX_LENGTH_FIELD,
                        env,
                        context);

        // A user cannot provision more answers than there are questions. With keys a.b and c.d, a
        // required count of 3 is rejected.
        if (requiredNumberOfAnswers.intValue() > resourceKeys.size()) {
            throw new PropertyConstraintViolationException(
                    REQUIRED_NUMBER_OF_PROVISIONED_ANSWERS_FIELD,
                    config,
                    env,
                    context,
                    "The value is too high. There are fewer question resource keys configured.");
        }
        // A challenge cannot ask more questions than the number of answers a user is required to
        // have provisioned. A null value means the property is unset and skips this check.
        if (challengeQuestions != null && challengeQuestions.intValue() > requiredNumberOfAnswers.intValue()) {
            throw new PropertyConstraintViolationException(
                    NUMBER_OF_CHALLENGE_QUESTIONS_FIELD,
                    config,
                    env,
                    context,
                    "The value is too high. There are fewer required provisioned answers configured.");
        }
        // This comparison runs only when both values are set: 2 challenge questions with 1
        // required answer passes, and 3 required answers fails. If challengeQuestions is null, no
        // upper bound on challengeAnswers is enforced here.
        if (challengeQuestions != null && challengeAnswers != null
                && challengeAnswers.intValue() > challengeQuestions.intValue()) {
            throw new PropertyConstraintViolationException(
                    NUMBER_OF_CHALLENGE_ANSWERS_FIELD,
                    config,
                    env,
                    context,
                    "The value is too high. There are fewer challenge questions than challenge answers.");
        }
        // The >= comparison also rejects equal limits, so the accepted range always covers at
        // least two lengths, for example 2 to 3.
        if (minLength.intValue() >= maxLength.intValue()) {
            throw new PropertyConstraintViolationException(
                    MAX_LENGTH_FIELD,
                    config,
                    env,
                    context,
                    "The value is too small. Max Length must be bigger than Min Length.");
        }
        // Keys are checked in list order, and the first bad key ends validation. For a single key,
        // a pattern failure is reported before a length failure.
        for (String resourceKey : resourceKeys) {
            if (!QUESTION_RESOURCE_KEY_PATTERN.matcher(resourceKey).matches()) {
                throw new PropertyConstraintViolationException(
                        QUESTION_RESOURCE_KEYS_FIELD,
                        config,
                        env,
                        context,
                        "The question resource keys must contain only standard upper- and lower case letters, numbers, the "
                                + "'-' character and must contain a '.'.");
            }
            // This check only runs for keys that already matched the pattern and caps them at 50
            // characters. A 60-character key made of valid characters fails here.
            if (StringUtils.length(resourceKey) > QUESTION_RESOURCE_KEY_MAX_LENGTH) {
                throw new PropertyConstraintViolationException(
                        QUESTION_RESOURCE_KEYS_FIELD,
                        config,
                        env,
                        context,
                        "The question resource keys must not be longer than " + QUESTION_RESOURCE_KEY_MAX_LENGTH
                                + " characters.");
            }
        }

    }

}
