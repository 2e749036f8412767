package com.taldezo.iam.common.application.configuration.secretquestion;

import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsNormalization;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Settings shared by the code that provisions answers and the code that challenges them. Keeping
 * one source gives both the same keys, hash, normalization and answer rules.
 */
public interface GeneralSecretQuestionsSettings
{
   List<String> getQuestionResourceKeys();

   int getAllowedNumberOfAttempts();

   PasswordHash getHashFunctionPlugin();

   TokenDataProvider getTokenDataProvider();

   int getRequiredNumberOfProvisionedAnswers();

   /**
    * IGNORED FOR SECRET QUESTIONS.
    * <br/>
    * There is no setting regarding the number of answers to challenge.
    */
   @Deprecated
   default Optional<Integer> getNumberOfChallengeAnswers()
   {
      // Always empty for secret questions.
      return Optional.empty();
   }

   /**
    * IGNORED FOR SECRET QUESTIONS.
    * <br/>
    * There is no setting regarding the number of questions to ask.
    */

   @Deprecated
   default Optional<Integer> getNumberOfChallengeQuestions()
   {
      // Always empty for secret questions.
      return Optional.empty();
   }

   boolean areDuplicateAnswersForbidden();

   boolean isCheckUsingLatin1Encoding();

   SecretQuestionsNormalization getNormalization();

   /**
    * Empty means no pattern check is applied.
    */
   Optional<Pattern> getAnswerRegexPattern();

   int getMinLength();

   int getMaxLength();
}
