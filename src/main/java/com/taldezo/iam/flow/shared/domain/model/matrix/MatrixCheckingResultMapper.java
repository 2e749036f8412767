package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.core.misc.impl.authen.credential.ChallengeResponseCredentialImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Static helpers that translate between step data and matrix authenticator credentials and
 * results.
 */
public final class MatrixCheckingResultMapper {

    // additional attribute holding the current index or matrix challenge
    static final String MATRIX_CHALLENGES_ADDITIONAL_ATTRIBUTE = "matrixChallenges";

    private static final ELogger LOG = ELoggerFactory.getLogger(MatrixCheckingResultMapper.class);

    private MatrixCheckingResultMapper() {
    }

    /**
     * Maps the complete response for a given list of expected challenges into the challenge response credential to be
     * compared by the authenticator. Note: the {@code expectedCoordinates} must only be the coordinates requested by the
     * authentication result, not all coordinates of the whole challenge.
     * 
     * @param responses the matrix coordinate-response provided by the user as part of the authentication step
     * @param expectedCoordinates the list of expected coordinates
     * @param locale the current locale of the user
     * @return a single challenge response credential
     */
    public static ChallengeResponseCredential mapResponsesToCredential(
            List<MatrixChallengeResponse> responses, List<String> expectedCoordinates, CurrentLocale locale) {

        // Responses are joined in the order of expectedCoordinates, not the order the user sent
        // them. For example, expected ["A1","B3"] with responses [(B3,"7"),(A1,"4")] gives "4 7".
        // A coordinate with no response is skipped, so the string has fewer parts. Responses for
        // coordinates that were not asked are ignored.
        String challengeResponseForAuthenticator = expectedCoordinates.stream()
                .map(coord -> getResponseForChallenge(responses, coord))
                .flatMap(Optional::stream)
                .collect(Collectors.joining(" "));

        ChallengeResponseCredentialImpl res = new ChallengeResponseCredentialImpl(challengeResponseForAuthenticator);
        res.setDisplayLanguage(locale.getLanguage());
        return res;
    }

    private static Optional<String> getResponseForChallenge(List<MatrixChallengeResponse> responses, String challenge) {
        // If the same challenge appears more than once, only the first response counts.
        Optional<String> response = responses.stream()
                .filter(r -> challenge.equals(r.getChallenge()))
                .map(MatrixChallengeResponse::getResponse)
                .findFirst();
        if (response.isEmpty()) {
            LOG.warn(LogTypes.AUTHENTICATION_FAILED_SAT,
                    "Matrix response did not contain challenge " + LogUtil.quote(challenge));
        }
        return response;
    }

    private static AuthenticationFailedChallenge toFailedChallenge(AuthenticationResult ar) {
        return Adapter.adapt(ar).to(AuthenticationFailedChallenge.class);
    }

    /**
     * Maps the result from the authenticator into an {@link AuthenticationStepResult} for first view of matrix challenge or
     * incorrect response, and updates the internal {@link MatrixCheckingStepSession} state if needed.
     */
    public static AuthenticationStepResult mapResultAndUpdateSession(AuthenticationResult authResult,
            MatrixCheckingStepSession matrixCheckingStepSession,
            AuthenticationStepResultFactory stepResultFactory) {
        // This must run before mapping, because the stay and failRetry branches read the challenge
        // from the session. Any other result clears it.
        updateChallengeInSession(authResult, matrixCheckingStepSession);

        if (authResult.authenticationSucceeded()) {
            return stepResultFactory.success()
                    .build();
        } else if (authResult.isOfType(AuthenticationFailedChallenge.INDEX_CHALLENGE) ||
                authResult.isOfType(AuthenticationFailedChallenge.MATRIX_CHALLENGE)) {
            // This is the first display of a challenge, and the user must answer it.
            return stepResultFactory.stay(MatrixCheckingStepActions.MATRIX_RESPONSE_REQUIRED)
                    .addAdditionalAttribute(MATRIX_CHALLENGES_ADDITIONAL_ATTRIBUTE,
                            matrixChallengesAttribute(matrixCheckingStepSession))
                    .build();
        } else if (authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_WRONG_INDEX_CHALLENGE) ||
                authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_WRONG_MATRIX_CHALLENGE)) {
            // The response was wrong, but the authenticator issued a new challenge. It is already
            // in the session, so the user may retry against it.
            return stepResultFactory.failRetry(
                    MatrixCheckingStep.MatrixAuthStepErrors.MATRIX_RESPONSE_WRONG,
                    MatrixCheckingStepActions.MATRIX_RESPONSE_REQUIRED)
                    .addAdditionalAttribute(MATRIX_CHALLENGES_ADDITIONAL_ATTRIBUTE,
                            matrixChallengesAttribute(matrixCheckingStepSession))
                    .build();
        } else if (authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_WRONG)
                || authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_EXPIRED)) {
            // This is terminal: no new challenge is offered.
            return stepResultFactory.fail(MatrixCheckingStep.MatrixAuthStepErrors.MATRIX_RESPONSE_WRONG).build();
        } else if (authResult.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)) {
            return stepResultFactory.fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN).build();
        } else if (authResult.isOfType(AuthenticationFailed.TOO_MANY_UNANSWERED_CHALLENGES)) {
            return stepResultFactory.fail(MatrixCheckingStep.MatrixAuthStepErrors.TOO_MANY_UNANSWERED_CHALLENGES)
                    .build();
        } else {
            // Any result type not handled above aborts the flow.
            throw new FailureException("Unmappable authentication result: " + authResult);
        }
    }

    /**
     * orElseThrow throws if no challenge is stored. It is only reached in branches where
     * updateChallengeInSession has just stored one.
     */
    private static List<String> matrixChallengesAttribute(MatrixCheckingStepSession matrixCheckingStepSession) {
        // the challenge was stored in the session by updateChallengeInSession
        return matrixCheckingStepSession.getCurrentChallenge().map(MatrixChallenge::getChallenges).orElseThrow();
    }

    /**
     * Updates the internal state of the session in order to be displayed by next auth step call.
     * This depends on the kind of failed challenge.
     */
    private static void updateChallengeInSession(AuthenticationResult authResult,
            MatrixCheckingStepSession matrixCheckingStepSession) {
        if (authResult.isOfType(AuthenticationFailedChallenge.INDEX_CHALLENGE)
                || authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_WRONG_INDEX_CHALLENGE)) {
            // Each index becomes its decimal string, e.g. indices 3 and 17 give "3" and "17".
            MatrixChallenge.MatrixChallengeBuilder challengeBuilder = MatrixChallenge.builder();
            challengeBuilder.listId(AuthenticationFailedChallenge.INDEX_CHALLENGE.getTokenIdentifier(
                    toFailedChallenge(authResult)));
            for (int i : AuthenticationFailedChallenge.INDEX_CHALLENGE.getIndices(
                    toFailedChallenge(authResult))) {
                challengeBuilder.challenge(Integer.toString(i));
            }
            matrixCheckingStepSession.updateChallenge(challengeBuilder.build());
        } else if (authResult.isOfType(AuthenticationFailedChallenge.MATRIX_CHALLENGE)
                || authResult.isOfType(AuthenticationFailedChallenge.RESPONSE_WRONG_MATRIX_CHALLENGE)) {
            // Each coordinate becomes the row identifier followed directly by the column
            // identifier, e.g. row "B" and column "4" give "B4". These strings must match the
            // challenge field of the user's responses.
            MatrixChallenge.MatrixChallengeBuilder challengeBuilder = MatrixChallenge.builder();
            challengeBuilder.listId(AuthenticationFailedChallenge.MATRIX_CHALLENGE.getTokenIdentifier(
                    toFailedChallenge(authResult)));
            for (MatrixChallengeCoordinate i : AuthenticationFailedChallenge.MATRIX_CHALLENGE.getCoordinates(
                    toFailedChallenge(authResult))) {
                challengeBuilder.challenge(i.getRowIdentifier() + i.getColumnIdentifier());
            }

            matrixCheckingStepSession.updateChallenge(challengeBuilder.build());
        } else {
            // any other result leaves no pending challenge
            matrixCheckingStepSession.clearChallenge();
        }
    }
}
