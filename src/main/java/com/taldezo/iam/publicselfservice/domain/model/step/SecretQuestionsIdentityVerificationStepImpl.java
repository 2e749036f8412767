/*
 * Verifies a user's identity by answers to their stored secret questions, with a simulation mode
 * that gives callers the same kinds of results. initialize must run first. It loads the user's
 * non-removed questions and stores the configured number of them in the step session. When
 * self-service is not allowed, secret questions are disabled or too few questions exist, it
 * instead marks the session simulated. verifyAnswers compares the answers with the session's
 * questions, or rejects them unchecked when simulated, and counts failures in the session.
 * retrieveQuestionKeys re-reads the stored keys.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.secretquestions.SecretQuestionsAnswer;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SecretQuestionsIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.SecretQuestionsIdentityVerificationStepSession;
import com.taldezo.iam.publicselfservice.domain.service.SecretQuestionSimulationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * Verifies the identity of the user by the result of entering the answer to a secret question.
 */
@LogicForConfig(SecretQuestionsIdentityVerificationStepConfig.class)
public final class SecretQuestionsIdentityVerificationStepImpl implements SecretQuestionsIdentityVerificationStep {
	private static final ELogger LOG = ELoggerFactory.getLogger(SecretQuestionsIdentityVerificationStepImpl.class);
	/**
	 * Attribute name under which the current question keys are attached to stay and retry results
	 * by addQuestions.
	 */
	private static final String QUESTIONS_ATTRIBUTE = "secretQuestions";

	/**
	 * Per-flow state shared across requests: the chosen questions, the simulated flag and the
	 * failed-attempt count.
	 */
	private final Provider<SecretQuestionsIdentityVerificationStepSession> session;
	private final Provider<PublicSelfServiceUser> user;
	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<SecretQuestionSimulationService> simulationService;
	/**
	 * Supplies the required question count, the attempt limit, the answer-hash options and the
	 * authentication method.
	 */
	private final SecretQuestionsIdentityVerificationStepSettings settings;
	private final Provider<SecretQuestionsRepository> repository;


	@Inject
	public SecretQuestionsIdentityVerificationStepImpl(Provider<SecretQuestionsIdentityVerificationStepSession> session, Provider<PublicSelfServiceUser> user,
													   Provider<UserPrincipal> userPrincipal, Provider<SecretQuestionSimulationService> simulationService,
													   SecretQuestionsIdentityVerificationStepSettings settings,
													   Provider<SecretQuestionsRepository> repository) {
		this.session = session;
		this.user = user;
		this.userPrincipal = userPrincipal;
		this.simulationService = simulationService;
		this.settings = settings;
		this.repository = repository;
	}

	/**
	 * The session starts empty; initialize fills in questions and possibly the simulated flag.
	 */
	@Override
	public Optional<StepSession> createSession() {
		return Optional.of(new SecretQuestionsIdentityVerificationStepSession());
	}

	@Override
	public AuthenticationStepResult verifyAnswers(Map<String, SecretQuestionsAnswer> answers) {

		// Permission is checked again on every submission, so a user whose self-service right was
		// revoked after initialize is switched to simulation; the shown code never clears the flag
		// again.
		if (!user.get().isPublicSelfServiceAllowed() && !session.get().isSimulated()) {
			LOG.info("Public self-service is no longer allowed for user " +
					quotedName() +
					" - switching to simulation mode");
			session.get().setSimulated();
		}

		// Simulated submissions go through handleFailedAttempt, so they consume attempts and reach
		// the final failure just like wrong real answers.
		if (session.get().isSimulated()) {
			LOG.info("Simulation mode active - rejecting answers without checking");
			return handleFailedAttempt();
		}

		if (checkAnswers(answers)) {
			return stepResultFactory().success().build();
		} else {
			return handleFailedAttempt();
		}
	}

	@Override
	public AuthenticationStepResult retrieveQuestionKeys() {
		// Returns the keys as SecretQuestions result data (mapified under "questions"), unlike
		// initialize and retries, which use the additional attribute.
		return stepResultFactory().stay(SecretQuestionsStepAction.SECRET_QUESTIONS_ANSWER_REQUIRED)
								  .resultData(new SecretQuestions(session.get()
																		 .getQuestions()
																		 .stream()
																		 .map(SecretQuestion::getQuestionResourceKey)
																		 .toList()))
								  .build();
	}


	@Override
	public AuthenticationStepResult initialize() {
		// Not-allowed is checked first and disabled questions only for allowed users; either case
		// sets the flag but still loads real questions below, which are kept if their count
		// matches.
		if (!user.get().isPublicSelfServiceAllowed()) {
			LOG.info(String.format(
					"User %s is not allowed to perform public self-service. Simulating secret questions step.",
					quotedName()));
			session.get().setSimulated();
		} else if (!userPrincipal.get().user().isSecretQuestionsEnabled()) {
			LOG.info(String.format(
					"Secret Questions are disabled for user %s. Secret questions step is simulated with pseudo random questions.",
					quotedName()));
			session.get().setSimulated();
		}
		List<SecretQuestion> allQuestions = getAllQuestions();
		// With 2 questions required, a user with 2 gets both, a user with 3 gets a deterministic
		// subset of 2, and a user with 1 is simulated with questions from the simulation service
		// instead.
		if (allQuestions.size() == settings.getNumberOfRequiredQuestions())
			session.get().setQuestions(allQuestions);
		else if (allQuestions.size() > settings.getNumberOfRequiredQuestions()) {
			LOG.info(String.format(
					"User should not have more questions than configured. " +
							"User %s has %s questions but only %s were expected. Secret questions step is continued with a subset of questions.",
					quotedName(),
					allQuestions.size(),
					settings.getNumberOfRequiredQuestions()));
			session.get().setQuestions(pseudoRandomSubsetOfQuestions(allQuestions));
		} else {
			LOG.info(String.format(
					"User has not provided enough answers. User %s has %s answered questions but %s are expected. Secret questions step is simulated with pseudo random questions.",
					quotedName(),
					allQuestions.size(),
					settings.getNumberOfRequiredQuestions()));
			session.get().setSimulated();
			session.get().setQuestions(getPseudoRandomQuestions());
		}

		return addQuestions(stepResultFactory().stay(SecretQuestionsStepAction.SECRET_QUESTIONS_ANSWER_REQUIRED)).build();
	}

	@Override
	public String getDescription() {
		return "Secret Questions Identity Verification Step";
	}

	/**
	 * The count is raised before the comparison, so with a limit of 3, failures one to three
	 * return failRetry with the questions again and the fourth returns a final fail.
	 */
	private AuthenticationStepResult handleFailedAttempt() {
		session.get().increaseFailedAttempts();
		if (session.get().getFailedAttempts() > settings.getMaxFailedAttempts()) {
			return stepResultFactory().fail(SecretQuestionsStepError.ANSWER_WRONG).build();
		} else {
			return addQuestions(stepResultFactory().failRetry(SecretQuestionsStepError.ANSWER_WRONG, SecretQuestionsStepAction.SECRET_QUESTIONS_ANSWER_REQUIRED)).build();
		}
	}

	private List<SecretQuestion> getPseudoRandomQuestions() {
		return simulationService.get().getPseudoRandomQuestions(user.get().getIdentity().id());
	}

	private boolean checkAnswers(Map<String, SecretQuestionsAnswer> answers) {
		// A count mismatch fails before any answer is compared; matching counts still require
		// every question key to be present.
		if (answers.size() != session.get().getQuestions().size()) {
			LOG.info("Secret questions verification failed for user " +
					quotedName() +
					". User did not answer enough questions.");
			return false;
		}
		// Stops at the first wrong answer, so later answers are never checked.
		for (SecretQuestion secretQuestion : session.get().getQuestions()) {
			if (!checkQuestion(answers, secretQuestion)) {
				LOG.info("Secret questions verification failed for user " +
						quotedName() +
						". The answer provided by the user was wrong.");
				return false;
			}
		}
		return true;

	}

	private boolean checkQuestion(Map<String, SecretQuestionsAnswer> answers, SecretQuestion secretQuestion) {
		// Answers are matched by question resource key; a missing key or a null value fails the
		// question.
		Optional<SecretQuestionsAnswer> answerToQuestion = Optional.ofNullable(answers.get(secretQuestion.getQuestionResourceKey()));
		if (answerToQuestion.isEmpty()) {
			LOG.info("Secret questions verification failed for user " +
					quotedName() +
					". User did not answer question " +
					secretQuestion.getQuestionResourceKey() +
					".");
			return false;
		}

		// Fully qualified because this package has its own SecretQuestionAnswer class with the
		// same simple name.
		com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer answer =
				com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer.builder().answer(answerToQuestion.get().getAnswer()).build();

		// The comparison itself is done by the question, using the configured Latin-1 flag and
		// hash setting.
		return secretQuestion.isAnsweredBy(answer, settings.isCheckUsingLatin1Encoding(), settings.getPasswordHash());
	}

	/**
	 * Queries by the user id's raw value and excludes removed questions; the result order is not
	 * relied upon, because pseudoRandomSubsetOfQuestions sorts first.
	 */
	private List<SecretQuestion> getAllQuestions() {
		return repository.get()
						 .query()
						 .forUser(user.get().getIdentity().id().getValue())
						 .withoutRemovedQuestions()
						 .getResults();
	}

	/**
	 * Every log message names the user through this log-safe quoted id.
	 */
	private String quotedName() {
		return LogUtil.logSafeQuote(user.get().getIdentity().id());
	}


	@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Only used for pseudorandom ordering based on username.")
	private List<SecretQuestion> pseudoRandomSubsetOfQuestions(List<SecretQuestion> allQuestions) {
		// Sorting by key makes the shuffle independent of repository order. Seeding Random with
		// the id's hashCode gives the same user the same subset on every initialize. The passed
		// list is reordered in place, and the returned subList is a view of it.
		allQuestions.sort(Comparator.comparing(SecretQuestion::getQuestionResourceKey));
		int seed = user.get().getIdentity().id().hashCode();
		Random pseudoRandom = new Random(seed);
		Collections.shuffle(allQuestions, pseudoRandom);
		return allQuestions.subList(0, settings.getNumberOfRequiredQuestions());
	}

	/**
	 * Mutates and returns the same builder so it can be chained before build().
	 */
	private AuthenticationStepResultBuilder addQuestions(AuthenticationStepResultBuilder builder) {
		builder.addAdditionalAttribute(QUESTIONS_ATTRIBUTE,
				session.get().getQuestions().stream().map(SecretQuestion::getQuestionResourceKey).toList());
		return builder;
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return settings.getAuthMethodId();
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Every result from this step is tagged with the CRAM_SECRET_QUESTIONS factor detail.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_SECRET_QUESTIONS);
	}
}
